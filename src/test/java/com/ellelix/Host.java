package com.ellelix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ellelix.application.Global;
import com.ellelix.profile.AttributePropertyList;
import com.ellelix.profile.Profile;
import com.ellelix.services.BlueService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** What the host does for the app under Robolectric: runs its main thread and starts its services. */
public final class Host {
    private Host() { }

    /** Runs the main looper until the condition holds; fails after the given time. */
    public static void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The profile's attribute list is loaded and its required attributes are read. */
    public static boolean ready(int profile) {
        AttributePropertyList list = Global.getInstance().getLifeAttributeList(profile);
        return list != null && list.initState == Profile.InitState.InitializationComplete;
    }

    /** Starts the Bluetooth service that the app asked for with startService. */
    public static BlueService startService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) throw new AssertionError("No service was started");
        return Robolectric.buildService(BlueService.class, intent).create().startCommand(0, 1).get();
    }
}
