/*
 * Checks three behaviours of the started main screen. A header tap opens AboutDialog with the
 * version, the build date and the licence rights. Branding events posted through ServiceResponse
 * open a Branding alert with the matching message. Battery broadcasts turn FLAG_KEEP_SCREEN_ON on
 * or off. Each helper idles the main looper after its action, because the dialogs and the window
 * flag change in posted work.
 */
package com.ellelix.deviceadmin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.TextView;

import com.ellelix.application.ApplicationMain;
import com.ellelix.events.EnEvent;
import com.ellelix.events.ServiceResponse;
import com.ellelix.help.AboutDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import restapi.AuthenticateDialog;

/** About (tap on the header), Branding (device events) and keep-screen-on on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenInfoTest {

    /**
     * JUnit creates a new instance for each test, so each test gets its own started activity.
     */
    private final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

    @After
    public void restore() {
        // Authenticate keeps its dialog beyond a test: cancel it as a user would, so the next start shows one
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AuthenticateDialog && d.isShowing()) d.findViewById(R.id.btnCancel).performClick();
    }

    @Test
    public void headerTapShowsVersionBuildDateAndLicenceRights() {
        main.findViewById(R.id.tfHeader).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AboutDialog about = (AboutDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        // texts joins all text views depth first, one per line, which is why the three rights
        // appear separated by newlines.
        String text = texts(about.getWindow().getDecorView());
        assertTrue(text, text.contains("L3.5.4-3209"));
        assertTrue(text, text.contains(ApplicationMain.buildDate.toString()));
        assertTrue(text, text.contains("Door: not granted\nLeveler: not granted\nPEEP: not granted"));
    }

    @Test
    public void brandingEventsShowTheBrandingDialog() {
        // The second event's dialog becomes the latest shown, so each assertion reads the dialog
        // its own event opened.
        ServiceResponse.send(EnEvent.EVT_BrandingRequired, null);
        assertBranding(R.string.info_BrandingRequired);
        ServiceResponse.send(EnEvent.EVT_BrandMismatch, null);
        assertBranding(R.string.info_BrandMismatch);
    }

    @Test
    public void screenStaysOnWhileChargingOrAbove70Percent() {
        // Before any battery broadcast the flag is off. Then 50% while charging sets it, 80% while
        // discharging keeps it, and 60% while discharging clears it. Charging therefore overrides
        // the level, and the level threshold lies between 60 and 80.
        assertFalse(keptOn());
        battery(50, BatteryManager.BATTERY_STATUS_CHARGING);
        assertTrue(keptOn());
        battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertTrue(keptOn());
        battery(60, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertFalse(keptOn());
    }

    private void assertBranding(int message) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof Branding && dialog.isShowing());
        assertEquals(main.getString(message), shadowOf(dialog).getMessage().toString());
    }

    private void battery(int level, int status) {
        // The broadcast is sticky, so a receiver registered later still gets it. With a scale of
        // 100, the level reads as a percentage.
        main.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean keptOn() {
        return (main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private static String texts(android.view.View v) {
        // A TextView ends the recursion. Any other view adds text only if it is a ViewGroup with
        // children.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) sb.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
