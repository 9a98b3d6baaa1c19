package com.telrito.hurricane;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * Tela de atualização: confere se há versão nova do aplicativo, atualiza os arquivos do jogo pelo código nativo e
 * então abre o {@link Jogo}.
 */
public final class Atualizar extends Activity {

    private static final String[] ESTADOS = {"Procurando atualizações", "Conferindo os arquivos", "Baixando a atualização", "Instalando a atualização", "Pronto para jogar"};
    private static final String[] MENSAGENS = {"Consultando o servidor de atualizações...", "Conferindo ", "Baixando ", "Instalando ", "Tudo atualizado. Abrindo o jogo..."};

    private final Handler tela = new Handler(Looper.getMainLooper());

    private Tela desenho;
    private Button botao;
    private File pasta;
    /** Impede iniciar uma segunda atualização enquanto outra ainda roda. */
    private volatile boolean rodando;
    /** Base (bytes, instante) da medição de velocidade: a amostra só avança quando cruza o piso de 2 s, não a cada tick. */
    private long marcaBytes = -1;
    private long marcaTempo;
    /** Média móvel exponencial da velocidade em bytes/s. */
    private double velocidade;

    /** Biblioteca "libreborn.so" baixada pelo atualizador; null enquanto ela ou o "sha256" não existirem. */
    static File codigo(Context contexto) {
        var pasta = new File(contexto.getFilesDir(), "codigo");
        var lib = new File(pasta, "libreborn.so");
        return lib.isFile() && new File(pasta, "sha256").isFile() ? lib : null;
    }

    /**
     * Escolhe qual binário carregar. A biblioteca baixada em "codigo" só vale enquanto a "casca" registrada bater
     * com a versão instalada do APK; quando a versão muda, ela é descartada. Se a baixada faltar ou não carregar,
     * a empacotada assume.
     */
    private void carregar() {
        var pasta = new File(getFilesDir(), "codigo");
        var casca = new File(pasta, "casca");
        try {
            var atual = Integer.toString(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
            // A missing "casca" compares as "", so the first run, or a marker left by another APK
            // version, always removes the downloaded library and records the current versionCode,
            // such as "42".
            if (!atual.equals(casca.isFile() ? new String(Files.readAllBytes(casca.toPath()), "UTF-8") : "")) {
                new File(pasta, "sha256").delete();
                new File(pasta, "libreborn.so").delete();
                pasta.mkdirs();
                Files.write(casca.toPath(), atual.getBytes("UTF-8"));
            }
        } catch (Exception excecao) {
            // If the check fails, removing only "sha256" is enough: codigo() then returns null, so
            // the packaged library loads while the file stays on disk.
            new File(pasta, "sha256").delete();
        }
        var lib = codigo(this);
        if (lib != null) {
            try {
                System.load(lib.getAbsolutePath());
                return;
            } catch (UnsatisfiedLinkError erro) {
                // "sha256" goes first so codigo() reports nothing even if deleting the library
                // itself fails; the next start uses the packaged one.
                new File(lib.getParentFile(), "sha256").delete();
                lib.delete();
            }
        }
        System.loadLibrary("reborn");
    }

    @Override
    protected void onCreate(Bundle salvo) {
        super.onCreate(salvo);
        // Com "boot.args" já presente (ou sem pasta externa), o jogo abre direto, sem a tela de atualização.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        pasta = getExternalFilesDir(null);
        if (pasta == null || new File(pasta, "boot.args").exists()) {
            abrirJogo();
            return;
        }
        // Must run before the native methods (canal, rodar, fase...) are called below. It only
        // runs on the path that shows this screen.
        carregar();
        var raiz = new FrameLayout(this);
        raiz.addView(desenho = new Tela(this));
        botao = new Button(this);
        botao.setVisibility(View.GONE);
        var densidade = getResources().getDisplayMetrics().density;
        var borda = new GradientDrawable();
        borda.setColor(Tela.AMARELO);
        borda.setCornerRadius(6 * densidade);
        botao.setTextColor(Color.rgb(20, 20, 24));
        botao.setTextSize(16);
        botao.setTypeface(Typeface.DEFAULT_BOLD);
        botao.setBackground(borda);
        botao.setAllCaps(false);
        // Density is truncated, so at 2.625 the scale is 2 and the button is 440×96 px.
        var escala = (int) densidade;
        var largura = escala * 220;
        var altura = escala * 48;
        var posicao = new FrameLayout.LayoutParams(largura, altura, Gravity.BOTTOM | Gravity.END);
        posicao.setMargins(0, 0, escala * 24, escala * 24);
        raiz.addView(botao, posicao);
        setContentView(raiz);
        procurarAplicativo();
    }

    /**
     * Consulta "android/apk.json" no canal: se houver versão maior que a instalada, oferece o download do APK;
     * senão, segue para a atualização dos arquivos. Sem canal, começa direto.
     */
    private void procurarAplicativo() {
        var canal = canal();
        if (canal.isEmpty()) {
            comecar();
            return;
        }
        desenho.estado = ESTADOS[0];
        desenho.mensagem = MENSAGENS[0];
        new Thread(() -> {
            String link = null;
            try {
                // Any failure (network, bad JSON, no "versao") leaves link null and moves on to
                // the file update, so an unreachable channel never blocks play.
                var versao = new JSONObject(baixarTexto(canal + "android/apk.json"));
                long atual = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                long disponivel = versao.getLong("versao");
                // The channel is joined by plain concatenation, so it must end in "/".
                if (disponivel > atual) link = canal + versao.optString("arquivo", "download/Reborn-Hunter.apk");
            } catch (Exception ignorar) {}
            var destino = link;
            tela.post(() -> {
                if (destino == null) comecar();
                else oferecerAplicativo(destino);
            });
        }, "apk").start();
    }

    /** Baixa um texto curto, lendo no máximo cerca de 64 KiB. */
    private static String baixarTexto(String endereco) throws Exception {
        var conexao = (HttpURLConnection) new URL(endereco).openConnection();
        conexao.setConnectTimeout(15000);
        conexao.setReadTimeout(15000);
        try (var entrada = conexao.getInputStream(); var saida = new ByteArrayOutputStream()) {
            byte[] bloco = new byte[4096];
            int tamanho;
            while ((tamanho = entrada.read(bloco)) > 0 && saida.size() < 64 * 1024) saida.write(bloco, 0, tamanho);
            return saida.toString("UTF-8");
        } finally {
            conexao.disconnect();
        }
    }

    /** Tela com a mesma estética das outras: avisa da versão nova e abre o link do APK ao tocar no botão. */
    private void oferecerAplicativo(String link) {
        desenho.estado = "Versão nova do aplicativo";
        desenho.corEstado = Tela.AMARELO;
        desenho.mensagem = "Baixe e instale a versão nova para continuar jogando.";
        desenho.numeros = "";
        botao.setText("Baixar versão nova");
        botao.setVisibility(View.VISIBLE);
        botao.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))));
    }

    /** Inicia a atualização nativa numa thread própria e passa a mostrar o andamento. */
    private void comecar() {
        // Also guards the retry button: a second tap while a run is active does nothing.
        if (rodando) return;
        rodando = true;
        botao.setVisibility(View.GONE);
        desenho.corEstado = Tela.BRANCO;
        desenho.estado = ESTADOS[0];
        desenho.mensagem = MENSAGENS[0];
        // A negative mark makes the first tick set a new baseline instead of measuring against the
        // last run.
        marcaBytes = -1;
        new Thread(() -> {
            var erro = rodar(pasta.getAbsolutePath(), getFilesDir().getAbsolutePath());
            // Cleared before terminou is posted, so the next mostrar tick stops its 500 ms loop.
            rodando = false;
            tela.post(() -> terminou(erro));
        }, "atualizar").start();
        tela.post(this::mostrar);
    }

    /** Atualiza barra, etapa e números duas vezes por segundo, lendo o progresso publicado pelo código nativo. */
    private void mostrar() {
        if (!rodando) return;
        // The native phase is clamped to 0..4 so it always indexes ESTADOS and MENSAGENS.
        int fase = Math.max(0, Math.min(ESTADOS.length - 1, fase()));
        long total = total(), feito = Math.min(feito(), total());
        desenho.estado = ESTADOS[fase];
        if (fase == 0 || fase == 4) desenho.mensagem = MENSAGENS[fase];
        else desenho.mensagem = MENSAGENS[fase] + arquivo();
        desenho.feito = feito;
        desenho.total = total;
        // A base nova espera a amostra cobrir pelo menos 2 s; se o progresso recuar, a medição recomeça.
        long agora = SystemClock.elapsedRealtime();
        if (marcaBytes < 0 || feito < marcaBytes) {
            marcaBytes = feito;
            marcaTempo = agora;
        } else if (agora - marcaTempo >= 2000) {
            // Example: 10 MiB over 2.5 s gives a 4 MiB/s sample; with a previous 2 MiB/s the
            // average becomes 0.3·4 + 0.7·2 = 2.6 MiB/s.
            var amostra = (feito - marcaBytes) * 1000.0 / (agora - marcaTempo);
            velocidade = velocidade == 0 ? amostra : 0.3 * amostra + 0.7 * velocidade;
            marcaBytes = feito;
            marcaTempo = agora;
        }
        var numeros = total > 0 ? megabytes(feito) + " de " + megabytes(total) : "";
        if (total > 0 && velocidade >= 1 && total > feito)
            numeros += "  ·  " + megabytes((long) velocidade) + "/s  ·  faltam " + restante((total - feito) / velocidade);
        // O espaço só é cobrado durante o download, recalculado a cada tick. Uma reserva fixa de 300 MiB deixa
        // margem além do que ainda falta baixar.
        long livre = new StatFs(pasta.getAbsolutePath()).getAvailableBytes();
        // Example: 800 MiB total, 200 MiB done: needs 600 + 300 = 900 MiB free.
        long necessario = total - feito + 300L * 1024 * 1024;
        if (fase == 2 && livre < necessario)
            desenho.mensagem = "Espaço livre insuficiente: libere " + megabytes(necessario - livre) + " no aparelho.";
        desenho.numeros = numeros;
        tela.postDelayed(this::mostrar, 500);
    }

    /** Formata bytes em MB com uma casa decimal, contando 1 MB = 1024². */
    private static String megabytes(long bytes) {
        // Example: 1,572,864 bytes → 15 tenths → "1,5 MB". Truncates, never rounds up.
        long decimos = bytes * 10 / (1024L * 1024L);
        return agrupado(decimos / 10) + "," + (decimos % 10) + " MB";
    }

    /** Separa o inteiro em milhares com pontos, sem usar a localidade do aparelho. */
    private static String agrupado(long valor) {
        var bruto = Long.toString(valor);
        var saida = new StringBuilder();
        for (int i = 0; i < bruto.length(); i++) {
            // Example: 1234567 → "1.234.567".
            if (i > 0 && (bruto.length() - i) % 3 == 0) saida.append('.');
            saida.append(bruto.charAt(i));
        }
        return saida.toString();
    }

    /** Formata o tempo restante em frases humanas: segundos, minutos ou horas. */
    private static String restante(double segundos) {
        long inteiros = (long) segundos;
        if (inteiros < 60) return inteiros + " s";
        // Example: 125 s → "2 min 05 s"; 3725 s → "1 h 02 min".
        if (inteiros < 3600) return inteiros / 60 + " min " + String.format("%02d", inteiros % 60) + " s";
        return inteiros / 3600 + " h " + String.format("%02d", inteiros / 60 % 60) + " min";
    }

    /** Sem erro, mostra a conclusão e abre o jogo; com erro, oferece repetição sem perder o que já foi baixado. */
    private void terminou(String erro) {
        if (erro == null) {
            desenho.estado = ESTADOS[4];
            desenho.corEstado = Tela.AMARELO;
            desenho.mensagem = MENSAGENS[4];
            // At least 1, so the bar shows full even when the native total was 0.
            desenho.feito = desenho.total = Math.max(1, desenho.total);
            // The short delay leaves the final state on screen before the game opens.
            tela.postDelayed(this::abrirJogo, 400);
        } else {
            desenho.estado = "Não foi possível atualizar o jogo";
            desenho.corEstado = Tela.VERMELHO;
            desenho.mensagem = erro;
            desenho.numeros = "Confira a internet e o espaço livre. O que já foi baixado não se perde.";
            botao.setText("Tentar de novo");
            botao.setVisibility(View.VISIBLE);
            botao.setOnClickListener(v -> comecar());
        }
    }

    private void abrirJogo() {
        startActivity(new Intent(this, Jogo.class));
        finish();
    }

    /**
     * Returns null on success; otherwise the text shown to the player.
     */
    private native String rodar(String externo, String interno);

    private native int fase();

    private native long feito();

    private native long total();

    private native String canal();

    private native String arquivo();
}
