/*
 * Checks the crash path that ApplicationMain sets up. ACRA must be the default uncaught-exception
 * handler, and handling an exception must start its report dialog activity. That dialog must show
 * the app's title, text and comment prompt, and the saved report file must hold the app's custom
 * data. The DeviceBuild shadow keeps ACRA's reflection over Build from failing under Robolectric,
 * which would drop that data.
 */
package com.ellelix.application;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.acra.ACRA;
import org.acra.ACRAConstants;
import org.acra.CrashReportDialog;
import org.acra.ReportField;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.ellelix.industrial.R;

import java.io.FileInputStream;
import java.util.Properties;

/** An uncaught exception goes to ACRA as ApplicationMain sets it up: its dialog, and a report with the app's data. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.acra.collector", shadows = CrashReportTest.DeviceBuild.class)
public class CrashReportTest {

    /**
     * Robolectric adds a public instance field to android.os.Build, on which ACRA's reading of
     * Build fails and ends the report before the custom data; a device's Build has none.
     */
    @Implements(className = "org.acra.collector.ReflectionCollector")
    public static class DeviceBuild {
        @Implementation
        protected static String collectConstants(Class<?> someClass, String prefix) {
            // Returns just the class name in place of the collected constants, so no field of the
            // class is read.
            return someClass.getName();
        }
    }

    @Test
    public void uncaughtExceptionOpensTheCrashDialogAndSavesTheReport() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertSame(ACRA.getErrorReporter(), Thread.getDefaultUncaughtExceptionHandler());
        // The exception goes to handleException directly, so the report runs without killing the
        // test thread.
        ACRA.getErrorReporter().handleException(new IllegalStateException("test crash"));

        Intent started = null;
        // Polls for up to 15 s, idling the main looper every 100 ms, because ACRA may start the
        // dialog later; if nothing starts, started stays null and the next line fails.
        for (long end = System.currentTimeMillis() + 15000; started == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(CrashReportDialog.class.getName(), started.getComponent().getClassName());

        // setup takes the activity through create, start and resume, so its dialog exists for the
        // next line.
        Robolectric.buildActivity(CrashReportDialog.class, started).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.crash_dialog_title), shadowOf(dialog).getTitle().toString());
        String texts = texts(dialog.getWindow().getDecorView());
        assertTrue(texts, texts.contains(app.getString(R.string.crash_dialog_text)));
        assertTrue(texts, texts.contains(app.getString(R.string.crash_dialog_comment_prompt)));

        Properties saved = new Properties();
        // The intent names the report file in the app's private files; it is read as a Java
        // Properties file keyed by report field name.
        try (FileInputStream in = app.openFileInput(started.getStringExtra(ACRAConstants.EXTRA_REPORT_FILE_NAME))) {
            saved.load(in);
        }
        String report = saved.getProperty(ReportField.CUSTOM_DATA.name());
        assertTrue(report, report.contains("appBrand = LSI"));
        assertTrue(report, report.contains("appInfo = iDoor L3.5.4-3209 - 35400"));
    }

    /**
     * Collects the text of every TextView under v, one per line and depth first, whether the view
     * is visible or not.
     */
    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
