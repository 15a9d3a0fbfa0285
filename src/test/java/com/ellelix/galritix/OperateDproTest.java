/*
 * Drives OperateDproActivity against a DoorStandIn. It checks that up, stop and down reach the
 * door's register 10 and that the position field follows the door's register 7. Blinking is seen
 * as the up button swapping between bitmap objects while main-looper time moves on in 500 ms
 * steps. The test also covers the error frame, its help dialog and the screen closing itself when
 * the link ends.
 */
package com.ellelix.galritix;

import static com.ellelix.galritix.DoorLink.door;
import static com.ellelix.galritix.DoorLink.shown;
import static com.ellelix.galritix.DoorLink.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ellelix.Host;
import com.ellelix.deviceadmin.MainActivity;
import com.ellelix.industrial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import standin.DoorStandIn;

/** Up, down and stop run the stand-in's door; the screen follows its position, state and error. */
@RunWith(RobolectricTestRunner.class)
public class OperateDproTest {

    /**
     * A press is a DOWN followed at once by an UP, with no time between them.
     */
    static void press(View button) {
        touch(button, MotionEvent.ACTION_DOWN);
        touch(button, MotionEvent.ACTION_UP);
    }

    /**
     * Compares bitmap identity, so a blink step is seen only when the screen sets a different
     * Bitmap object.
     */
    static Bitmap image(ImageButton button) { return ((BitmapDrawable) button.getDrawable()).getBitmap(); }

    /**
     * 500 ms of main-looper time is one blink phase.
     */
    static void blink() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); }

    @Test
    public void operatesTheDoor() throws Exception {
        DoorStandIn stand = new DoorStandIn(false);
        MainActivity main = DoorLink.connect(stand).get();
        ActivityController<OperateDproActivity> screen = Robolectric.buildActivity(OperateDproActivity.class).setup();
        OperateDproActivity operate = screen.get();
        TextView position = operate.findViewById(R.id.tvPosition);
        TextView errno = operate.findViewById(R.id.tvErrno);
        ImageButton up = operate.findViewById(R.id.btn_up), stop = operate.findViewById(R.id.btn_stop),
                down = operate.findViewById(R.id.btn_down);
        // the first answers, door state among them, arrive before the window has its focus
        Host.waitFor("first answers", 5000, () -> door().hasValidData(8) && "100".equals(position.getText().toString()));
        // Focus is given only after the first answers have been shown, which is the order this
        // test covers.
        screen.windowFocusChanged(true);
        assertFalse("an early answer broke the event bus and closed the main screen", main.isFinishing());

        Bitmap rest = image(up);
        press(up);
        // In this test register 10 reads 4 after up and 1 after stop; the image check waits until
        // the button is lit.
        Host.waitFor("opening", 5000, () -> stand.get(11, 10) == 4 && image(up) != rest);
        Bitmap lit = image(up);
        blink();
        // The blink alternates between two objects: 500 ms later another bitmap, after another 500
        // ms the same lit object.
        assertNotSame(lit, image(up));
        blink();
        assertSame(lit, image(up));
        // the screen left while the door runs blinks no more; back on it, it blinks again
        screen.pause();
        blink();
        assertSame(lit, image(up));
        screen.resume();
        // Each poll advances 500 ms of looper time, so a restarted blink shows up within the wait.
        Host.waitFor("blinking again", 5000, () -> { blink(); return image(up) != lit; });
        Host.waitFor("door rising", 5000, () -> Integer.parseInt(position.getText().toString()) > 100);

        press(stop);
        // The shown position must match the door's own register 7 while attribute 5 reads 2.
        Host.waitFor("stopped midway", 5000, () -> stand.get(11, 10) == 1 && door().getAttributeValue(5) == 2
                && position.getText().toString().equals(String.valueOf(stand.get(11, 7))));
        Bitmap still = image(up);
        blink();
        // With the door stopped, no bitmap swap happens over a whole blink phase.
        assertSame(still, image(up));

        press(down);
        // Closed means attribute 5 is back to 1 and the position is back to the 100 shown at
        // start.
        Host.waitFor("closed", 10000, () -> door().getAttributeValue(5) == 1 && "100".equals(position.getText().toString()));
        assertEquals(View.INVISIBLE, operate.findViewById(R.id.flErrno).getVisibility());

        // someone reversed the direction of rotation: the next run fails with error 6
        stand.set(11, 175, 1);
        press(up);
        Host.waitFor("error shown", 5000, () -> operate.findViewById(R.id.flErrno).getVisibility() == View.VISIBLE);
        // The code shows as "F " followed by two digits.
        assertEquals("F 06", errno.getText().toString());
        errno.performClick();
        // Tapping the code opens its help dialog.
        assertTrue(shown(R.id.hlpText).contains("opposite to the command"));

        stand.close();
        // Closing the link makes the screen finish itself within 15000 ms.
        Host.waitFor("screen left", 15000, operate::isFinishing);
    }
}
