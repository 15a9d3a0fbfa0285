/*
 * Runs the connection over UDP with Bluetooth switched off in ApplicationMain. The controller
 * listens on 55056, and the prompt that the selection dialog shows in this mode takes the address.
 * After both profiles are ready, the test renames the link, rereads one value and closes the
 * adapter. Finally it shows that a taken local port 55055 makes the next connect fail with
 * EVT_FailedConnect.
 */
package com.ellelix.bluetooth;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.EditText;

import com.ellelix.Host;
import com.ellelix.application.ApplicationMain;
import com.ellelix.application.Global;
import com.ellelix.deviceadmin.MainActivity;
import com.ellelix.events.EnEvent;
import com.ellelix.events.EnRequest;
import com.ellelix.events.ServiceRequest;
import com.ellelix.industrial.R;
import com.ellelix.profile.DeviceRecord;

import java.net.DatagramSocket;
import java.net.SocketException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ControllerStandIn;

/** Emulator debug mode: the link to the controller is UDP to the address typed into the prompt. */
@RunWith(RobolectricTestRunner.class)
public class UdpConnectTest {

    @Test
    public void connectsToTheStandInOverUdpAndParsesItsRecords() throws Exception {
        // This is set before MainActivity is built, so the selection dialog shows the address
        // prompt that the test fills in.
        ApplicationMain.runWithoutBluetooth = true;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ControllerStandIn controller = new ControllerStandIn();
        controller.listenUdp(55056);

        new BT_SelectDialog(main).show();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(R.id.edDevname)).setText("127.0.0.1");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor("prompt", 2000, () -> true);
        Host.startService();

        Host.waitFor("both profiles ready", 20000, () -> Host.ready(11) && Host.ready(13));
        Global g = Global.getInstance();
        assertEquals("1.21", g.getLifeAttributeList(11).getCustomFirmwareVersionString());
        // a name given to the link leaves the address it sends to
        g.btDevice.setName("Emulator");
        assertEquals("127.0.0.1", g.btDevice.getAddress());

        // a value that changed on the device reaches the list when it is read again
        controller.set(11, 7, 1234);
        // A REQ_GetValue with a DeviceRecord for attribute 7 of profile 11 reads that one value
        // again. The wait then sees 1234 in the list.
        ServiceRequest.send(EnRequest.REQ_GetValue, new DeviceRecord(11, 7));
        Host.waitFor("door position", 5000, () -> g.getLifeAttributeList(11).getAttributeProperty(7).getIntegerValue() == 1234);

        // closing the link ends the service, as the connect button's long press asks
        Host.Events closed = new Host.Events(EnEvent.EVT_ServiceClosed);
        ServiceRequest.send(EnRequest.REQ_CloseAdapter, null);
        Host.waitFor("link closed", 5000, () -> closed.count() > 0);

        // connecting again while another program holds the local port 55055 fails and says so; the
        // close only wakes the app's receiver thread, which frees the port as it leaves its receive
        DatagramSocket[] held = new DatagramSocket[1];
        // Binding the port until it works waits for the receiver thread to leave its receive. The
        // socket is kept in a one-element array because a lambda cannot assign to a local.
        Host.waitFor("port 55055 free", 5000, () -> {
            try {
                held[0] = new DatagramSocket(55055);
                return true;
            } catch (SocketException e) {
                return false;
            }
        });
        // The failed counter is registered before the connect starts, so the event cannot be
        // missed.
        Host.Events failed = new Host.Events(EnEvent.EVT_FailedConnect);
        // try-with-resources holds the port through the whole second connect and releases it
        // afterwards, even if the wait fails.
        try (DatagramSocket taken = held[0]) {
            new BT_SelectDialog(main).show();
            prompt = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) prompt.findViewById(R.id.edDevname)).setText("127.0.0.1");
            prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Host.waitFor("prompt", 2000, () -> true);
            Host.startService();
            Host.waitFor("connect failed", 5000, () -> failed.count() > 0);
        }
    }
}
