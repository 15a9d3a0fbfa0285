/*
 * Makes storage mounted and posts the battery state, then runs ApplicationMain's onCreate, which
 * therefore sees both from its first line.
 */
package com.ellelix.application;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * ApplicationMain on a host that has what a device has and Robolectric lacks at its start:
 * mounted external storage and a battery state (here half charged, on battery). Named in
 * robolectric.properties.
 */
public class HostApplication extends ApplicationMain {
    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The broadcast is sticky, so a later registerReceiver with a null receiver returns this
        // intent; level 50 of scale 100 reads as 50 percent.
        sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100));
        super.onCreate();
    }
}
