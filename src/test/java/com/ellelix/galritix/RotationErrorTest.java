/*
 * Holds the up button during the teach-in while register 175 provokes error 6, then works the
 * DproErrorRotation dialog. The test checks that the dialog stops the drive and leaves the event
 * bus when cancelled. It then checks that the error number reopens the dialog, that accepting a
 * direction writes register 175 and restarts the teach-in, and that closing the link ends the
 * screen.
 */
package com.ellelix.galritix;

import static com.ellelix.galritix.DoorLink.text;
import static com.ellelix.galritix.DoorLink.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ellelix.Host;
import com.ellelix.industrial.R;
import com.ellelix.profile.dpro.DproErrorRotation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;
import standin.DoorStandIn;

/** Error 6 during the teach-in: the rotation dialog stops the drive and reverses the sensor; a lost link ends the screen. */
@RunWith(RobolectricTestRunner.class)
public class RotationErrorTest {

    @Test
    public void wrongRotationIsFixedInItsDialog() throws Exception {
        DoorStandIn stand = new DoorStandIn(true);
        DoorLink.connect(stand);
        AdjustDproActivity adjust = AdjustDproTest.start(stand);
        View up = adjust.findViewById(R.id.btn_adjup);
        stand.set(11, 10, 0);   // forget the last command, to see the dialog's stop

        // The finger stays down until the dialog appears and is lifted only after it.
        touch(up, MotionEvent.ACTION_DOWN);
        Host.waitFor("rotation dialog", 5000, () -> ShadowDialog.getLatestDialog() instanceof DproErrorRotation);
        touch(up, MotionEvent.ACTION_UP);
        DproErrorRotation dialog = (DproErrorRotation) ShadowDialog.getLatestDialog();
        assertEquals("F 06", ((TextView) dialog.findViewById(R.id.tvErrno)).getText().toString());
        // Register 10 was cleared to 0, so a 1 here can only come from the dialog's own stop.
        Host.waitFor("drive stopped", 5000, () -> stand.get(11, 10) == 1);

        // closed with back, it no longer takes the device's events; the error's number opens it again
        dialog.cancel();
        Host.waitFor("dialog closed", 5000, () -> !dialog.isShowing());
        assertFalse(EventBus.getDefault().isRegistered(dialog));
        // Cancelling shows the popup_noChange toast.
        assertEquals(text(R.string.popup_noChange), ShadowToast.getTextOfLatestToast());
        // The same dialog object is shown again, so its state carries over.
        adjust.findViewById(R.id.tvErrno).performClick();
        assertTrue(dialog.isShowing());

        Button accept = dialog.findViewById(R.id.btnAccept);
        // Accept stays disabled until a direction checkbox is chosen.
        assertFalse(accept.isEnabled());
        ((CheckBox) dialog.findViewById(R.id.rbDir1)).performClick();
        accept.performClick();
        Host.waitFor("sensor reversed", 5000, () -> stand.get(11, 175) == 1);
        dialog.findViewById(R.id.btnCancel).performClick();
        // Register 20 reading 0x80 after Cancel marks the restarted teach-in.
        Host.waitFor("teach-in restarted", 5000, () -> !dialog.isShowing() && stand.get(11, 20) == 0x80);
        assertEquals(text(R.string.popup_ReverseApplied), ShadowToast.getTextOfLatestToast());
        // The hint is back at the first step.
        assertEquals(text(R.string.info_SetTop), AdjustDproTest.hint(adjust));

        touch(up, MotionEvent.ACTION_DOWN);
        // With the sensor reversed, up raises the door past 300 and no error frame shows.
        Host.waitFor("door rising", 5000, () -> stand.get(11, 7) > 300
                && adjust.findViewById(R.id.tvErrno).getVisibility() == View.INVISIBLE);
        touch(up, MotionEvent.ACTION_UP);

        stand.close();
        // Closing the link ends the teach-in screen within 15000 ms.
        Host.waitFor("screen left", 15000, adjust::isFinishing);
    }
}
