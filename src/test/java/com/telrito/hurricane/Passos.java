/*
 * Finds the Tela and the Button by position inside the activity's content view and turns them into
 * one comparable line. It also steps the main looper until the activity moves on.
 */
package com.telrito.hurricane;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.time.Duration;
import java.util.function.Consumer;

/** Conduz o looper principal do {@link Atualizar}, como o hospedeiro faria, e lê a tela dele. */
final class Passos {

    private Passos() {
    }

    static Tela desenho(Activity atualizar) {
        // Tela must be the first child of the root layout and the Button the second; a change in
        // layout order breaks these casts.
        return (Tela) raiz(atualizar).getChildAt(0);
    }

    static Button botao(Activity atualizar) {
        return (Button) raiz(atualizar).getChildAt(1);
    }

    private static ViewGroup raiz(Activity atualizar) {
        // The activity's own root layout is the first child of the content frame.
        return (ViewGroup) ((ViewGroup) atualizar.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Etapa, mensagem e números da tela e, quando aparece, o texto do botão entre colchetes. */
    static String tela(Activity atualizar) {
        var desenho = desenho(atualizar);
        var texto = desenho.estado + " | " + desenho.mensagem + " | " + desenho.numeros;
        var botao = botao(atualizar);
        return botao.getVisibility() == View.VISIBLE ? texto + " | [" + botao.getText() + "]" : texto;
    }

    /**
     * Avança o looper de 500 em 500 ms, com {@code pausa} ms reais entre os passos para a rede andar, e entrega cada
     * tela nova, até que o atualizador inicie outra atividade ou mostre o botão (no máximo 2 minutos).
     */
    static void ate(Activity atualizar, long pausa, Consumer<String> mudou) throws InterruptedException {
        String anterior = null;
        // The step sits in the loop header, so the first screen is read before any looper time
        // passes. The 2-minute limit is wall-clock time, not looper time.
        for (long fim = System.currentTimeMillis() + 120_000; ; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))) {
            var agora = tela(atualizar);
            if (!agora.equals(anterior)) mudou.accept(anterior = agora);
            // peek leaves the intent recorded for the caller's later getNextStartedActivity.
            if (shadowOf(atualizar).peekNextStartedActivity() != null || botao(atualizar).getVisibility() == View.VISIBLE
                    || System.currentTimeMillis() > fim)
                return;
            Thread.sleep(pausa);
        }
    }
}
