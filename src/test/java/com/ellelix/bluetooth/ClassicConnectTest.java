/*
 * Covers the classic Bluetooth path from discovery to the loss of the link, plus the QR scan
 * button. found builds the ACTION_FOUND broadcast that the selection dialog listens for. The first
 * test lists only the attached device, renames it, connects and checks values from profile 11. It
 * then switches the working profile with a tap and breaks the link while counting error and close
 * events. The second test checks that the scan button starts the zxing SCAN intent and that a
 * returned result appears as a toast.
 */
package com.ellelix.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.ellelix.Host;
import com.ellelix.application.Global;
import com.ellelix.deviceadmin.MainActivity;
import com.ellelix.events.EnEvent;
import com.ellelix.events.EnRequest;
import com.ellelix.events.ServiceRequest;
import com.ellelix.industrial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;

import standin.ControllerStandIn;

/** Find, name and pick a controller, connect over RFCOMM, switch profiles, lose the device. */
@RunWith(RobolectricTestRunner.class)
public class ClassicConnectTest {

    /**
     * The device goes in EXTRA_DEVICE, where an Android ACTION_FOUND broadcast carries it.
     */
    static Intent found(BluetoothDevice device) {
        return new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
    }

    @Test
    public void connectsToTheStandInOverRfcomm() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Global g = Global.getInstance();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice door = adapter.getRemoteDevice("00:06:66:12:34:56");
        ControllerStandIn controller = new ControllerStandIn();
        controller.attachClassic(door);

        BT_SelectDialog dialog = new BT_SelectDialog(main);
        dialog.show();
        // This address is found but has no controller attached. The count of 1 below shows that
        // only the door is listed.
        main.sendBroadcast(found(adapter.getRemoteDevice("11:22:33:44:55:66")));
        main.sendBroadcast(found(door));
        Host.waitFor("discovery", 2000, () -> true);
        ListView list = dialog.findViewById(R.id.lvBtdevices);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("C-K63 - 12:34:56", list.getAdapter().getItem(0).toString());

        // long press renames, and the name is kept; an empty name leaves it as it is
        for (String name : new String[]{"Gate 4", ""}) {
            // Calls the long-click listener directly with a null view. Position 0 selects the
            // door.
            list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
            AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) rename.findViewById(R.id.edDevname)).setText(name);
            rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Host.waitFor("rename", 2000, () -> true);
            // The name is stored in the BTNamesKV preferences under the device address. On the
            // second pass the empty name leaves it at Gate 4.
            assertEquals("Gate 4", main.getSharedPreferences("BTNamesKV", Context.MODE_PRIVATE).getString(door.getAddress(), ""));
            // The list shows the type prefix followed by the stored name, in place of the model
            // and address.
            assertEquals("C-Gate 4", list.getAdapter().getItem(0).toString());
        }

        shadowOf(list).performItemClick(0);
        Host.startService();
        Host.waitFor("both profiles ready", 20000, () -> Host.ready(11) && Host.ready(13));
        assertEquals("1.21", g.getLifeAttributeList(11).getCustomFirmwareVersionString());
        // Attribute 21 holds 0x1234, the value AttributeViewTest shows as 1234 in the signature
        // row.
        assertEquals(0x1234, g.getLifeAttributeList(11).getAttributeProperty(21).getIntegerValue());

        // a tap on the info line switches the working profile
        int before = g.currentWorkingProfile;
        main.findViewById(com.ellelix.deviceadmin.R.id.tvInfomsg).performClick();
        assertNotEquals(before, g.currentWorkingProfile);
        assertTrue(g.currentWorkingProfile == 11 || g.currentWorkingProfile == 13);

        // the link breaks: the receiver reports it once and the link resets; with the heartbeat
        // off only the receiver notices the loss
        Host.Events errors = new Host.Events(EnEvent.EVT_BluetoothReceiverError);
        Host.Events closed = new Host.Events(EnEvent.EVT_ServiceClosed);
        // The heartbeat is set to 0 before the break, so only the receiver's error path can end
        // the link. With it on, missed polls also reset the link, as SilentDeviceTest shows.
        ServiceRequest.send(EnRequest.REQ_SetHeartbeat, 0);
        controller.breakLink();
        Host.waitFor("link reset", 15000, () -> closed.count() > 0);
        // Unregistering freezes the error count before it is compared, so later events cannot
        // change it.
        EventBus.getDefault().unregister(errors);
        // After the reset, profile 11 has no attribute list left.
        assertEquals(null, g.getLifeAttributeList(11));
        assertEquals(1, errors.count());
    }

    @Test
    public void scanButtonStartsTheScannerAndItsResultReachesMainActivity() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BT_SelectDialog dialog = new BT_SelectDialog(main);
        dialog.show();
        dialog.findViewById(R.id.btnQRScan).performClick();
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // receiveResult delivers the scan result to MainActivity, which shows the SCAN_RESULT text
        // in a toast.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "00:06:66:12:34:56"));
        assertEquals("Scanned 00:06:66:12:34:56", ShadowToast.getTextOfLatestToast());
    }
}
