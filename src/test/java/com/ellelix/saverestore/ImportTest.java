/*
 * Tests the two import paths. Tapping Import lists the public Downloads folder, selecting a file
 * there keeps the button labelled Import, and a second tap copies the file into iDoor/Settings. A
 * file shared by ACTION_SEND through the app's FileProvider opens ImportActivity, whose dialog
 * names the file; OK imports it and finishes the activity. Shares without a stream, or whose
 * provider returns nothing, show the toast_jsonbad message instead.
 */
package com.ellelix.saverestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.Button;
import android.widget.TextView;

import com.ellelix.deviceadmin.MainActivity;
import com.ellelix.industrial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** Import a settings file from the Downloads folder, or shared to the app by another one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class ImportTest {
    /**
     * The public Downloads folder, from which files are imported and into which FileJobsTest
     * exports.
     */
    private final File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

    @Test
    public void importsFromTheDownloadsFolder() throws Exception {
        // The file exists only in Downloads, not in the settings folder.
        FileJobsTest.file(downloads, "door", 11, 110, 1800);
        Robolectric.buildActivity(MainActivity.class).setup();
        SaveRestoreActivity screen = Robolectric.buildActivity(SaveRestoreActivity.class).setup().get();
        // The first tap switches the list to the Downloads folder, which is the only place "door"
        // can be selected from.
        screen.findViewById(R.id.btnImport).performClick();
        FileJobsTest.select(screen, "door");
        assertEquals(screen.getString(R.string.btn_Import), ((Button) screen.findViewById(R.id.btnImport)).getText().toString());
        // The second tap imports the selected file.
        screen.findViewById(R.id.btnImport).performClick();
        // Afterwards the list shows door again, now from the settings folder.
        FileJobsTest.row(screen, R.id.lvFileList, R.id.fileRestoreName, "door");
        assertTrue(new File(screen.getExternalFilesDir(null), "iDoor/Settings/door.json").isFile());
    }

    @Test
    public void aSharedFileIsImportedAfterConfirmation() throws Exception {
        // The shared file lives in the external cache dir. The URI is built with the app's
        // provider authority, as another app would receive it.
        File shared = FileJobsTest.file(RuntimeEnvironment.getApplication().getExternalCacheDir(), "dock", 13, 40, 90);
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/json").putExtra(Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.ellelix.deviceadmin.nice.provider", shared));
        ImportActivity importer = Robolectric.buildActivity(ImportActivity.class, send).setup().get();
        // The confirmation dialog names the shared file.
        assertTrue(message().contains("dock.json"));
        FileJobsTest.clickOn(R.id.btnOK);
        // OK on the dialog imports the file and finishes the activity.
        assertTrue(importer.isFinishing());

        // A fresh save/restore screen must list the imported file.
        SaveRestoreActivity screen = Robolectric.buildActivity(SaveRestoreActivity.class).setup().get();
        FileJobsTest.row(screen, R.id.lvFileList, R.id.fileRestoreName, "dock");
    }

    @Test
    public void aShareWithoutAStreamIsRefused() {
        // The intent carries no EXTRA_STREAM at all.
        ImportActivity importer = Robolectric.buildActivity(ImportActivity.class, new Intent(Intent.ACTION_SEND)).setup().get();
        assertEquals(importer.getString(R.string.toast_jsonbad), message());
        FileJobsTest.clickOn(R.id.btnOK);
        assertTrue(importer.isFinishing());
    }

    @Test
    public void aShareWhoseProviderGivesNoCursorIsRefused() {
        // No provider serves this authority, so the resolver returns no cursor for the URI.
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.example.gone/dock.json"));
        ImportActivity importer = Robolectric.buildActivity(ImportActivity.class, send).setup().get();
        assertEquals(importer.getString(R.string.toast_jsonbad), message());
    }

    /**
     * Reads the message text of the most recent dialog, where ImportActivity reports its result.
     */
    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return ((TextView) dialog.findViewById(R.id.tvAlertMessage)).getText().toString();
    }
}
