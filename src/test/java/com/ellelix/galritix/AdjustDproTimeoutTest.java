/*
 * Runs the teach-in twice, each time recording the top and bottom limits, skipping the middle and
 * saving with a long press on the stop button. On the first pass the DoorStandIn is silent only
 * while the save is sent, so the save gets no answer. After 2500 ms of main-looper time the screen
 * must show status_adjustErrorTo1. The second pass must then end on info_SetFinal.
 */
package com.ellelix.galritix;

import static com.ellelix.galritix.AdjustDproTest.hint;
import static com.ellelix.galritix.DoorLink.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ellelix.Host;
import com.ellelix.industrial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import standin.DoorStandIn;

/** Teach-in: a save whose acknowledge times out starts the teach-in again, and the next save completes. */
@RunWith(RobolectricTestRunner.class)
public class AdjustDproTimeoutTest {

    /** Long-presses a limit icon until the screen has recorded the door's position and shows the next step. */
    static void record(AdjustDproActivity adjust, int icon, int next) throws InterruptedException {
        // Long-presses up to three times and stops as soon as the hint shows the next step. If the
        // first press moves the hint on, the loop runs once.
        for (int i = 0; i < 3 && !text(next).equals(hint(adjust)); i++) {
            adjust.findViewById(icon).performLongClick();
            DoorLink.settle();
        }
        // After three unsuccessful tries, this assertion reports the hint that was actually shown.
        assertEquals(text(next), hint(adjust));
    }

    @Test
    public void aSaveAfterAnAcknowledgeTimeoutCompletes() throws Exception {
        DoorStandIn stand = new DoorStandIn(false);
        DoorLink.connect(stand);
        AdjustDproActivity adjust = AdjustDproTest.start(stand);
        for (int pass = 0; pass < 2; pass++) {
            // top and bottom where the door stands, no middle position
            record(adjust, R.id.imgLimitTop, R.string.info_SetBottom);
            record(adjust, R.id.imgLimitLow, R.string.info_SetMiddle);
            // A short click on the middle icon opens a dialog, and DoorLink.tap presses OK in the
            // latest dialog.
            adjust.findViewById(R.id.imgLimitMid).performClick();
            DoorLink.tap(R.id.btnOK);
            // the first save goes unanswered: its acknowledge times out and the teach-in starts again
            stand.setSilent(pass == 0);
            // This long press is the save; settle lets the answers already stored reach the
            // screen.
            adjust.findViewById(R.id.btn_adjstop).performLongClick();
            DoorLink.settle();
            // Silence is lifted at once, so only the save's acknowledge goes unanswered and the
            // restarted teach-in gets answers.
            stand.setSilent(false);
            if (pass == 0) {
                // Advancing the main looper's clock by 2500 ms runs the delayed timeout without
                // real waiting.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
                assertEquals(text(R.string.status_adjustErrorTo1), hint(adjust));
                // Lets the restarted teach-in's first answers arrive before pass 1 records again.
                DoorLink.settle();
            }
        }
        Host.waitFor("limits saved", 10000, () -> text(R.string.info_SetFinal).equals(hint(adjust)));
    }
}
