/*
 * Renders Tela into a 1000×632 bitmap with native graphics and probes pixels on the progress line.
 * It checks a known fraction first, then the timed sweep shown when the total is zero.
 */
package com.telrito.hurricane;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TelaTest {

    // Com 632 px de altura a escala é 1: a linha vai de x = 28 a 972, em y = 546.
    private static Bitmap desenhar(Tela tela) {
        var imagem = Bitmap.createBitmap(1000, 632, Bitmap.Config.ARGB_8888);
        tela.layout(0, 0, 1000, 632);
        tela.draw(new Canvas(imagem));
        return imagem;
    }

    // O ciano da linha, mesmo esmaecido, contra o fundo escuro e quase cinza.
    private static boolean ciano(int pixel) {
        return Color.green(pixel) > Color.red(pixel) + 40 && Color.blue(pixel) > Color.red(pixel) + 40;
    }

    @Test
    public void barraPreencheAteOFeitoESemTotalVarre() {
        var tela = new Tela(RuntimeEnvironment.getApplication());
        tela.feito = 1;
        // 1/4 of the 944 px line that starts at x = 28 is 236 px, ending at 264, so x = 250 is
        // filled and x = 290 is not.
        tela.total = 4;
        // Um quarto da linha: até x = 264.
        var imagem = desenhar(tela);
        assertTrue(ciano(imagem.getPixel(250, 546)));
        assertFalse(ciano(imagem.getPixel(290, 546)));

        tela.total = 0;
        // Aos 650 ms a varredura cobre de 0,36 a 0,64 da linha.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(650));
        imagem = desenhar(tela);
        assertTrue(ciano(imagem.getPixel(500, 546)));
        assertFalse(ciano(imagem.getPixel(250, 546)));
        assertFalse(ciano(imagem.getPixel(750, 546)));
    }
}
