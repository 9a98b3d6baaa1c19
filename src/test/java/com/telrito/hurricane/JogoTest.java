/*
 * Checks the calls the native game makes on Jogo: which library file the host shadow would pick,
 * the keyboard strip, how typed text reaches the window as key events, and the browser intent with
 * its Custom Tabs extras. Effects are read only after idling the main looper, once posted work has
 * run.
 */
package com.telrito.hurricane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class JogoTest {

    private final Application aplicativo = RuntimeEnvironment.getApplication();

    private static void esperar() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void procuraPrimeiroABibliotecaBaixada() throws Exception {
        // This is the same "codigo" folder in the app's files dir that AtualizarTest fills.
        var codigo = new File(aplicativo.getFilesDir(), "codigo");
        codigo.mkdirs();
        Files.write(new File(codigo, "libreborn.so").toPath(), new byte[]{1});
        Files.write(new File(codigo, "sha256").toPath(), new byte[]{2});
        // create() alone runs onCreate, which is where the shadow records the library path.
        var jogo = Robolectric.buildActivity(Jogo.class).create().get();
        SombraNativeActivity hospedeiro = Shadow.extract(jogo);
        assertEquals(new File(codigo, "libreborn.so").getAbsolutePath(), hospedeiro.biblioteca);
        // The activity still reports the application's class loader even when the downloaded
        // library is chosen.
        assertSame(aplicativo.getClassLoader(), jogo.getClassLoader());

        // Without sha256, the downloaded file is no longer chosen and the bare packaged name comes
        // back.
        new File(codigo, "sha256").delete();
        jogo = Robolectric.buildActivity(Jogo.class).create().get();
        hospedeiro = Shadow.extract(jogo);
        assertEquals("libreborn.so", hospedeiro.biblioteca);
    }

    @Test
    public void tecladoMostraAFaixaEPassaOTextoComoTeclas() {
        var jogo = Robolectric.buildActivity(Jogo.class).setup().windowFocusChanged(true).get();
        // Anota as teclas que chegam à janela e as repassa ao jogo.
        var teclas = new ArrayList<KeyEvent>();
        var janela = jogo.getWindow();
        // Activity implements Window.Callback, so the proxy forwards every call to jogo unchanged
        // and only records key events on the way.
        janela.setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                new Class<?>[]{Window.Callback.class}, (proxy, metodo, argumentos) -> {
                    if (metodo.getName().equals("dispatchKeyEvent")) teclas.add((KeyEvent) argumentos[0]);
                    return metodo.invoke(jogo, argumentos);
                }));
        var teclado = shadowOf((InputMethodManager) jogo.getSystemService(Jogo.INPUT_METHOD_SERVICE));

        jogo.teclado(true);
        jogo.previa("abc");
        esperar();
        var faixa = shadowOf(aplicativo).getLatestPopupWindow();
        assertTrue(faixa.isShowing() && teclado.isSoftInputVisible());
        // The strip shows the preview text followed by "|".
        assertEquals("abc|", ((TextView) faixa.getContentView()).getText().toString());

        // The focused view's input connection is the one a soft keyboard would write to.
        var conexao = janela.getDecorView().findFocus().onCreateInputConnection(new EditorInfo());
        conexao.commitText("oi", 1);
        esperar();
        // A committed string arrives as one ACTION_MULTIPLE key event carrying all its characters,
        // not as one event per letter.
        assertEquals(KeyEvent.ACTION_MULTIPLE, teclas.get(0).getAction());
        assertEquals("oi", teclas.get(0).getCharacters());

        // The Done action must close both the strip and the keyboard.
        conexao.performEditorAction(EditorInfo.IME_ACTION_DONE);
        esperar();
        assertFalse(faixa.isShowing() || teclado.isSoftInputVisible());

        // Show and then hide, each followed by idling, must leave both hidden.
        jogo.teclado(true);
        esperar();
        jogo.teclado(false);
        esperar();
        assertFalse(faixa.isShowing() || teclado.isSoftInputVisible());
    }

    @Test
    public void abrirNavegadorPedeCustomTabsESemNavegadorNaoQuebra() {
        var jogo = Robolectric.buildActivity(Jogo.class).setup().get();
        jogo.abrirNavegador("https://exemplo.com.br/ajuda");
        esperar();
        var intencao = shadowOf(jogo).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intencao.getAction());
        assertEquals("https://exemplo.com.br/ajuda", intencao.getDataString());
        assertTrue(intencao.getExtras().containsKey("android.support.customtabs.extra.SESSION"));
        assertEquals(1, intencao.getIntExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 0));
        assertEquals(Color.argb(255, 12, 18, 30), intencao.getIntExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0));

        // With activity checking on, a start that no app resolves throws
        // ActivityNotFoundException. The null afterwards shows that abrirNavegador absorbs it and
        // starts nothing.
        shadowOf(aplicativo).checkActivities(true);
        jogo.abrirNavegador("https://exemplo.com.br/ajuda");
        esperar();
        assertNull(shadowOf(jogo).getNextStartedActivity());
    }
}
