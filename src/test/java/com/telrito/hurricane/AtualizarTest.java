/*
 * Runs Atualizar under Robolectric against a real local HTTP channel. Each test writes the files
 * the update should see into a temporary folder that ServidorCanal serves at about 96 KiB/s, and
 * points "reborn.canal" at it. It then starts the activity and lets Passos.ate step the main
 * looper, collecting each distinct screen. The assertions read the last screen, the started intent
 * and the files left in the external files folder.
 */
package com.telrito.hurricane;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class AtualizarTest {

    /**
     * Gives each test a fresh folder, removed afterwards, so one test's channel files never reach
     * the next.
     */
    @Rule
    public TemporaryFolder temporario = new TemporaryFolder();

    private File canal;
    private File externo;
    private ServidorCanal servidor;

    @Before
    public void preparar() throws Exception {
        canal = temporario.newFolder("canal");
        // The update installs its files here and boot.args is looked for here; the tests read
        // installed files back from this folder.
        externo = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // Cerca de 96 KiB/s: o bastante para o andamento aparecer em vários passos.
        servidor = new ServidorCanal(canal.toPath(), 96 * 1024);
        // Set before any activity starts, because SombraAtualizar.canal reads this property on
        // every call. Without it, rodar returns at once with no error.
        System.setProperty("reborn.canal", servidor.endereco());
    }

    @After
    public void encerrar() {
        System.clearProperty("reborn.canal");
        servidor.close();
    }

    private static void escrever(File pasta, String caminho, byte[] dados) throws Exception {
        var arquivo = new File(pasta, caminho);
        arquivo.getParentFile().mkdirs();
        Files.write(arquivo.toPath(), dados);
    }

    private static byte[] bytes(int tamanho, int valor) {
        var dados = new byte[tamanho];
        Arrays.fill(dados, (byte) valor);
        return dados;
    }

    private static Atualizar iniciar() {
        return Robolectric.buildActivity(Atualizar.class).setup().get();
    }

    private static List<String> telas(Atualizar atualizar) throws Exception {
        var telas = new ArrayList<String>();
        // A real 50 ms pause between the 500 ms looper steps gives the server and download threads
        // time to move data.
        Passos.ate(atualizar, 50, telas::add);
        return telas;
    }

    private static void assertAbriuOJogo(Atualizar atualizar) {
        Intent proxima = shadowOf(atualizar).getNextStartedActivity();
        assertEquals(Jogo.class.getName(), proxima.getComponent().getClassName());
        assertTrue(atualizar.isFinishing());
    }

    @Test
    public void comBootArgsAbreOJogoDireto() throws Exception {
        escrever(externo, "boot.args", new byte[0]);
        var atualizar = iniciar();
        assertAbriuOJogo(atualizar);
        // Sem a tela de atualização.
        assertEquals(0, ((ViewGroup) atualizar.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void versaoNovaDoAplicativoOfereceOApk() throws Exception {
        // Version 2 must count as newer than the installed app, while the next test shows that
        // version 1 does not.
        escrever(canal, "android/apk.json", "{\"versao\": 2}".getBytes("UTF-8"));
        var atualizar = iniciar();
        var telas = telas(atualizar);
        // A screen reads as state | message | numbers | [button]; the empty numbers field gives
        // the double space.
        assertEquals("Versão nova do aplicativo | Baixe e instale a versão nova para continuar jogando. |  | [Baixar versão nova]",
                telas.get(telas.size() - 1));
        Passos.botao(atualizar).performClick();
        var link = shadowOf(atualizar).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The link is built from the channel address and a fixed APK path; apk.json carries only
        // the version here.
        assertEquals(servidor.endereco() + "download/Reborn-Hunter.apk", link.getDataString());
    }

    @Test
    public void versaoQueNaoPassaDaInstaladaOuJsonQuebradoSegueParaAAtualizacao() throws Exception {
        // An empty file list leaves nothing to download, so once past apk.json the update ends at
        // once with success.
        escrever(canal, "arquivos.txt", new byte[0]);
        // A version that is not newer and JSON cut off mid-value must both be ignored, falling
        // through to the file update.
        for (var json : new String[]{"{\"versao\": 1, \"arquivo\": \"velho.apk\"}", "{\"versao\": "}) {
            escrever(canal, "android/apk.json", json.getBytes("UTF-8"));
            var atualizar = iniciar();
            var telas = telas(atualizar);
            assertTrue(json, telas.get(telas.size() - 1).startsWith("Pronto para jogar"));
            assertAbriuOJogo(atualizar);
        }
    }

    @Test
    public void atualizaOsArquivosComAndamentoEAbreOJogo() throws Exception {
        // Registers plenty of free space for the external folder so the space check does not stop
        // the download.
        ShadowStatFs.registerStats(externo, 1 << 20, 1 << 20, 1 << 20);
        // Two 64 KiB files make 131072 bytes, shown as 0,1 MB. At 96 KiB/s the server sends
        // 9830-byte chunks every 100 ms, about seven per file, so several progress screens appear.
        escrever(canal, "arquivos.txt", "65536 dados/a.bin\n65536 b.bin\n".getBytes("UTF-8"));
        escrever(canal, "dados/a.bin", bytes(65536, 1));
        escrever(canal, "b.bin", bytes(65536, 2));
        var atualizar = iniciar();
        var telas = String.join("\n", telas(atualizar));
        assertTrue(telas, telas.contains("Baixando a atualização | Baixando dados/a.bin | "));
        assertTrue(telas, telas.contains("Baixando a atualização | Baixando b.bin | "));
        // At least one mid-download screen must show partial MB with a decimal comma, a speed and
        // the remaining seconds.
        assertTrue(telas, telas.matches("(?s).*\\| 0,\\d MB de 0,1 MB  ·  0,\\d MB/s  ·  faltam \\d+ s\n.*"));
        assertTrue(telas, telas.contains("\nPronto para jogar | Tudo atualizado. Abrindo o jogo... | 0,1 MB de 0,1 MB"));
        assertAbriuOJogo(atualizar);
        assertArrayEquals(bytes(65536, 1), Files.readAllBytes(new File(externo, "dados/a.bin").toPath()));
        assertArrayEquals(bytes(65536, 2), Files.readAllBytes(new File(externo, "b.bin").toPath()));
    }

    @Test
    public void semEspacoLivreAvisaDuranteODownload() throws Exception {
        // Only 1000 blocks are registered, which is less than the update asks for, so the warning
        // appears. Only the start of the amount to free is checked.
        ShadowStatFs.registerStats(externo, 1000, 1000, 1000);
        escrever(canal, "arquivos.txt", "65536 a.bin\n".getBytes("UTF-8"));
        escrever(canal, "a.bin", bytes(65536, 1));
        var telas = String.join("\n", telas(iniciar()));
        assertTrue(telas, telas.contains("Baixando a atualização | Espaço livre insuficiente: libere 296,"));
    }

    @Test
    public void falhaMostraOErroETentarDeNovoBaixaSoOQueFalta() throws Exception {
        ShadowStatFs.registerStats(externo, 1 << 20, 1 << 20, 1 << 20);
        // a.bin is served and installed first; then b.bin is missing on the server and fails with
        // 404.
        escrever(canal, "arquivos.txt", "1000 a.bin\n1000 b.bin\n".getBytes("UTF-8"));
        escrever(canal, "a.bin", bytes(1000, 1));
        var atualizar = iniciar();
        var telas = telas(atualizar);
        assertEquals("Não foi possível atualizar o jogo | Falha em b.bin: HTTP 404 | Confira a internet e o espaço livre. "
                + "O que já foi baixado não se perde. | [Tentar de novo]", telas.get(telas.size() - 1));
        assertEquals(Tela.VERMELHO, Passos.desenho(atualizar).corEstado);

        // a.bin changes on the server but keeps its listed size of 1000 bytes. The retry skips
        // files whose size already matches, so it leaves the old copy, and it fetches b.bin, which
        // now exists.
        escrever(canal, "a.bin", bytes(1000, 3));
        escrever(canal, "b.bin", bytes(1000, 2));
        Passos.botao(atualizar).performClick();
        telas = telas(atualizar);
        assertTrue(telas.get(telas.size() - 1).startsWith("Pronto para jogar"));
        assertAbriuOJogo(atualizar);
        // a.bin, já instalado, não foi baixado de novo.
        assertArrayEquals(bytes(1000, 1), Files.readAllBytes(new File(externo, "a.bin").toPath()));
        assertArrayEquals(bytes(1000, 2), Files.readAllBytes(new File(externo, "b.bin").toPath()));
    }

    @Test
    public void carregarDescartaABibliotecaDeOutraVersaoEAQueNaoCarrega() throws Exception {
        // With no channel, rodar does nothing, so only the startup handling of the "codigo" folder
        // is exercised.
        System.clearProperty("reborn.canal");
        var codigo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "codigo");
        var lib = new File(codigo, "libreborn.so");
        var sha = new File(codigo, "sha256");
        var casca = new File(codigo, "casca");
        escrever(codigo, "libreborn.so", bytes(100, 7));
        // 100 bytes of 7 are not a loadable library; they are paired with a 64-character sha256
        // file.
        escrever(codigo, "sha256", bytes(64, 'a'));
        iniciar();
        // Sem "casca": a baixada sai e a versão instalada fica registrada.
        assertFalse(lib.exists() || sha.exists());
        assertEquals("1", new String(Files.readAllBytes(casca.toPath()), "UTF-8"));

        escrever(codigo, "libreborn.so", bytes(100, 7));
        escrever(codigo, "sha256", bytes(64, 'a'));
        iniciar();
        // A casca confere, mas o arquivo não é biblioteca: ele e o "sha256" saem, e a empacotada assume.
        assertFalse(lib.exists() || sha.exists());
        assertTrue(casca.exists());
    }
}
