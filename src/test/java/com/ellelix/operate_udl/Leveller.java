/*
 * Test helpers for the leveller screen. connect must run first: it builds the main screen, links
 * it to a new LevellerStandIn on profile 13, and keeps the activity in the static main. start
 * opens OperateUdlActivity and waits for the state field. touch sends single finger events, and
 * pause waits on the wall clock while both sides exchange messages.
 */
package com.ellelix.operate_udl;


import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ellelix.Host;
import com.ellelix.deviceadmin.MainActivity;
import com.ellelix.industrial.R;

import org.robolectric.Robolectric;

import standin.LevellerStandIn;

/** Connects the app to a dock-leveller stand-in as ClassicConnectTest does, with profile 13 as the working profile. */
final class Leveller {
    /**
     * Set by each connect call and shared by the whole class.
     */
    static MainActivity main;

    static LevellerStandIn connect() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LevellerStandIn leveller = new LevellerStandIn();
        Host.connect(main, leveller, 13);
        return leveller;
    }

    /** Starts the screen and waits until it shows the leveller's state. */
    static OperateUdlActivity start() throws InterruptedException {
        OperateUdlActivity udl = Robolectric.buildActivity(OperateUdlActivity.class).setup().get();
        TextView seg = udl.findViewById(R.id.tv7seg);
        // The field holds three characters once a state has arrived, as in "004".
        Host.waitFor("state shown", 5000, () -> seg.getText().length() == 3);
        return udl;
    }

    /** A finger on the left half of a button (action DOWN) or lifted from it (UP). */
    static void touch(View button, int action) {
        long now = SystemClock.uptimeMillis();
        // Both times are set to now; (10,10) lies near the button's top-left corner.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    /** Lets the app and the stand-in talk for a while. */
    static void pause(long millis) throws InterruptedException {
        // Uses wall-clock time because the exchange with the leveller runs in real time.
        long end = System.currentTimeMillis() + millis;
        // The extra 1000 ms keeps the wait's own limit from passing before end does.
        Host.waitFor("a while", millis + 1000, () -> System.currentTimeMillis() > end);
    }
}
