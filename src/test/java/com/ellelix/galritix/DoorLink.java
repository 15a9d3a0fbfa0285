/*
 * Test helpers for the DPRO tests, which work on profile 11. connect must come first: it builds
 * the main screen and links it to the door. Then settle lets answers reach the UI, door and text
 * read app state, and touch, shown and tap act on views and on the latest alert dialog.
 */
package com.ellelix.galritix;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ellelix.Host;
import com.ellelix.application.Global;
import com.ellelix.deviceadmin.MainActivity;
import com.ellelix.profile.AttributePropertyList;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ControllerStandIn;

/** Connects the app to a door stand-in as the user does (behind the licence) and works profile 11. */
final class DoorLink {
    private DoorLink() { }

    /**
     * setup runs create, start and resume. The controller is returned so that callers can drive
     * the screen's lifecycle.
     */
    static ActivityController<MainActivity> connect(ControllerStandIn door) throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Host.connect(main, door, 11);
        return controller;
    }

    /** Lets the value events of answers already stored in the list reach the screen. */
    static void settle() throws InterruptedException {
        // The real 300 ms sleep gives work running outside the main looper time to post its
        // events; idle then runs everything queued on the main looper.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AttributePropertyList door() { return Global.getInstance().getAttributeList(11); }

    static String text(int id) { return Global.getInstance().rString(id); }

    /**
     * Sends the event straight to the view at (1,1), near its top-left corner, with both times set
     * to 0.
     */
    static void touch(View view, int action) { view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0)); }

    /** The text of a view in the dialog shown last. */
    static String shown(int id) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog has been shown or the latest one is closed. A view that is
        // not a TextView throws ClassCastException.
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(id)).getText().toString() : null;
    }

    /**
     * Needs a shown dialog; with none, getLatestAlertDialog gives null and this throws.
     */
    static void tap(int id) { ShadowAlertDialog.getLatestAlertDialog().findViewById(id).performClick(); }
}
