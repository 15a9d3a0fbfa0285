/*
 * Drives the limits adjust dialog, opened by a long press on the upper limit row. It checks that
 * motion commands, the repeating plus and minus steps, and OK all reach the controller. touch
 * sends a single MotionEvent and then runs the main looper until it is idle, so work posted by the
 * touch finishes before the next check. The test waits on the controller's attribute 10 for each
 * motion command. For the saved limit it waits on attribute 110 and on the list row.
 */
package com.ellelix.attrsetting;

import static com.ellelix.attrsetting.AttributeBrowseTest.rows;
import static com.ellelix.attrsetting.AttributeBrowseTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ellelix.Host;
import com.ellelix.industrial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.ControllerStandIn;

/** A long press on a door limit opens the adjust dialog: the arrows drive the door, +/- step the limit (repeating while held), OK saves it. */
@RunWith(RobolectricTestRunner.class)
public class LimitsAdjustTest {

    /**
     * Down time and event time are 0, and the point (1,1) lies inside any laid-out view. Callers
     * pair ACTION_DOWN with ACTION_UP to release a held button.
     */
    static void touch(View v, int action) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void adjustsTheUpperLimitWithTheDoorMoving() throws Exception {
        ControllerStandIn controller = new ControllerStandIn();
        AttributeBrowseTest.connect(controller, 11);
        AttributeSetting screen = Robolectric.buildActivity(AttributeSetting.class).setup().get();
        ListView list = screen.findViewById(R.id.lvAttributeList);
        tap(list, "Limits and positions");
        Host.waitFor("values", 5000, () -> rows(list).contains("P110|Upper limit|2000|mm|"));
        // as a scrolled list shows it: the upper limit's row made from a reused row of the safety distance
        int upper = 0, safety = 0;
        // Child indices are offsets from the first visible position, so adding
        // getFirstVisiblePosition gives adapter positions. A row that is not visible leaves its
        // index at 0.
        for (int i = 0; i < list.getChildCount(); i++) {
            String row = AttributeBrowseTest.texts(list.getChildAt(i));
            if (row.contains("Upper limit")) upper = list.getFirstVisiblePosition() + i;
            if (row.contains("Safety distance")) safety = list.getFirstVisiblePosition() + i;
        }
        ListAdapter adapter = list.getAdapter();
        // The long press below must act on the upper limit, not on the safety distance the view
        // was first made for. The header assertion catches a listener left bound to the old row.
        View row = adapter.getView(upper, adapter.getView(safety, null, list), list);
        new FrameLayout(screen).addView(row);   // a parent, as the list gives it when it places the row
        assertTrue(row.performLongClick());
        Host.waitFor("dialog", 2000, () -> true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView newPosition = dialog.findViewById(R.id.tvNewPosition);
        assertEquals("P110 - Upper limit", ((TextView) dialog.findViewById(R.id.tv_Header)).getText().toString());

        // Pairs of a button id and the value expected in attribute 10 once that button is pressed:
        // up gives 4, stop gives 1, down gives 2.
        int[] commands = {R.id.btn_up, 4, R.id.btn_stop, 1, R.id.btn_down, 2};
        for (int i = 0; i < commands.length; i += 2) {
            touch(dialog.findViewById(commands[i]), MotionEvent.ACTION_DOWN);
            int command = commands[i + 1];
            // command is copied into an effectively final local so that the lambda can read it.
            Host.waitFor("command " + command, 5000, () -> Integer.valueOf(command).equals(controller.get(11, 10)));
            touch(dialog.findViewById(commands[i]), MotionEvent.ACTION_UP);
        }

        View plus = dialog.findViewById(R.id.btnIncr);
        touch(plus, MotionEvent.ACTION_DOWN);
        // Holding plus for 650 ms lets the repeat fire after the first step. The single minus tap
        // below shows that one step is 1, so 2000 plus four steps gives 2004.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(650));
        touch(plus, MotionEvent.ACTION_UP);
        // Idling after the release shows that no repeat keeps running once the button is up. A
        // running repeat would push the value past 2004.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("2004", newPosition.getText().toString());
        touch(dialog.findViewById(R.id.btnDecr), MotionEvent.ACTION_DOWN);
        touch(dialog.findViewById(R.id.btnDecr), MotionEvent.ACTION_UP);
        assertEquals("2003", newPosition.getText().toString());

        View ok = dialog.findViewById(R.id.btnOK);
        assertTrue(ok.isEnabled());
        ok.performClick();
        // Saving writes 2003 to attribute 110, and the list row shows the new value. The dialog's
        // current position then follows the saved value too.
        Host.waitFor("saved", 5000, () -> rows(list).contains("P110|Upper limit|2003|mm|"));
        assertEquals(Integer.valueOf(2003), controller.get(11, 110));
        assertEquals("2003", ((TextView) dialog.findViewById(R.id.tvCurrentPosition)).getText().toString());
    }
}
