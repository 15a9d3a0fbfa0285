/*
 * Holds each leveller button in turn and reads register 13:27. The low byte must carry the
 * button's command and the value shifted right by 8 must reach at least 3, which shows the counter
 * rising over repeated writes. Release must set the register to 0, and it must stay 0 for 300 ms
 * more.
 */
package com.ellelix.operate_udl;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;

import com.ellelix.Host;
import com.ellelix.industrial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.LevellerStandIn;

/** Hold-to-run: a held button writes its command to 13:27 with a rising keep-alive counter; release writes 0 and ends it. */
@RunWith(RobolectricTestRunner.class)
public class OperateUdlButtonsTest {

    @Test
    public void heldButtonsKeepTheirCommandAliveUntilReleased() throws Exception {
        LevellerStandIn leveller = Leveller.connect();
        OperateUdlActivity udl = Leveller.start();
        // Each pair is a button id and the command expected in the low byte of 13:27.
        int[][] buttons = {{R.id.udlBtnUp, 6}, {R.id.udlBtnRigth, 5}, {R.id.udlBtnLeft, 4},
                {R.id.udlBtnReturn, 2}, {R.id.udlBtnStartStop, 3}};
        for (int[] b : buttons) {
            View button = udl.findViewById(b[0]);
            assertEquals(View.VISIBLE, button.getVisibility());
            Leveller.touch(button, MotionEvent.ACTION_DOWN);
            // For 0x0306 the counter is 3 and the command is 6. The null check covers the time
            // before the first write.
            Host.waitFor("keep-alive of " + b[1], 5000, () -> leveller.get(13, 27) != null && leveller.get(13, 27) >> 8 >= 3);
            assertEquals(b[1], leveller.get(13, 27) & 0xFF);
            Leveller.touch(button, MotionEvent.ACTION_UP);
            Host.waitFor("release of " + b[1], 5000, () -> leveller.get(13, 27) == 0);
            Leveller.pause(300);
            // Still 0 after 300 ms, so no late keep-alive writes the command back.
            assertEquals(0, (int) leveller.get(13, 27));
        }
    }
}
