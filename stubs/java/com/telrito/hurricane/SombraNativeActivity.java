/*
 * In onCreate, records the library path the host would choose, then runs plain Activity.onCreate.
 */
package com.telrito.hurricane;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import dalvik.system.BaseDexClassLoader;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Substituto do lado nativo da {@link NativeActivity}: o hospedeiro que carrega o motor do jogo, que não roda no
 * Robolectric. Sombra do Robolectric cujo onCreate faz, de forma simples, o que o hospedeiro faz: pega o nome da
 * biblioteca no meta-data "android.app.lib_name" ("main" sem ele), procura-a pelo getClassLoader() da atividade e
 * guarda o caminho achado em {@link #biblioteca}; não carrega nada nativo.
 */
@Implements(NativeActivity.class)
public class SombraNativeActivity extends ShadowActivity {

    @RealObject
    private NativeActivity atividade;

    /** Caminho da biblioteca que o hospedeiro carregaria. */
    public String biblioteca;

    @Implementation
    protected void onCreate(Bundle salvo) {
        var nome = "main";
        try {
            var info = atividade.getPackageManager().getActivityInfo(atividade.getComponentName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) nome = info.metaData.getString(NativeActivity.META_DATA_LIB_NAME, nome);
        } catch (PackageManager.NameNotFoundException erro) {
            throw new RuntimeException(erro);
        }
        var caminho = atividade.getClassLoader() instanceof BaseDexClassLoader carregador ? carregador.findLibrary(nome) : null;
        // Sem achado, fica a empacotada, na pasta de bibliotecas do APK.
        biblioteca = caminho != null ? caminho
                : new File(atividade.getApplicationInfo().nativeLibraryDir, System.mapLibraryName(nome)).getPath();
        // The real onCreate also takes the window's surface and input queue and throws when
        // loading fails; this skips both.
        reflector(Atividade.class, atividade).onCreate(salvo);
    }

    @ForType(Activity.class)
    interface Atividade {
        @Direct
        void onCreate(Bundle salvo);
    }
}
