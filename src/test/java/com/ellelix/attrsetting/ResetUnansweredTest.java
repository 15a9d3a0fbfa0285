/*
 * Uses a ControllerStandIn, which stores attribute 20 without acknowledging it, to check the
 * prompt's failure path. After OK, the test waits until the controller holds 4 in attribute 20 and
 * confirms the prompt is still open. It then advances the main looper by 5000 ms so the prompt's
 * timeout runs, closing it and showing the failure toast.
 */
package com.ellelix.attrsetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ellelix.Host;
import com.ellelix.profile.DeviceResetDlg;
import com.ellelix.industrial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.ControllerStandIn;

/** A device that stores the reset command without acknowledging it: the prompt reports the failure after its timeout. */
@RunWith(RobolectricTestRunner.class)
public class ResetUnansweredTest {
    @Test
    public void unacknowledgedResetIsReportedAsFailed() throws Exception {
        ControllerStandIn controller = new ControllerStandIn();
        AttributeBrowseTest.connect(controller, 11);
        DeviceResetDlg reset = ResetAcknowledgedTest.resetPrompt(Robolectric.buildActivity(AttributeSetting.class).setup().get());
        reset.findViewById(R.id.btnOK).performClick();
        Host.waitFor("reset sent", 4000, () -> Integer.valueOf(4).equals(controller.get(11, 20)));
        assertEquals(true, reset.isShowing());
        // Idling the looper for 5000 ms, the five seconds the OK label counts down, runs the
        // delayed timeout without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertFalse(reset.isShowing());
        assertEquals("The device did not confirm the reset.", ShadowToast.getTextOfLatestToast());
    }
}
