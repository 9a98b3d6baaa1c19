/*
 * Runs the same launch as AtualizarTest as a printed walk-through. The launcher class comes from
 * the manifest instead of being named, and the channel is paced at 1 KiB/s. Once the looper stops,
 * the test branches on what is left: an opened game, an APK offer or an error.
 */
package com.telrito.hurricane;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowStatFs;

/**
 * O início do aplicativo no seu hospedeiro, o Robolectric, fora da rodada normal dos testes (o README diz como rodar):
 * serve o canal (stubs/canal, ou a pasta de -Dcanal) a 1 KiB/s, dá espaço livre à pasta externa, lança a atividade
 * MAIN/LAUNCHER do manifesto e conduz o looper principal em tempo real, imprimindo cada tela, até o aplicativo abrir
 * o jogo, oferecer o APK novo (então toca o botão) ou mostrar um erro. Aberto o jogo, cria o {@link Jogo} como o
 * hospedeiro e faz as chamadas do jogo nativo: teclado, prévia e navegador.
 */
@RunWith(RobolectricTestRunner.class)
public class Iniciar {

    @Test
    public void iniciar() throws Exception {
        var aplicativo = RuntimeEnvironment.getApplication();
        // The channel folder comes from -Dcanal, relative to the working directory by default.
        // Try-with-resources stops the server even when a step throws.
        try (var servidor = new ServidorCanal(Path.of(System.getProperty("canal", "stubs/canal")), 1024)) {
            // Set before the activity is built so that SombraAtualizar.canal finds it.
            System.setProperty("reborn.canal", servidor.endereco());
            ShadowStatFs.registerStats(aplicativo.getExternalFilesDir(null), 1 << 20, 1 << 20, 1 << 20);
            var lancador = aplicativo.getPackageManager().getLaunchIntentForPackage(aplicativo.getPackageName());
            // asSubclass fails at once if the manifest's launcher is not an Activity.
            var classe = Class.forName(lancador.getComponent().getClassName()).asSubclass(Activity.class);
            var atualizar = Robolectric.buildActivity(classe, lancador).setup().get();
            // A 500 ms real pause per step, because the 1 KiB/s server sends only about 100 bytes
            // every 100 ms.
            Passos.ate(atualizar, 500, tela -> System.out.println("tela: " + tela));
            var proxima = shadowOf(atualizar).getNextStartedActivity();
            // No started activity and a screen that is not red mean the stop came from the visible
            // button, so it is pressed and the resulting link is printed.
            if (proxima == null && Passos.desenho(atualizar).corEstado != Tela.VERMELHO) {
                Passos.botao(atualizar).performClick();
                var link = shadowOf(atualizar).getNextStartedActivity();
                System.out.println("toque no botão: " + link.getAction() + " " + link.getDataString());
            } else if (proxima != null) {
                System.out.println("inicia: " + proxima);
                // Window focus is given, as JogoTest does before its keyboard checks.
                jogar(Robolectric.buildActivity(Jogo.class, proxima).setup().windowFocusChanged(true).get());
            }
        }
    }

    /** O Jogo criado como o hospedeiro o cria, e as chamadas que o jogo nativo lhe faz. */
    private static void jogar(Jogo jogo) {
        // The shadow only records the library path the host would load, so it is printed, not
        // loaded.
        SombraNativeActivity hospedeiro = Shadow.extract(jogo);
        System.out.println("jogo: biblioteca " + hospedeiro.biblioteca);
        var teclado = shadowOf((InputMethodManager) jogo.getSystemService(Jogo.INPUT_METHOD_SERVICE));
        Runnable mostrar = () -> {
            // Idles first so that work posted by the previous calls has run before the strip and
            // keyboard are read.
            shadowOf(Looper.getMainLooper()).idle();
            var faixa = shadowOf(jogo.getApplication()).getLatestPopupWindow();
            System.out.println("  faixa: " + (faixa != null && faixa.isShowing() ? ((TextView) faixa.getContentView()).getText() : "escondida")
                    + "; teclado: " + (teclado.isSoftInputVisible() ? "visível" : "escondido"));
        };
        System.out.println("jogo: teclado(true), previa(\"Olá\")");
        jogo.teclado(true);
        jogo.previa("Olá");
        mostrar.run();
        System.out.println("jogo: teclado(false)");
        jogo.teclado(false);
        mostrar.run();
        System.out.println("jogo: abrirNavegador(\"https://exemplo.com.br/ajuda\")");
        jogo.abrirNavegador("https://exemplo.com.br/ajuda");
        // Idles so the browser intent is started before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        var link = shadowOf(jogo).getNextStartedActivity();
        System.out.println("  inicia: " + link.getAction() + " " + link.getDataString() + " " + link.getExtras());
    }
}
