/*
 * Test helpers that drive the app the way a device would under Robolectric, where the main looper
 * runs only when a test idles it. waitFor pumps the looper while it polls a condition. connect
 * goes through the Bluetooth picker, starts the service that the tap asked for and waits for both
 * profiles. Events counts the responses posted on the event bus.
 */
package com.ellelix;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.ellelix.application.Global;
import com.ellelix.bluetooth.BT_SelectDialog;
import com.ellelix.deviceadmin.MainActivity;
import com.ellelix.events.EnEvent;
import com.ellelix.events.ServiceResponse;
import com.ellelix.industrial.R;
import com.ellelix.profile.AttributePropertyList;
import com.ellelix.profile.Profile;
import com.ellelix.services.BlueService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.ControllerStandIn;

/** What the host does for the app under Robolectric: runs its main thread and starts its services. */
public final class Host {
    private Host() { }

    /** Runs the main looper until the condition holds; fails after the given time. */
    public static void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // The time is checked before each idle; a condition that is already true returns after
            // one final idle, so ()->true just drains the looper once.
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The profile's attribute list is loaded and its required attributes are read. */
    public static boolean ready(int profile) {
        AttributePropertyList list = Global.getInstance().getLifeAttributeList(profile);
        // The list is null until the profile's list has been built, so this stays false until
        // then.
        return list != null && list.initState == Profile.InitState.InitializationComplete;
    }

    /**
     * Connects the app to the stand-in as a user picks a controller: after discovery the picker
     * lists it, a tap connects and the service starts. Taps on the info line then make the given
     * profile the working one.
     */
    public static void connect(MainActivity main, ControllerStandIn controller, int profile) throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:06:66:12:34:56");
        controller.attachClassic(device);
        BT_SelectDialog dialog = new BT_SelectDialog(main);
        dialog.show();
        // Robolectric has no radio, so discovery is played by sending the broadcast that the
        // adapter would send on finding the device.
        main.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        waitFor("discovery", 2000, () -> true);
        shadowOf((ListView) dialog.findViewById(R.id.lvBtdevices)).performItemClick(0);
        // Robolectric records the service that the tap starts but does not run it; this builds it
        // and starts it.
        startService();
        waitFor("both profiles ready", 20000, () -> ready(11) && ready(13));
        // Taps at most three times, stopping once the given profile is the working one; the caller
        // checks the outcome.
        for (int i = 0; i < 3 && Global.getInstance().currentWorkingProfile != profile; i++)
            main.findViewById(com.ellelix.deviceadmin.R.id.tvInfomsg).performClick();
    }

    /** Starts the Bluetooth service that the app asked for with startService. */
    public static BlueService startService() {
        // Takes the intent off the queue, so a second call needs a second start.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) throw new AssertionError("No service was started");
        // Runs onCreate, then onStartCommand with flags 0 and start id 1.
        return Robolectric.buildService(BlueService.class, intent).create().startCommand(0, 1).get();
    }

    /**
     * Counts the app's events of one type as they are sent. A test waits on these, not on
     * Global.serviceStatus: MainActivity marks that not ready when it handles a closed link or a
     * failed connect, which may happen in the same run of the main looper.
     */
    public static final class Events {
        private final EnEvent type;
        /**
         * Atomic because EventBus may post on a service thread while the test reads the count on
         * its own thread.
         */
        private final AtomicInteger count = new AtomicInteger();

        public Events(EnEvent type) {
            this.type = type;
            EventBus.getDefault().register(this);
        }

        /** EventBus calls this on the thread that sends the event. */
        public void onEvent(ServiceResponse event) {
            if (event.getType() == type) count.incrementAndGet();
        }

        public int count() {
            return count.get();
        }
    }
}
