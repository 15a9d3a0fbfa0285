/*
 * Checks the heartbeat path. setSilent, called before attachClassic, makes the controller accept
 * the link but never answer. After the usual discovery and item click, the test waits for the
 * service to report connected. It then waits up to 15 s for a close event and expects the standard
 * profile to be gone.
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
import com.ellelix.events.EnEvent;
import com.ellelix.industrial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ControllerStandIn;

/** A device that takes the link but never answers: the heartbeat times out and the link resets. */
@RunWith(RobolectricTestRunner.class)
public class SilentDeviceTest {

    @Test
    public void unansweredPollsResetTheLink() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BluetoothDevice door = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:06:66:00:00:01");
        ControllerStandIn controller = new ControllerStandIn();
        controller.setSilent(true);
        controller.attachClassic(door);

        BT_SelectDialog dialog = new BT_SelectDialog(main);
        dialog.show();
        main.sendBroadcast(ClassicConnectTest.found(door));
        Host.waitFor("discovery", 2000, () -> true);
        shadowOf((ListView) dialog.findViewById(R.id.lvBtdevices)).performItemClick(0);
        Host.startService();

        Global g = Global.getInstance();
        // The close counter is registered before the connect wait, so a close that follows quickly
        // is still counted.
        Host.Events closed = new Host.Events(EnEvent.EVT_ServiceClosed);
        // Connected comes first: the link is taken even though nothing answers afterwards.
        Host.waitFor("connected", 5000, () -> g.serviceStatus == EnEvent.EVT_IsConnected);
        Host.waitFor("link reset", 15000, () -> closed.count() > 0);
        // No answer ever arrives, so no standard profile exists after the reset.
        assertEquals(null, g.getStandartProfile());
    }
}
