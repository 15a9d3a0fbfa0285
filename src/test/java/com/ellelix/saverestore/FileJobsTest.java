/*
 * Tests the saved-settings screen offline: editing, renaming by long press, removal and export.
 * The static helpers are also used by ImportTest, OfflineListTest and SaveProgramTest. file writes
 * a JSON settings file, and row finds a visible list row by its text. select and edit click
 * through SaveRestoreActivity, and clickOn presses a button on the latest AlertDialog. Each helper
 * idles the main looper after clicking so that posted work has run before anything is checked.
 * MainActivity is started before each test, and the settings directory is derived from its
 * external files dir.
 */
package com.ellelix.saverestore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ellelix.Host;
import com.ellelix.attrsetting.AttributeSetting;
import com.ellelix.deviceadmin.MainActivity;
import com.ellelix.industrial.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** Edit, rename, delete and export saved settings files, with no device connected. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class FileJobsTest {
    /**
     * The iDoor/Settings folder under the app's external files dir, which the save/restore screen
     * lists. It is set anew before every test.
     */
    private File dir;

    /** Writes a settings file of the given profile with {attribute, value} pairs. */
    static File file(File dir, String name, int profile, int... pairs) throws Exception {
        JSONArray attr = new JSONArray();
        // Pairs are read two at a time, so file(dir, "door", 11, 110, 1800) gives attr =
        // [{"ai":110,"iv":1800}]. An odd count would fail on pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) attr.put(new JSONObject().put("ai", pairs[i]).put("iv", pairs[i + 1]));
        // The comment "c" is empty and the version and feature fields are fixed, so only the name,
        // the profile and the pairs differ between files.
        JSONObject json = new JSONObject().put("n", name).put("c", "").put("p", profile)
                .put("fvr", 121).put("pvr", 7).put("fea", 4).put("attr", attr);
        // The folder may not exist before the first file is written.
        dir.mkdirs();
        File file = new File(dir, name + ".json");
        // Overwrites any earlier file of the same name, encoded as UTF-8.
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        return file;
    }

    /** The list row (or attribute screen row) whose text view {@code id} reads {@code text}. */
    static View row(android.app.Activity screen, int list, int id, String text) {
        // Idle first so that pending list updates have been laid out before the children are
        // searched.
        shadowOf(Looper.getMainLooper()).idle();
        ListView view = screen.findViewById(list);
        // Only rows that have child views are searched. The tall h1600dp screen lets every row of
        // these small lists be laid out.
        for (int i = 0; i < view.getChildCount(); i++)
            if (((TextView) view.getChildAt(i).findViewById(id)).getText().toString().equals(text)) return view.getChildAt(i);
        // No matching row fails the test with the text that was sought.
        throw new AssertionError("No row " + text);
    }

    static void select(SaveRestoreActivity screen, String name) {
        row(screen, R.id.lvFileList, R.id.fileRestoreName, name).performClick();
        // Lets the click's posted work, such as enabling buttons, run before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Selects the file, taps Edit and waits for the attribute screen to be started. */
    static void edit(SaveRestoreActivity screen, String name) throws InterruptedException {
        select(screen, name);
        screen.findViewById(R.id.btnEdit).performClick();
        // Robolectric does not start the editor, so the test waits up to 5000 ms for the screen to
        // have asked for it.
        Host.waitFor("editor", 5000, () -> shadowOf(screen).peekNextStartedActivityForResult() != null);
    }

    static AlertDialog clickOn(int button) {
        // This is the dialog opened by the caller's last click.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Before
    public void start() {
        // MainActivity must be set up before any SaveRestoreActivity; its external files dir also
        // gives the settings folder.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        dir = new File(main.getExternalFilesDir(null), "iDoor/Settings");
    }

    /** A file without features counts as none; one with an attribute entry that is no object is not listed. */
    @Test
    public void editShowsTheFileValuesOffline() throws Exception {
        // Profile 13 with attribute 40 = 90 and attribute 100 = 3.
        File dock = file(dir, "dock", 13, 40, 90, 100, 3);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(dock.toPath()), "UTF-8"));
        // Rewrites dock.json without the "fea" key.
        json.remove("fea");
        Files.write(dock.toPath(), json.toString().getBytes("UTF-8"));
        // put mutates json, so odd.json is dock's JSON named "odd" with a bare 5 appended to its
        // attr array, an entry that is not an object.
        Files.write(new File(dir, "odd.json").toPath(), json.put("n", "odd").put("attr", json.getJSONArray("attr").put(5)).toString().getBytes("UTF-8"));
        SaveRestoreActivity screen = Robolectric.buildActivity(SaveRestoreActivity.class).setup().get();
        edit(screen, "dock");
        // The editor is built here from the intent the screen asked Robolectric to start.
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        AttributeSetting editor = Robolectric.buildActivity(AttributeSetting.class, intent).setup().get();
        // The attribute rows are found only after the Configuration group row has been clicked.
        row(editor, R.id.lvAttributeList, R.id.tvGname, "Configuration").performClick();
        View delay = row(editor, R.id.lvAttributeList, R.id.tvAttrName, "Auto-return delay");
        // 90 is the value the file gives attribute 40; the only other value in the file is 3.
        assertEquals("90", ((TextView) delay.findViewById(R.id.tvAttrValue)).getText().toString());
        // Only dock is listed; odd.json is left out of the list.
        assertEquals(1, ((ListView) screen.findViewById(R.id.lvFileList)).getAdapter().getCount());
    }

    @Test
    public void longPressRenamesAndRecomments() throws Exception {
        file(dir, "door", 11, 110, 1800);
        SaveRestoreActivity screen = Robolectric.buildActivity(SaveRestoreActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.lvFileList);
        // Calls the long-click listener directly with the door row at position 0, as a long press
        // would.
        list.getOnItemLongClickListener().onItemLongClick(list, row(screen, R.id.lvFileList, R.id.fileRestoreName, "door"), 0, 0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ask.findViewById(R.id.tf_name)).setText("gate 4");
        ((EditText) ask.findViewById(R.id.tf_comment)).setText("north side");
        clickOn(R.id.btnOK);
        View renamed = row(screen, R.id.lvFileList, R.id.fileRestoreName, "gate 4");
        assertEquals("north side", ((TextView) renamed.findViewById(R.id.fileRestoreComment)).getText().toString());
        // Reads the renamed file: the value 1800 of attribute 110 survives the rename to "gate
        // 4.json".
        assertEquals(1800, new AttributeFileItem(new File(dir, "gate 4.json")).getValueByKey(110));
    }

    @Test
    public void removeDeletesTheFile() throws Exception {
        File door = file(dir, "door", 11, 110, 1800);
        SaveRestoreActivity screen = Robolectric.buildActivity(SaveRestoreActivity.class).setup().get();
        select(screen, "door");
        screen.findViewById(R.id.btnRemove).performClick();
        clickOn(R.id.btnOK);
        assertFalse(door.exists());
        // The list adapter is emptied along with the file.
        assertEquals(0, ((ListView) screen.findViewById(R.id.lvFileList)).getAdapter().getCount());
    }

    @Test
    public void exportCopiesToDownloadsOrMailsThroughTheProvider() throws Exception {
        File door = file(dir, "door", 11, 110, 1800);
        SaveRestoreActivity screen = Robolectric.buildActivity(SaveRestoreActivity.class).setup().get();
        select(screen, "door");
        screen.findViewById(R.id.btnExport).performClick();
        // OK on the export dialog copies the file to the public Downloads folder.
        clickOn(R.id.btnOK);
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "door.json");
        // The copy must be byte-identical to the saved file.
        assertArrayEquals(Files.readAllBytes(door.toPath()), Files.readAllBytes(copy.toPath()));

        screen.findViewById(R.id.btnExport).performClick();
        // The neutral button shares the file instead; the started activity is a chooser wrapping
        // the mail intent.
        clickOn(R.id.btnNeutral);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is a content URI, not a file path.
        assertEquals("content", uri.getScheme());
        try (InputStream in = screen.getContentResolver().openInputStream(uri)) {
            // Reading through the content resolver yields the saved file's bytes unchanged.
            assertArrayEquals(Files.readAllBytes(door.toPath()), in.readAllBytes());
        }
    }
}
