package com.ellelix.operate_udl;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ellelix.Host;
import com.ellelix.application.Global;
import com.ellelix.bluetooth.BT_SelectDialog;
import com.ellelix.deviceadmin.MainActivity;
import com.ellelix.industrial.R;

import org.robolectric.Robolectric;

import standin.LevellerStandIn;

/** Connects the app to a dock-leveller stand-in as ClassicConnectTest does, with profile 13 as the working profile. */
final class Leveller {
    static MainActivity main;

    static LevellerStandIn connect() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:06:66:12:34:56");
        LevellerStandIn leveller = new LevellerStandIn();
        leveller.attachClassic(device);
        BT_SelectDialog dialog = new BT_SelectDialog(main);
        dialog.show();
        main.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        Host.waitFor("discovery", 2000, () -> true);
        shadowOf((ListView) dialog.findViewById(R.id.lvBtdevices)).performItemClick(0);
        Host.startService();
        Host.waitFor("both profiles ready", 20000, () -> Host.ready(11) && Host.ready(13));
        View info = main.findViewById(com.ellelix.deviceadmin.R.id.tvInfomsg);
        for (int i = 0; i < 3 && Global.getInstance().getCurrentProfileId() != 13; i++) info.performClick();
        return leveller;
    }

    /** Starts the screen and waits until it shows the leveller's state. */
    static OperateUdlActivity start() throws InterruptedException {
        OperateUdlActivity udl = Robolectric.buildActivity(OperateUdlActivity.class).setup().get();
        TextView seg = udl.findViewById(R.id.tv7seg);
        Host.waitFor("state shown", 5000, () -> seg.getText().length() == 3);
        return udl;
    }

    /** A finger on the left half of a button (action DOWN) or lifted from it (UP). */
    static void touch(View button, int action) {
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    /** Lets the app and the stand-in talk for a while. */
    static void pause(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        Host.waitFor("a while", millis + 1000, () -> System.currentTimeMillis() > end);
    }
}
