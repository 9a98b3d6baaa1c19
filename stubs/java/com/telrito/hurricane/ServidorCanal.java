/*
 * Each request path is resolved inside the folder; anything that is not a regular file gets 404.
 * Otherwise the body goes out in tenth-of-the-rate chunks 100 ms apart, or whole at rate zero.
 */
package com.telrito.hurricane;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Substituto do servidor de atualizações do jogo: serve uma pasta (o canal) em 127.0.0.1, numa porta livre, com o
 * servidor HTTP do próprio JDK; com um ritmo maior que zero, envia cada arquivo a tantos bytes por segundo, como
 * uma rede lenta, para que o andamento apareça na tela.
 */
public final class ServidorCanal implements AutoCloseable {

    private final Path pasta;
    private final int bytesPorSegundo;
    private final ExecutorService tarefas = Executors.newCachedThreadPool();
    private final HttpServer servidor;

    public ServidorCanal(Path pasta, int bytesPorSegundo) throws IOException {
        this.pasta = pasta;
        this.bytesPorSegundo = bytesPorSegundo;
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        servidor.createContext("/", this::responder);
        servidor.setExecutor(tarefas);
        servidor.start();
    }

    /** Endereço base do canal, terminado em "/". */
    public String endereco() {
        return "http://127.0.0.1:" + servidor.getAddress().getPort() + "/";
    }

    private void responder(HttpExchange troca) throws IOException {
        try {
            var arquivo = pasta.resolve(troca.getRequestURI().getPath().substring(1));
            if (!Files.isRegularFile(arquivo)) {
                troca.sendResponseHeaders(404, -1);
                return;
            }
            var dados = Files.readAllBytes(arquivo);
            // Comprimento 0 pediria envio em partes; -1 é a resposta sem corpo.
            troca.sendResponseHeaders(200, dados.length == 0 ? -1 : dados.length);
            var saida = troca.getResponseBody();
            // Um décimo do ritmo a cada 100 ms.
            int passo = bytesPorSegundo > 0 ? Math.max(1, bytesPorSegundo / 10) : Math.max(1, dados.length);
            for (int inicio = 0; inicio < dados.length; inicio += passo) {
                saida.write(dados, inicio, Math.min(passo, dados.length - inicio));
                saida.flush();
                if (bytesPorSegundo > 0) Thread.sleep(100);
            }
        } catch (InterruptedException parado) {
            throw new InterruptedIOException();
        } finally {
            troca.close();
        }
    }

    @Override
    public void close() {
        servidor.stop(0);
        tarefas.shutdownNow();
    }
}
