/*
 * Keeps the activity's screen on while the device is charging or its battery is above 70 percent,
 * and clears that flag otherwise. The activity constructor registers the receiver for battery
 * changes; each broadcast updates the charging state and reapplies the window flag. When built
 * with no activity, through the empty constructor, it changes nothing and reports the level as
 * 1.0.
 */
package com.ellelix.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.view.WindowManager;

public class PowerConnectionReceiver extends BroadcastReceiver {

    private Activity activity;

    public PowerConnectionReceiver() {

    }

    public PowerConnectionReceiver(Activity activity) {
        super();
        this.activity = activity;
        // The battery state is sticky: registering delivers the current state, then each change.
        activity.registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    private boolean isCharging = false;
    private boolean acCharge = false;

    @Override
    public void onReceive(Context context, Intent intent) {

        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging, so it keeps the screen on too.
        isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL;
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        this.acCharge = plugged == BatteryManager.BATTERY_PLUGGED_AC;
        enableConditionalScreenOn();
    }

    public void enableConditionalScreenOn() {

        if (this.activity == null) {
            return;
        }
        boolean keepOn = isCharging;
        if (!keepOn) {
            float potential = checkBatteryPotential();
            // The threshold is strictly greater than 0.70: a level of 70 out of 100 lets the
            // screen turn off.
            keepOn = potential > .70;

        }

        if (!keepOn) {
            this.activity.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            NiLog.i("POWER", "Battery level at %f - Screen Off",
                checkBatteryPotential());
        } else {
            this.activity.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            NiLog.i("POWER", "Battery level at %f - Screen ON",
                checkBatteryPotential());
        }
    }

    /**
     * Reads the last sticky battery broadcast by registering a null receiver, then returns level
     * divided by scale, e.g. 45 / 100 = 0.45.
     */
    public float checkBatteryPotential() {
        if (this.activity == null) {
            return 1.0f;
        }
        IntentFilter ifilter = new IntentFilter(
            Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = activity.registerReceiver(null, ifilter);
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL,
            -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE,
            -1);
        return level / (float) scale;
    }

}
