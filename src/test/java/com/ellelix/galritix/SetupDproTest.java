/*
 * Works SetupDproActivity against a DoorStandIn whose register 18 starts at 1. It shows the reset
 * help, has Adjust refused with a toast, then clears register 18 and waits until the app's
 * attribute follows. Adjust then confirms and starts AdjustDproActivity. On a second screen, set 1
 * is reset by a long press, which is acknowledged through register 20, and a click confirms it. A
 * third screen checks event-bus registration across its lifecycle.
 */
package com.ellelix.galritix;

import static com.ellelix.galritix.DoorLink.door;
import static com.ellelix.galritix.DoorLink.shown;
import static com.ellelix.galritix.DoorLink.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.ellelix.Host;
import com.ellelix.application.Global;
import com.ellelix.industrial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;
import standin.DoorStandIn;

/** Help, the adjustment refused and then granted by the DIP switches, a reset of set 1 acknowledged and confirmed. */
@RunWith(RobolectricTestRunner.class)
public class SetupDproTest {

    @Test
    public void resetsTheDoorAndLeadsToTheAdjustment() throws Exception {
        DoorStandIn stand = new DoorStandIn(false);
        // Set before connecting, so the app's first reading already has register 18 at 1.
        stand.set(11, 18, 1);
        DoorLink.connect(stand);
        SetupDproActivity setup = Robolectric.buildActivity(SetupDproActivity.class).setup().get();

        setup.findViewById(R.id.btnHelpReset).performClick();
        assertEquals(Global.fromHtml(text(R.string.info_ResetDPRO)).toString(), shown(R.id.hlpText));

        setup.findViewById(R.id.btnAdjust).performClick();
        assertEquals(text(R.string.toast_ResetDipSwitches), ShadowToast.getTextOfLatestToast());
        // The refusal starts no activity.
        assertNull(shadowOf(setup).getNextStartedActivity());
        stand.set(11, 18, 0);
        // Adjust is clicked again only after the app's copy of attribute 18 has followed; clicking
        // earlier would still see 1.
        Host.waitFor("DIP switches off", 5000, () -> door().getAttributeValue(18) == 0);
        setup.findViewById(R.id.btnAdjust).performClick();
        DoorLink.tap(R.id.btnOK);
        // Pressing OK in the confirmation dialog starts the adjustment screen.
        assertEquals(AdjustDproActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());

        // back on the main screen, Adjust opens the setup screen anew
        SetupDproActivity again = Robolectric.buildActivity(SetupDproActivity.class).setup().get();
        Button reset = again.findViewById(R.id.btnReset);
        again.findViewById(R.id.rbSet1).performClick();
        // Choosing set 1 relabels the reset button with btn_DoReset filled with btn_ResetText1.
        assertEquals(Global.getInstance().rStringf(R.string.btn_DoReset, text(R.string.btn_ResetText1)), reset.getText().toString());
        // The long press arms the reset; true means the click was handled.
        assertTrue(reset.performLongClick());
        Host.waitFor("reset acknowledged", 5000, () -> text(R.string.btn_CommitReset).equals(reset.getText().toString()));
        // When the acknowledge arrives, register 20 holds 0x148, the command the long press sent.
        assertEquals(0x148, (int) stand.get(11, 20));
        // Cancel shows while the reset waits for its confirmation.
        assertEquals(View.VISIBLE, again.findViewById(R.id.btnCancel).getVisibility());
        // The short click confirms; completion clears register 20 to 0 and opens the
        // info_ResetComplete dialog.
        reset.performClick();
        Host.waitFor("reset complete", 5000, () -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.info_ResetComplete), shadowOf(done).getMessage().toString());
        assertEquals(0, (int) stand.get(11, 20));

        // a long press registers the screen for the device's events; left with back, it is no longer
        ActivityController<SetupDproActivity> left = Robolectric.buildActivity(SetupDproActivity.class).setup();
        assertTrue(left.get().findViewById(R.id.btnReset).performLongClick());
        assertTrue(EventBus.getDefault().isRegistered(left.get()));
        left.get().onBackPressed();
        left.pause().stop().destroy();
        // Checked after the whole lifecycle, from back through destroy.
        assertFalse(EventBus.getDefault().isRegistered(left.get()));

        stand.close();
        // Closing the link ends the screen opened second.
        Host.waitFor("screen left", 15000, again::isFinishing);
    }
}
