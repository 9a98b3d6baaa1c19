package com.telrito.hurricane;

import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import dalvik.system.PathClassLoader;

import java.io.File;

/** Ponte mínima para sobrepor o campo de texto do Android ao {@code NativeActivity}. */
public final class Jogo extends NativeActivity {

    // Carregador usado só durante a criação da NativeActivity, para que ela ache a biblioteca baixada antes da
    // empacotada.
    private ClassLoader carregador;

    @Override
    public ClassLoader getClassLoader() {
        // NativeActivity looks up its native library through this loader during onCreate, so while
        // it is set the downloaded folder is searched before the packaged one.
        return carregador != null ? carregador : super.getClassLoader();
    }

    private Campo campo;
    private TextView faixa;
    private PopupWindow janela;

    @Override
    protected void onCreate(Bundle salvo) {
        // Insere a pasta da biblioteca baixada antes do nativeLibraryDir.
        File codigo = Atualizar.codigo(this);
        if (codigo != null) {
            // The empty dex path gives this loader no classes of its own; it changes only the
            // library search path and delegates classes to the parent.
            carregador = new PathClassLoader("",
                    codigo.getParent() + File.pathSeparator + getApplicationInfo().nativeLibraryDir,
                    super.getClassLoader());
        }
        try {
            super.onCreate(salvo);
        } finally {
            // Reset in finally so a failed creation does not leave the override active.
            carregador = null; // só a criação da NativeActivity precisa dele
        }
        // A 1×1 view is enough to hold focus and receive the soft keyboard without covering the
        // game.
        addContentView(campo = new Campo(this), new ViewGroup.LayoutParams(1, 1));
        var densidade = getResources().getDisplayMetrics().density;
        faixa = new TextView(this);
        faixa.setTextColor(Color.WHITE);
        faixa.setTextSize(20);
        faixa.setSingleLine(true);
        // Cutting at the start keeps the end of long text, where the cursor mark is, visible.
        faixa.setEllipsize(TextUtils.TruncateAt.START);
        faixa.setGravity(Gravity.CENTER);
        faixa.setBackgroundColor(Color.argb(235, 12, 18, 30));
        faixa.setPadding((int) (24 * densidade), (int) (10 * densidade), (int) (24 * densidade), (int) (10 * densidade));
        janela = new PopupWindow(faixa, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Neither focusable nor touchable, so touches and keys keep going to the game underneath.
        janela.setFocusable(false);
        janela.setTouchable(false);
        // A faixa não interage com o teclado.
        janela.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
    }

    /** Mostra ou esconde o teclado junto com a faixa de prévia no topo da tela. */
    public void teclado(boolean ligado) {
        // View and keyboard calls must run on the UI thread, whatever thread calls this.
        runOnUiThread(() -> {
            var gerenciador = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (ligado) {
                if (!janela.isShowing()) janela.showAtLocation(getWindow().getDecorView(), Gravity.TOP, 0, 0);
                // The field is focusable only while the keyboard is open; fechar takes that back.
                campo.setFocusable(true);
                campo.setFocusableInTouchMode(true);
                campo.requestFocus();
                gerenciador.showSoftInput(campo, 0);
            } else {
                fechar();
            }
        });
    }

    /** Mostra o texto digitado na faixa, com um cursor no fim. */
    public void previa(String texto) {
        runOnUiThread(() -> faixa.setText(texto + "|"));
    }

    /** Abre o endereço em Custom Tabs com as cores do jogo; se falhar, tenta um VIEW simples. */
    public void abrirNavegador(String endereco) {
        runOnUiThread(() -> {
            var url = Uri.parse(endereco);
            try {
                var intencao = new Intent(Intent.ACTION_VIEW, url);
                var extras = new Bundle();
                // A session extra, even a null one, marks the intent as a Custom Tabs request.
                // Browsers without support open it as a plain VIEW.
                extras.putBinder("android.support.customtabs.extra.SESSION", null);
                intencao.putExtras(extras);
                intencao.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1);
                intencao.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", Color.argb(255, 12, 18, 30));
                startActivity(intencao);
            } catch (Exception ignorar) {
                try {
                    // If no app handles the link either, the failure is ignored.
                    startActivity(new Intent(Intent.ACTION_VIEW, url));
                } catch (Exception nenhumAplicativo) {
                }
            }
        });
    }

    private void fechar() {
        janela.dismiss();
        var gerenciador = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        gerenciador.hideSoftInputFromWindow(campo.getWindowToken(), 0);
        campo.clearFocus();
        campo.setFocusable(false);
    }

    // Campo invisível que só existe para receber o teclado do sistema.
    private final class Campo extends View {
        Campo(Context contexto) {
            super(contexto);
        }

        @Override
        public boolean onCheckIsTextEditor() {
            return true;
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo informacao) {
            // Texto visível sem sugestões; a ação do teclado é "Concluir" e fecha o campo.
            informacao.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            informacao.imeOptions = EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;
            // Without a full editor, committed text is sent to the view as key events instead of
            // being kept in an editable buffer.
            return new BaseInputConnection(this, false) {
                @Override
                public boolean performEditorAction(int acao) {
                    // Any editor action closes the field, not only "Done".
                    var consumido = super.performEditorAction(acao);
                    fechar();
                    return consumido;
                }
            };
        }
    }
}
