package com.ellelix.saverestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ellelix.Host;
import com.ellelix.application.Global;
import com.ellelix.bluetooth.BT_SelectDialog;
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
        BluetoothDevice door = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:06:66:12:34:56");
        SettingsController controller = new SettingsController();
        controller.attachClassic(door);
        BT_SelectDialog dialog = new BT_SelectDialog(main);
        dialog.show();
        main.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, door));
        Host.waitFor("discovery", 2000, () -> true);
        shadowOf((ListView) dialog.findViewById(R.id.lvBtdevices)).performItemClick(0);
        Host.startService();
        Host.waitFor("ready", 20000, () -> Host.ready(11) && Host.ready(13));
        while (Global.getInstance().currentWorkingProfile != 11)
            main.findViewById(com.ellelix.deviceadmin.R.id.tvInfomsg).performClick();
        return controller;
    }

    @Test
    public void savesEveryAttributeThenProgramIsRefused() throws Exception {
        SettingsController controller = connect(Robolectric.buildActivity(MainActivity.class).setup().get());
        SaveRestoreActivity screen = Robolectric.buildActivity(SaveRestoreActivity.class).setup().get();

        screen.findViewById(R.id.btnSave).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ID_Version_121-Feature_0004", ((EditText) ask.findViewById(R.id.tf_name)).getText().toString());
        Host.waitFor("all attributes", 20000, () -> ask.findViewById(R.id.btnOK).isEnabled());
        ((EditText) ask.findViewById(R.id.tf_name)).setText("door");
        ((EditText) ask.findViewById(R.id.tf_comment)).setText("gate 4");
        ask.findViewById(R.id.btnOK).performClick();
        Host.waitFor("list", 2000, () -> true);

        File saved = new File(screen.getExternalFilesDir(null), "iDoor/Settings/door.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        assertEquals("gate 4", json.getString("c"));
        assertEquals(11, json.getInt("p"));
        assertEquals(27, json.getJSONArray("attr").length());
        assertEquals(2000, new AttributeFileItem(saved).getValueByKey(110));
        FileJobsTest.row(screen, R.id.lvFileList, R.id.fileRestoreName, "door");

        // select it: the licence's options refuse bulk setting on profile 11, so Program stays off
        int sent = controller.received.size();
        FileJobsTest.select(screen, "door");
        View row = FileJobsTest.row(screen, R.id.lvFileList, R.id.fileRestoreName, "door");
        assertFalse(screen.findViewById(R.id.btnProgram).isEnabled());
        assertEquals(screen.getString(R.string.auth_hintSaveNotGranted), ((TextView) row.findViewById(R.id.tvComment)).getText().toString());
        assertTrue(controller.received.subList(sent, controller.received.size()).stream().noneMatch(r -> r[0] == ControllerStandIn.SET));
    }
}
