package com.ellelix.util;

import static org.junit.Assert.*;

import com.ellelix.application.ApplicationMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The log file Diagnostic/niceindu.log as the app writes it from its start. */
@RunWith(RobolectricTestRunner.class)
public class NiLogTest {

    @Test
    public void writesTheLogFileAndRotatesItPastTheSizeLimit() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Diagnostic");
        File log = new File(dir, "niceindu.log");
        ApplicationMain.logLevel = NiLog.LOG_INFO;
        NiLog.i("T", "info %d", 5);
        NiLog.d("T", "debug line");
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text.contains("Application starting"));
        assertTrue(text.contains("info 5"));
        assertFalse(text.contains("debug line"));

        NiLog.e("T", "%s", new String(new char[2000 * 1024]).replace('\0', 'x'));
        File rotated = new File(dir, "niceindu.log-000");
        assertTrue(rotated.length() > 2000 * 1024);
        assertTrue(new String(Files.readAllBytes(rotated.toPath())).contains("info 5"));
        assertEquals(0, log.length());
        NiLog.e("T", "after rotation");
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("after rotation"));
    }
}
