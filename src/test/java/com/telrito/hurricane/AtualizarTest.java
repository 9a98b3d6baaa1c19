package com.telrito.hurricane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AtualizarTest {

    @Test
    public void comBootArgsAbreOJogoDireto() throws Exception {
        var externo = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        Files.write(new File(externo, "boot.args").toPath(), new byte[0]);
        var atualizar = Robolectric.buildActivity(Atualizar.class).setup().get();
        Intent proxima = shadowOf(atualizar).getNextStartedActivity();
        assertEquals(Jogo.class.getName(), proxima.getComponent().getClassName());
        assertTrue(atualizar.isFinishing());
        // Sem a tela de atualização.
        assertEquals(0, ((ViewGroup) atualizar.findViewById(android.R.id.content)).getChildCount());
    }
}
