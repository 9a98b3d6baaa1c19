/*
 * Lists the entries that are missing or have the wrong size and sums their bytes. Each one is
 * downloaded to a ".parcial" file and moved into place, with phase, bytes and file published
 * through volatile fields. rodar returns null on success, or a "Falha em" message.
 */
package com.telrito.hurricane;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Substituto da metade nativa do atualizador, que vive na biblioteca do jogo (libreborn.so, o motor do jogo, que
 * não é refeito aqui). Sombra do Robolectric para os seis métodos nativos de {@link Atualizar}: uma atualização
 * simples dos arquivos do jogo a partir do canal, que lista em "arquivos.txt" uma linha "<bytes> <caminho>" por
 * arquivo, cada um servido em canal + caminho.
 */
@Implements(Atualizar.class)
public class SombraAtualizar extends ShadowActivity {

    // Publicados por rodar, na thread dele, e lidos pela tela na thread principal.
    private volatile int fase;
    private volatile long feito;
    private volatile long total;
    private volatile String arquivo = "";

    /** Endereço do canal, terminado em "/", tirado da propriedade "reborn.canal"; "" sem ela. */
    @Implementation
    protected String canal() {
        var canal = System.getProperty("reborn.canal", "");
        return canal.isEmpty() || canal.endsWith("/") ? canal : canal + "/";
    }

    @Implementation
    protected String rodar(String externo, String interno) {
        fase = 0;
        feito = total = 0;
        arquivo = "";
        var canal = canal();
        if (canal.isEmpty()) return null;
        var nome = "arquivos.txt";
        try {
            var lista = new ArrayList<String[]>();
            try (var linhas = new BufferedReader(new InputStreamReader(abrir(canal + nome), StandardCharsets.UTF_8))) {
                for (String linha; (linha = linhas.readLine()) != null; )
                    if (!linha.isBlank()) lista.add(linha.trim().split(" ", 2));
            }
            fase = 1;
            var faltam = new ArrayList<String>();
            for (var item : lista) {
                arquivo = nome = item[1];
                var destino = new File(externo, nome);
                var tamanho = Long.parseLong(item[0]);
                if (!destino.isFile() || destino.length() != tamanho) {
                    faltam.add(nome);
                    total += tamanho;
                }
            }
            var bloco = new byte[8192];
            for (var caminho : faltam) {
                fase = 2;
                arquivo = nome = caminho;
                var destino = new File(externo, caminho);
                var parcial = new File(externo, caminho + ".parcial");
                parcial.getParentFile().mkdirs();
                try (var entrada = abrir(canal + caminho); var saida = Files.newOutputStream(parcial.toPath())) {
                    for (int lido; (lido = entrada.read(bloco)) > 0; feito += lido) saida.write(bloco, 0, lido);
                }
                fase = 3;
                Files.move(parcial.toPath(), destino.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            fase = 4;
            return null;
        } catch (Exception excecao) {
            var causa = excecao.getMessage();
            return "Falha em " + nome + ": " + (causa != null ? causa : excecao.toString());
        }
    }

    private static InputStream abrir(String endereco) throws IOException {
        var conexao = (HttpURLConnection) new URL(endereco).openConnection();
        conexao.setConnectTimeout(15000);
        conexao.setReadTimeout(15000);
        if (conexao.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new IOException("HTTP " + conexao.getResponseCode());
        return conexao.getInputStream();
    }

    @Implementation
    protected int fase() {
        return fase;
    }

    @Implementation
    protected long feito() {
        return feito;
    }

    @Implementation
    protected long total() {
        return total;
    }

    @Implementation
    protected String arquivo() {
        return arquivo;
    }
}
