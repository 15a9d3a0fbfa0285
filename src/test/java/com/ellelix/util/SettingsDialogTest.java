/*
 * Opens the settings dialog on a fresh MainActivity by long-pressing Help, presses its controls
 * and checks what reaches the shared preferences, the attribute database, NiLog's file, the
 * Diagnostic folder and the intents and toasts the activity raises. Every test starts through
 * open(), which keeps the activity in main for string lookups, started activities and content
 * resolver queries. The preferences and the default locale outlive a test, so restore() resets
 * them after each one.
 */
package com.ellelix.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ellelix.application.ApplicationMain;
import com.ellelix.application.Global;
import com.ellelix.deviceadmin.MainActivity;
import com.ellelix.industrial.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.zip.ZipInputStream;

import restapi.AuthenticateDialog;

/** The settings dialog as a long press on Help opens it on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDialogTest {

    /**
     * Set by open(); the tests read resources, started activities and the content resolver through
     * it after the dialog has acted.
     */
    private MainActivity main;

    private SettingsDialog open() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(com.ellelix.deviceadmin.R.id.btnHelp).performLongClick();
        // Idling the main looper runs whatever the long click posted to the main thread, so the
        // dialog is shown before getLatestDialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Reads the whole current log file again on every call, so each assert sees what has been
     * written up to that point.
     */
    private static String log() throws Exception {
        return new String(Files.readAllBytes(ApplicationMain.logFile.toPath()));
    }

    @After
    public void restore() {
        // Without this reset the "de" stored by the language test would carry into the later
        // starts of MainActivity.
        Global.appPreferences.setString(Global.PREF_LANGUAGE, "");
        Locale.setDefault(Locale.US);
        // Authenticate keeps its dialog beyond a test: cancel it as a user would, so the next start shows one
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AuthenticateDialog && d.isShowing()) d.findViewById(R.id.btnCancel).performClick();
    }

    @Test
    public void logLevelIsStoredAndUsedByNiLog() throws Exception {
        SettingsDialog dialog = open();
        // The detail button stores level 7. The two log lines then show that NiLog applies the new
        // level at once: debug is written and verbose is not.
        dialog.findViewById(R.id.diag_rb_detail).performClick();
        dialog.findViewById(R.id.btnOK).performClick();
        assertEquals(7, Global.appPreferences.getInt(Preferences.PREF_DIAGLEVEL));
        NiLog.v("T", "verbose line");
        NiLog.d("T", "debug line");
        assertFalse(log().contains("verbose line"));
        assertTrue(log().contains("debug line"));
    }

    @Test
    public void languageChoiceSwitchesDatabaseAndNextStart() throws Exception {
        SettingsDialog dialog = open();
        ((Spinner) dialog.findViewById(R.id.language_select)).setSelection(6);
        // Position 6 is German, as the flag and the stored "de" show; idling lets the spinner's
        // selection callback change the flag before OK is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.de, shadowOf(((ImageView) dialog.findViewById(R.id.locale_flag)).getDrawable()).getCreatedFromResId());
        dialog.findViewById(R.id.btnOK).performClick();
        assertEquals("de", Global.appPreferences.getString(Global.PREF_LANGUAGE));
        // The preference holds lower-case "de", while the running app's languageCode and the
        // LOCALE row of string_locale switch to "DE" at once; the visible labels wait for a
        // restart, as the toast says.
        assertEquals("DE", Global.getInstance().languageCode);
        assertEquals("DE", DatabaseUtils.stringForQuery(Global.getInstance().attributeDatabase.getReadableDatabase(),
                "select lang from string_locale where name='LOCALE'", null));
        assertEquals(main.getString(R.string.oper_restart), ShadowToast.getTextOfLatestToast());

        // A second MainActivity built in the same test acts as the next start; its Settings label
        // "Einstellungen" shows the stored language is applied when the activity is created.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Einstellungen", ((TextView) next.findViewById(com.ellelix.deviceadmin.R.id.btnSettings)).getText().toString());
    }

    @Test
    public void aLanguagePickedAndThenUndoneIsNotSaved() {
        SettingsDialog dialog = open();
        Spinner spinner = dialog.findViewById(R.id.language_select);
        spinner.setSelection(6);
        shadowOf(Looper.getMainLooper()).idle();
        // Going back to position 0 undoes the choice, so OK stores the empty language and the flag
        // returns to the ic_droid icon; only the last selection counts.
        spinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        dialog.findViewById(R.id.btnOK).performClick();
        assertEquals("", Global.appPreferences.getString(Global.PREF_LANGUAGE));
        assertEquals(R.mipmap.ic_droid, shadowOf(((ImageView) dialog.findViewById(R.id.locale_flag)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void deleteLogsEmptiesTheDiagnosticFolder() throws Exception {
        SettingsDialog dialog = open();
        File diagnostic = ApplicationMain.logFile.getParentFile();
        // An old line in the live log and a hand-made rotated file give the delete button
        // something to remove. Afterwards only niceindu.log is left, without the old line, and the
        // button is disabled.
        NiLog.e("T", "old line");
        assertTrue(new File(diagnostic, "niceindu.log-000").createNewFile());
        dialog.findViewById(R.id.diag_ib_delete).performClick();
        assertArrayEquals(new String[]{"niceindu.log"}, diagnostic.list());
        assertFalse(log().contains("old line"));
        assertFalse(dialog.findViewById(R.id.diag_ib_delete).isEnabled());
    }

    @Test
    public void sendLogsMailsTheZippedFolder() throws Exception {
        SettingsDialog dialog = open();
        NiLog.e("T", "error line");
        dialog.findViewById(R.id.diag_ib_send).performClick();
        // Send wraps an ACTION_SEND intent in a chooser, and its stream URI names a zip; the
        // content resolver gives that zip's display name and size.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri uri = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        File zipFile;
        try (Cursor c = main.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // DISPLAY_NAME is a bare file name, so it is joined to the external files folder to
            // reach the zip on disk and compare its length with SIZE.
            zipFile = new File(main.getExternalFilesDir(null), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(zipFile.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
            // The first zip entry is the live log, which holds the error line written just before
            // the send.
            assertEquals("niceindu.log", zip.getNextEntry().getName());
            assertTrue(new String(zip.readAllBytes()).contains("error line"));
        }
        assertFalse(dialog.isShowing());
    }

    @Test
    public void sendLogsWithoutTheDiagnosticFolderSaysSo() {
        SettingsDialog dialog = open();
        // The writer is closed before Diagnostic is emptied and removed, so no open writer is left
        // on the deleted file; each delete is asserted so that a leftover fails the test here.
        NiLog.logClose();
        File diagnostic = ApplicationMain.logFile.getParentFile();
        for (File f : diagnostic.listFiles()) assertTrue(f.delete());
        assertTrue(diagnostic.delete());
        dialog.findViewById(R.id.diag_ib_send).performClick();
        // With no folder there is nothing to zip, so the toast gives the failure text followed by
        // the zip name niceIndustrialTrace.zip, and no chooser is started.
        assertEquals(main.getString(R.string.toast_FailCreateCom) + "niceIndustrialTrace.zip", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
