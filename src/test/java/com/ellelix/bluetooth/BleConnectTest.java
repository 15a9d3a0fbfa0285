/*
 * Connects to a controller over BLE through the device selection dialog and checks that profiles
 * 11 and 13 both load their firmware versions. The device is marked LE through its shadow before
 * the controller attaches to it. A found broadcast then puts it into the list, and a click on the
 * first item followed by Host.startService starts the connection.
 */
package com.ellelix.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.widget.ListView;

import com.ellelix.Host;
import com.ellelix.application.Global;
import com.ellelix.deviceadmin.MainActivity;
import com.ellelix.industrial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ControllerStandIn;

/** Pick a BLE controller and connect to it through its GATT service. */
@RunWith(RobolectricTestRunner.class)
public class BleConnectTest {

    @Test
    public void connectsToTheStandInOverBle() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BluetoothDevice door = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("06:CA:00:00:00:2A");
        // With the LE type the dialog lists the device with an L- prefix, where
        // ClassicConnectTest's device shows C-.
        shadowOf(door).setType(BluetoothDevice.DEVICE_TYPE_LE);
        ControllerStandIn controller = new ControllerStandIn();
        controller.attachBle(door);

        BT_SelectDialog dialog = new BT_SelectDialog(main);
        dialog.show();
        main.sendBroadcast(ClassicConnectTest.found(door));
        Host.waitFor("discovery", 2000, () -> true);
        ListView list = dialog.findViewById(R.id.lvBtdevices);
        // The entry joins the type prefix, the model and the last four bytes of the address.
        assertEquals("L-K63B - 00:00:00:2A", list.getAdapter().getItem(0).toString());
        shadowOf(list).performItemClick(0);
        Host.startService();

        // The wait allows up to 20 s because both profiles must finish reading before their
        // version strings exist.
        Host.waitFor("both profiles ready", 20000, () -> Host.ready(11) && Host.ready(13));
        Global g = Global.getInstance();
        assertEquals("1.21", g.getLifeAttributeList(11).getCustomFirmwareVersionString());
        assertEquals("1V2", g.getLifeAttributeList(13).getCustomFirmwareVersionString());
    }
}
