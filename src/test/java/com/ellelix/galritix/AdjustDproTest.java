/*
 * Runs the whole teach-in on AdjustDproActivity against a DoorStandIn reached through
 * DoorLink.connect. start opens the screen with window focus and waits until it has read
 * attributes 7 and 175 and the door holds 1 in 10, 0x80 in 20 and 24 in 107. stopped waits until
 * attribute 5 is below 4 and the screen's position equals the door's. The test then changes
 * direction, drives up to record the top, and drives down with the volume key to record the
 * bottom. It chooses Auto for the middle, saves with a long press on stop, and accepts the offer
 * to operate.
 */
package com.ellelix.galritix;

import static com.ellelix.galritix.DoorLink.door;
import static com.ellelix.galritix.DoorLink.shown;
import static com.ellelix.galritix.DoorLink.text;
import static com.ellelix.galritix.DoorLink.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ellelix.Host;
import com.ellelix.application.Global;
import com.ellelix.deviceadmin.MainActivity;
import com.ellelix.industrial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import standin.DoorStandIn;

/** Teach-in: rotation set with the middle icon, top and bottom moved to and recorded, Auto middle, save, then Operate. */
@RunWith(RobolectricTestRunner.class)
public class AdjustDproTest {

    /** The screen opens, reads position and direction, stops the door and turns the dead-man mode on. */
    static AdjustDproActivity start(DoorStandIn stand) throws InterruptedException {
        AdjustDproActivity adjust = Robolectric.buildActivity(AdjustDproActivity.class).setup().windowFocusChanged(true).get();
        // The 10 ms idle runs the work the screen posts on opening before the wait starts polling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Host.waitFor("teach-in begun", 5000, () -> door().hasValidData(7) && door().hasValidData(175)
                && Integer.valueOf(1).equals(stand.get(11, 10)) && Integer.valueOf(0x80).equals(stand.get(11, 20))
                && Integer.valueOf(24).equals(stand.get(11, 107)));
        DoorLink.settle();
        return adjust;
    }

    static String hint(AdjustDproActivity adjust) { return ((TextView) adjust.findViewById(R.id.tvHint)).getText().toString(); }

    /**
     * Opens the help for the current step and compares the text shown with the given string.
     */
    static void help(AdjustDproActivity adjust, int step) {
        adjust.findViewById(R.id.btnHelp).performClick();
        assertEquals(text(step), shown(R.id.hlpText));
    }

    /** Waits until the stand-in's door has stopped and the screen knows where. */
    static int stopped(DoorStandIn stand) throws InterruptedException {
        // Both conditions are needed: the door must have stopped and the screen must know the
        // final position, or the recorded limit could lag behind it.
        Host.waitFor("door stopped", 8000, () -> stand.get(11, 5) < 4 && door().getAttributeValue(7) == stand.get(11, 7));
        DoorLink.settle();
        return stand.get(11, 7);
    }

    @Test
    public void teachesTheLimits() throws Exception {
        DoorStandIn stand = new DoorStandIn(true);
        ActivityController<MainActivity> main = DoorLink.connect(stand);
        AdjustDproActivity adjust = start(stand);
        assertEquals(text(R.string.info_SetTop), hint(adjust));
        help(adjust, R.string.info_HelpAdjustTop);

        // the drive runs the wrong way round: the middle icon changes the direction. Answers before
        // the first focus are dropped, so a first long press may only read the position.
        View mid = adjust.findViewById(R.id.imgLimitMid);
        mid.performLongClick();
        DoorLink.settle();
        mid.performLongClick();
        // Cancel closes the prompt that the second long press opened. The wait then sees attribute
        // 175 at 1.
        DoorLink.tap(R.id.btnCancel);
        Host.waitFor("direction changed", 5000, () -> stand.get(11, 175) == 1);

        View up = adjust.findViewById(R.id.btn_adjup);
        touch(up, MotionEvent.ACTION_DOWN);
        // The button is held until the position passes 1000. stopped then returns where the door
        // came to rest, which becomes the expected top.
        Host.waitFor("door rising", 10000, () -> stand.get(11, 7) > 1000);
        touch(up, MotionEvent.ACTION_UP);
        int top = stopped(stand);
        adjust.findViewById(R.id.imgLimitTop).performLongClick();
        assertEquals(text(R.string.info_SetBottom), hint(adjust));
        help(adjust, R.string.info_HelpAdjustBot);

        // The volume-down key drives the door down like a held button, until it reaches
        // DoorStandIn.BOTTOM.
        adjust.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        Host.waitFor("door at the bottom", 15000, () -> stand.get(11, 7) == DoorStandIn.BOTTOM);
        adjust.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        int bottom = stopped(stand);
        adjust.findViewById(R.id.imgLimitLow).performLongClick();
        assertEquals(text(R.string.info_SetMiddle), hint(adjust));

        mid.performClick();
        DoorLink.tap(R.id.btnOK);   // Auto: no middle position
        assertEquals(text(R.string.info_SetSave), hint(adjust));
        // up and down are shown disabled now: a touch moves nothing
        touch(up, MotionEvent.ACTION_DOWN);
        DoorLink.settle();
        // The touch leaves attribute 20 at 0x88, so no motion reached the door.
        assertEquals(0x88, (int) stand.get(11, 20));
        touch(up, MotionEvent.ACTION_UP);
        // The long press on stop saves. The wait allows 10 s for the writes and the final hint.
        adjust.findViewById(R.id.btn_adjstop).performLongClick();
        Host.waitFor("limits saved", 10000, () -> text(R.string.info_SetFinal).equals(hint(adjust)));
        // The saved limits equal where the door stopped: attribute 110 holds the top and 111 the
        // bottom.
        assertEquals(top, (int) stand.get(11, 110));
        assertEquals(bottom, (int) stand.get(11, 111));

        // the offer to operate the door: the main screen opens Operate when it is back
        assertTrue(shown(R.id.tvAlertMessage).startsWith("The limits are saved"));
        DoorLink.tap(R.id.btnOK);
        assertTrue(adjust.isFinishing());
        // Pausing and resuming the main screen lets it act on the accepted offer. It then starts
        // OperateDproActivity and sets autoSelectMessage to info_AdjustRun.
        main.pause().resume();
        assertEquals(OperateDproActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(R.string.info_AdjustRun, Global.getInstance().autoSelectMessage);
    }
}
