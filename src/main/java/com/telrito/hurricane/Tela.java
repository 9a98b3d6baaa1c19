/*
 * Draws an animated progress screen in a fixed design space 632 units tall, scaled to the view's
 * height, so that the width in units varies with the aspect ratio. The background is cover-fitted
 * under shading bands, and the logo sits above a status line, a percentage, a horizontal bar and a
 * ring with a spinning comet. The fields estado, mensagem, numeros, corEstado, feito and total are
 * read on every frame, and onDraw schedules the next frame itself, so the animations never stop.
 * All helpers share one Paint and one RectF, so each one sets or resets the shader, style and
 * stroke it relies on.
 */
package com.telrito.hurricane;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import java.io.InputStream;

final class Tela extends View {

    /**
     * Design height in units: escala = getHeight() / 632, so a 1264 px tall, 720 px wide view
     * gives escala 2 and largura 360 units.
     */
    private static final float ALTURA = 632f;
    private static final float VOLTAS_POR_S = 1.1f;
    /**
     * Sweeps per second of the indeterminate band, whose length VARREDURA is a fraction of the
     * bar.
     */
    private static final float VARREDURAS_POR_S = 0.77f;
    private static final float VARREDURA = 0.28f;
    private static final float LOGO_Y = 54f;
    private static final float LOGO_LARGURA = 250f;
    private static final float LOGO_X = 144f;
    private static final float STATUS_Y = 522f;
    private static final float LINHA_Y = 546f;
    private static final float LINHA_ALTURA = 5f;
    private static final float ANEL_X = 54f;
    private static final float ANEL_Y = 588f;
    private static final float RAIO = 20f;
    private static final float FORA = 26f;
    private static final float LARGURA = 3f;
    private static final float MARGEM = 28f;
    private static final float DETALHES_X = 94f;
    /**
     * Comet arc of 216 degrees, which matches the 0.60 stop of the sweep gradient in anel.
     */
    private static final float COMETA = 0.60f * 360f;

    static final int CIANO = rgb(131, 245, 241);
    static final int CIANO_TEXTO = rgb(122, 244, 255);
    static final int VERDE = rgb(162, 248, 51);
    static final int AMARELO = rgb(255, 226, 60);
    static final int BRANCO = rgb(242, 247, 251);
    static final int APAGADO = rgb(185, 198, 210);
    static final int SOMBRA = rgb(9, 12, 18);
    static final int VERMELHO = rgb(255, 120, 110);

    String estado = "Preparando";
    String mensagem = "";
    String numeros = "";
    int corEstado = BRANCO;

    /**
     * Progress counters; feito is clamped to total when drawn, and a total of zero or less means
     * progress is unknown.
     */
    long feito;
    long total;

    private final Bitmap fundo;
    private final Bitmap logo;
    private final Typeface barlow;
    private final Typeface chakra;
    private final Paint pintura = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF retangulo = new RectF();
    /**
     * Time base for the logo jitter, the bar sweep and the comet rotation.
     */
    private final long inicio = SystemClock.uptimeMillis();

    Tela(Context contexto) {
        super(contexto);
        fundo = imagem(contexto, "atualizador/fundo.jpg");
        logo = imagem(contexto, "atualizador/logo.png");
        barlow = fonte(contexto, "atualizador/BarlowCondensed-SemiBold.ttf");
        chakra = fonte(contexto, "atualizador/ChakraPetch-Regular.ttf");
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    /**
     * Returns null when the asset can't be opened or decoded, and onDraw then skips that image.
     */
    private static Bitmap imagem(Context contexto, String caminho) {
        try (InputStream entrada = contexto.getAssets().open(caminho)) {
            return BitmapFactory.decodeStream(entrada);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Falls back to the default bold typeface when the font asset fails to load.
     */
    private static Typeface fonte(Context contexto, String caminho) {
        try {
            return Typeface.createFromAsset(contexto.getAssets(), caminho);
        } catch (Exception e) {
            return Typeface.DEFAULT_BOLD;
        }
    }

    private void texto(Canvas canvas, String letras, Typeface fonte, float tamanho,
                       int cor, Paint.Align alinhamento, float x, float y) {
        pintura.setShader(null);
        pintura.setStyle(Paint.Style.FILL);
        pintura.setTypeface(fonte);
        pintura.setTextSize(tamanho * 1.33f);
        pintura.setTextAlign(alinhamento);
        pintura.setShadowLayer(1f, 0f, 1f, 0xE6000000);
        pintura.setColor(cor);

        // Centraliza o texto verticalmente em y.
        Paint.FontMetrics medidas = pintura.getFontMetrics();
        // Ascent is negative and descent positive, so subtracting half their sum centres the glyph
        // box on y; ascent -20 and descent 5 give a baseline at y + 7.5.
        float centro = y - (medidas.ascent + medidas.descent) / 2f;
        canvas.drawText(letras, x, centro, pintura);
        // Clears the shadow so later shapes drawn with the shared Paint have none.
        pintura.clearShadowLayer();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Every drawing below uses design units, and largura is the visible width in those units.
        float escala = getHeight() / ALTURA;
        float largura = getWidth() / escala;

        canvas.save();
        canvas.scale(escala, escala);
        canvas.drawColor(SOMBRA);

        if (fundo != null) {
            // Takes the larger ratio so the image covers both dimensions and overflows evenly on
            // both sides; at largura 360, a 1080x1920 image gets max(0.333, 0.329), so it is 640
            // tall with its top at -4.
            float proporcao = Math.max(largura / fundo.getWidth(), ALTURA / fundo.getHeight());
            float larguraFundo = fundo.getWidth() * proporcao;
            float alturaFundo = fundo.getHeight() * proporcao;
            retangulo.set((largura - larguraFundo) / 2f, (ALTURA - alturaFundo) / 2f,
                    (largura + larguraFundo) / 2f, (ALTURA + alturaFundo) / 2f);
            canvas.drawBitmap(fundo, null, retangulo, pintura);
        }

        sombras(canvas, largura);

        if (logo != null) {
            // Keeps the logo's aspect ratio at a fixed width of 250 units, centred on LOGO_X and
            // LOGO_Y.
            float alturaLogo = LOGO_LARGURA * logo.getHeight() / logo.getWidth();
            float tremor = tremor();
            retangulo.set(LOGO_X - LOGO_LARGURA / 2f + tremor, LOGO_Y - alturaLogo / 2f,
                    LOGO_X + LOGO_LARGURA / 2f + tremor, LOGO_Y + alturaLogo / 2f);
            canvas.drawBitmap(logo, null, retangulo, pintura);
        }

        // Soft green halo first, then a solid dot of radius 4 on top of it.
        disco(canvas, MARGEM + 7f, STATUS_Y, 9f, tom(VERDE, 0.45f), tom(VERDE, 0f));
        disco(canvas, MARGEM + 7f, STATUS_Y, 4f, VERDE, VERDE);
        texto(canvas, estado, barlow, 18f, corEstado, Paint.Align.LEFT, MARGEM + 22f, STATUS_Y);

        // Integer percent with feito clamped; feito 150 and total 400 give 37, and an unknown
        // total shows 0.
        long porcento = total > 0 ? Math.min(feito, total) * 100 / total : 0;
        // The percent sign hugs the right margin and the number sits 13 units left of it.
        texto(canvas, "%", barlow, 15f, CIANO_TEXTO, Paint.Align.RIGHT, largura - MARGEM, STATUS_Y + 2f);
        texto(canvas, Long.toString(porcento), barlow, 30f, CIANO_TEXTO, Paint.Align.RIGHT,
                largura - MARGEM - 13f, STATUS_Y - 3f);

        linha(canvas, largura);
        anel(canvas);
        texto(canvas, Long.toString(porcento) + "%", barlow, 15f, BRANCO,
                Paint.Align.CENTER, ANEL_X, ANEL_Y);
        texto(canvas, mensagem, chakra, 13f, BRANCO, Paint.Align.LEFT,
                DETALHES_X, ANEL_Y - 10f);
        texto(canvas, numeros, chakra, 12f, APAGADO, Paint.Align.LEFT,
                DETALHES_X, ANEL_Y + 10f);
        canvas.restore();

        // Asks for another frame, which keeps every time-based animation running.
        postInvalidateOnAnimation();
    }

    /**
     * In each 3.7 s cycle the logo shifts only during the first 90 ms: +3 for 0 to 29 ms, -2 for
     * 30 to 59 ms, +3 for 60 to 89 ms, then 0.
     */
    private float tremor() {
        long instante = (SystemClock.uptimeMillis() - inicio) % 3700L;
        if (instante >= 90L) return 0f;
        int etapa = (int) ((instante / 30L) % 2L);
        return etapa == 0 ? 3f : -2f;
    }

    private void sombras(Canvas canvas, float largura) {
        pintura.setStyle(Paint.Style.FILL);
        // Top band fading from 55% shadow to transparent over 72 units.
        pintura.setShader(new LinearGradient(0, 0, 0, 72,
                tom(SOMBRA, 0.55f), tom(SOMBRA, 0f), Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, largura, 72, pintura);

        // Lower bands darken from transparent to 86% down to 535.4, then on to 96% at the bottom,
        // behind the status and progress area.
        pintura.setShader(new LinearGradient(0, 402, 0, 535.4f,
                tom(SOMBRA, 0f), tom(SOMBRA, 0.86f), Shader.TileMode.CLAMP));
        canvas.drawRect(0, 402, largura, 535.4f, pintura);

        pintura.setShader(new LinearGradient(0, 535.4f, 0, ALTURA,
                tom(SOMBRA, 0.86f), tom(SOMBRA, 0.96f), Shader.TileMode.CLAMP));
        canvas.drawRect(0, 535.4f, largura, ALTURA, pintura);
        pintura.setShader(null);
    }

    private void disco(Canvas canvas, float x, float y, float raio, int centro, int borda) {
        pintura.setStyle(Paint.Style.FILL);
        // Equal colours mean a solid disc with no gradient; otherwise colour fades radially from
        // centre to edge.
        pintura.setShader(centro == borda ? null :
                new RadialGradient(x, y, raio, centro, borda, Shader.TileMode.CLAMP));
        pintura.setColor(centro);
        canvas.drawCircle(x, y, raio, pintura);
        pintura.setShader(null);
    }

    private void linha(Canvas canvas, float largura) {
        // The track runs from MARGEM to largura - MARGEM; with largura 360 the distance is 304.
        float fim = largura - MARGEM;
        float distancia = fim - MARGEM;
        pintura.setStyle(Paint.Style.FILL);
        pintura.setShader(null);
        pintura.setColor(tom(0x000000, 0.50f));
        canvas.drawRect(MARGEM, LINHA_Y - 2.5f, fim, LINHA_Y + 2.5f, pintura);

        if (total > 0) {
            // End of the fill; half done at distance 304 gives x = 28 + 152 = 180.
            float x = MARGEM + distancia * Math.min(feito, total) / total;
            // Faint cyan glows fade out 6 units above and below the filled part.
            pintura.setShader(new LinearGradient(0, LINHA_Y - 8.5f, 0, LINHA_Y - 2.5f,
                    tom(CIANO_TEXTO, 0f), tom(CIANO_TEXTO, 0.20f), Shader.TileMode.CLAMP));
            canvas.drawRect(MARGEM, LINHA_Y - 8.5f, x, LINHA_Y - 2.5f, pintura);
            pintura.setShader(new LinearGradient(0, LINHA_Y + 2.5f, 0, LINHA_Y + 8.5f,
                    tom(CIANO_TEXTO, 0.20f), tom(CIANO_TEXTO, 0f), Shader.TileMode.CLAMP));
            canvas.drawRect(MARGEM, LINHA_Y + 2.5f, x, LINHA_Y + 8.5f, pintura);
            pintura.setShader(null);

            // Halo at the head of the fill, drawn before the solid bar so the bar stays on top.
            disco(canvas, x, LINHA_Y, 8f, tom(CIANO_TEXTO, 0.35f), tom(CIANO_TEXTO, 0f));
            pintura.setColor(CIANO);
            canvas.drawRect(MARGEM, LINHA_Y - 2.5f, x, LINHA_Y + 2.5f, pintura);
            // Lighter one-unit lines along the top and bottom edges of the filled bar.
            pintura.setColor(rgb(154, 246, 243));
            canvas.drawRect(MARGEM, LINHA_Y - LINHA_ALTURA / 2f,
                    x, LINHA_Y - LINHA_ALTURA / 2f + 1f, pintura);
            canvas.drawRect(MARGEM, LINHA_Y + LINHA_ALTURA / 2f - 1f,
                    x, LINHA_Y + LINHA_ALTURA / 2f, pintura);
            return;
        }

        // Sem total conhecido: faixa que varre a linha continuamente.
        float tempo = (SystemClock.uptimeMillis() - inicio) / 1000f;
        float fase = (tempo * VARREDURAS_POR_S) % 1f;
        // fase runs 0 to 1, so the band start goes from -0.28 to 1.0 and the band slides in from
        // the left and out at the right; at fase 0.1 the start is -0.152, so the band is clipped
        // to 0 through 0.128.
        float inicioVarredura = -VARREDURA + fase * (1f + VARREDURA);
        float esquerda = Math.max(0f, inicioVarredura);
        float direita = Math.min(1f, inicioVarredura + VARREDURA);
        // At fase 0 the band ends at exactly 0, which leaves nothing to draw.
        if (direita <= esquerda) return;

        float x1 = MARGEM + distancia * esquerda;
        float x2 = MARGEM + distancia * direita;
        // Horizontal gradient that is transparent at both ends and brightest in the middle of the
        // band.
        pintura.setShader(new LinearGradient(x1, 0, x2, 0,
                new int[]{tom(CIANO, 0f), tom(CIANO, 0.90f), tom(CIANO, 0f)},
                null, Shader.TileMode.CLAMP));
        canvas.drawRect(x1, LINHA_Y - 2.5f, x2, LINHA_Y + 2.5f, pintura);
        pintura.setShader(null);
    }

    private void anel(Canvas canvas) {
        // Dark halo behind the ring, then a thin outer track of radius FORA.
        disco(canvas, ANEL_X, ANEL_Y, 32f,
                tom(SOMBRA, 0.55f), tom(SOMBRA, 0f));
        pintura.setShader(null);
        pintura.setStyle(Paint.Style.STROKE);
        pintura.setStrokeWidth(2f);
        pintura.setColor(tom(0x000000, 0.50f));
        canvas.drawCircle(ANEL_X, ANEL_Y, FORA, pintura);

        // Arc degrees proportional to progress, drawn clockwise from the top (-90).
        float varrido = total > 0 ? 360f * Math.min(feito, total) / total : 0f;
        retangulo.set(ANEL_X - FORA, ANEL_Y - FORA, ANEL_X + FORA, ANEL_Y + FORA);
        if (varrido > 0f) {
            // A wide translucent stroke under a thin solid one gives the arc a glow.
            pintura.setStrokeWidth(6f);
            pintura.setColor(tom(CIANO_TEXTO, 0.25f));
            canvas.drawArc(retangulo, -90f, varrido, false, pintura);
            pintura.setStrokeWidth(2f);
            pintura.setColor(CIANO);
            canvas.drawArc(retangulo, -90f, varrido, false, pintura);
        }

        // Inner track of radius RAIO, which the comet runs along.
        pintura.setStrokeWidth(LARGURA);
        pintura.setColor(tom(0x000000, 0.45f));
        canvas.drawCircle(ANEL_X, ANEL_Y, RAIO, pintura);

        // Rotation from 0 to 360 degrees, completing 1.1 turns per second.
        float angulo = ((SystemClock.uptimeMillis() - inicio) / 1000f * VOLTAS_POR_S) % 1f * 360f;
        canvas.save();
        // Rotating the canvas turns the arc and the sweep gradient together, and the -90 puts the
        // comet's zero angle at the top.
        canvas.rotate(angulo - 90f, ANEL_X, ANEL_Y);
        pintura.setStrokeCap(Paint.Cap.ROUND);
        // The arc spans 0 to 216 degrees, which is stop 0.60: the tail fades in from transparent,
        // the head ends white, and the stop at 0.601 is transparent past the arc.
        pintura.setShader(new SweepGradient(
                ANEL_X, ANEL_Y,
                new int[]{tom(CIANO, 0f), tom(CIANO, 0.50f), CIANO,
                        BRANCO, tom(BRANCO, 0f)},
                new float[]{0f, 0.35f, 0.50f, 0.60f, 0.601f}));
        retangulo.set(ANEL_X - RAIO, ANEL_Y - RAIO, ANEL_X + RAIO, ANEL_Y + RAIO);
        canvas.drawArc(retangulo, 0f, COMETA, false, pintura);
        pintura.setShader(null);
        // Restores the butt cap and then fill style, because the Paint is shared with the other
        // helpers.
        pintura.setStrokeCap(Paint.Cap.BUTT);
        canvas.restore();
        pintura.setStyle(Paint.Style.FILL);
    }

    private static int rgb(int r, int g, int b) {
        // Packs an opaque ARGB colour from 0 to 255 channels.
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    private static int tom(int cor, float alfa) {
        // Replaces the alpha with alfa * 255, truncated; 0.5 gives 127.
        return (cor & 0x00FFFFFF) | ((int) (alfa * 255f) << 24);
    }
}
