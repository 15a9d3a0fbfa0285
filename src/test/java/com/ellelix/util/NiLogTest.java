/*
 * Drives NiLog through its static calls and reads back the file it writes under the app's external
 * files folder, checking level filtering, rotation past the size limit, resource messages and the
 * unmounted-storage case. NiLog and the tests share ApplicationMain's static logLevel, logFile and
 * logWriter, and the log must already hold the line the application writes when it starts.
 */
package com.ellelix.util;

import static org.junit.Assert.*;

import android.os.Environment;

import com.ellelix.application.ApplicationMain;
import com.ellelix.industrial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The log file Diagnostic/niceindu.log as the app writes it from its start. */
@RunWith(RobolectricTestRunner.class)
public class NiLogTest {

    @Test
    public void writesTheLogFileAndRotatesItPastTheSizeLimit() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Diagnostic");
        File log = new File(dir, "niceindu.log");
        // At LOG_INFO the d() call below falls under the threshold, so the missing debug line
        // shows filtering and not a failed write.
        ApplicationMain.logLevel = NiLog.LOG_INFO;
        NiLog.i("T", "info %d", 5);
        NiLog.d("T", "debug line");
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text.contains("Application starting"));
        assertTrue(text.contains("info 5"));
        assertFalse(text.contains("debug line"));

        // One message of 2000 × 1024 = 2,048,000 characters passes the size limit; the rotated
        // file is longer than that and still holds "info 5", so the whole file, this message
        // included, moves to niceindu.log-000 and an empty niceindu.log takes its place.
        NiLog.e("T", "%s", new String(new char[2000 * 1024]).replace('\0', 'x'));
        File rotated = new File(dir, "niceindu.log-000");
        assertTrue(rotated.length() > 2000 * 1024);
        assertTrue(new String(Files.readAllBytes(rotated.toPath())).contains("info 5"));
        assertEquals(0, log.length());
        NiLog.e("T", "after rotation");
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("after rotation"));
    }

    @Test
    public void aResourceMessageIsFormattedOnceAndNoStorageLogsNothing() throws Exception {
        // The argument "50%" ends in a bare %, which a second String.format pass would reject, so
        // "Status: 50%" in the file shows the text is formatted once.
        NiLog.log("T", NiLog.LOG_ERROR, R.string.status_Poll, "50%");
        assertTrue(new String(Files.readAllBytes(ApplicationMain.logFile.toPath())).contains("Status: 50%"));

        // The writer is closed first so the next call has to open the file again and meets the
        // unmounted storage; logWriter stays null and the call does not throw.
        NiLog.logClose();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        NiLog.e("T", "no storage");
        assertNull(ApplicationMain.logWriter);
    }
}
