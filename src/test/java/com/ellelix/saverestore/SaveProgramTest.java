/*
 * Saves the connected controller's settings and checks the resulting file. Pressing Save opens a
 * dialog with a default name, and its OK button is enabled only after all attributes have been
 * read. The file is checked for its comment, profile, attribute count and one value. Selecting the
 * file must leave Program disabled, show the auth_hintSaveNotGranted hint on the row, and send no
 * SET.
 */
package com.ellelix.saverestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ellelix.Host;
import com.ellelix.deviceadmin.MainActivity;
import com.ellelix.industrial.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import standin.ControllerStandIn;
import standin.SettingsController;

/** Save the connected door's settings; programming them back is refused by the licence in force. */
@RunWith(RobolectricTestRunner.class)
public class SaveProgramTest {

    /** Connects the started app to a stand-in the way a user picks a controller, with profile 11 working. */
    static SettingsController connect(MainActivity main) throws Exception {
        SettingsController controller = new SettingsController();
        // Host.connect attaches the controller to the running app and works with profile 11.
        Host.connect(main, controller, 11);
        return controller;
    }

    @Test
    public void savesEveryAttributeThenProgramIsRefused() throws Exception {
        SettingsController controller = connect(Robolectric.buildActivity(MainActivity.class).setup().get());
        SaveRestoreActivity screen = Robolectric.buildActivity(SaveRestoreActivity.class).setup().get();

        screen.findViewById(R.id.btnSave).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The default file name is built from the connected device's version and feature values.
        assertEquals("ID_Version_121-Feature_0004", ((EditText) ask.findViewById(R.id.tf_name)).getText().toString());
        // Waits up to 20 seconds, the time for every attribute to be read, before the name is
        // changed.
        Host.waitFor("all attributes", 20000, () -> ask.findViewById(R.id.btnOK).isEnabled());
        ((EditText) ask.findViewById(R.id.tf_name)).setText("door");
        ((EditText) ask.findViewById(R.id.tf_comment)).setText("gate 4");
        ask.findViewById(R.id.btnOK).performClick();
        Host.waitFor("list", 2000, () -> true);

        // The file is saved under the name typed in, as name.json in the settings folder.
        File saved = new File(screen.getExternalFilesDir(null), "iDoor/Settings/door.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        assertEquals("gate 4", json.getString("c"));
        assertEquals(11, json.getInt("p"));
        assertEquals(27, json.getJSONArray("attr").length());
        // 2000 is the value the controller reported for attribute 110.
        assertEquals(2000, new AttributeFileItem(saved).getValueByKey(110));
        FileJobsTest.row(screen, R.id.lvFileList, R.id.fileRestoreName, "door");

        // select it: the licence's options refuse bulk setting on profile 11, so Program stays off
        int sent = controller.received.size();
        FileJobsTest.select(screen, "door");
        View row = FileJobsTest.row(screen, R.id.lvFileList, R.id.fileRestoreName, "door");
        assertFalse(screen.findViewById(R.id.btnProgram).isEnabled());
        assertEquals(screen.getString(R.string.auth_hintSaveNotGranted), ((TextView) row.findViewById(R.id.tvComment)).getText().toString());
        // Each received record starts with its message kind; no SET may follow the selection.
        assertTrue(controller.received.stream().skip(sent).noneMatch(r -> r[0] == ControllerStandIn.SET));
    }
}
