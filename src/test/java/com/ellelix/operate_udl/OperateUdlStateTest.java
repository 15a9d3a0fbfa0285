/*
 * Follows the leveller through three states: home 004, lifting 006 while Up is held, and ready 005
 * after release. Each state must show its info text, and a tap on the field must open the matching
 * help. A fault then replaces the field with A and the two-digit code and clears the info text.
 */
package com.ellelix.operate_udl;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ellelix.Host;
import com.ellelix.industrial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.LevellerStandIn;

/** The leveller's state (13:28) on the 7-segment field with its info text, a tap there opens the state's help; an error shows its code (13:7). */
@RunWith(RobolectricTestRunner.class)
public class OperateUdlStateTest {

    @Test
    public void theLevellersStateShowsWithItsInfoTextAndHelp() throws Exception {
        LevellerStandIn leveller = Leveller.connect();
        OperateUdlActivity udl = Leveller.start();
        TextView seg = udl.findViewById(R.id.tv7seg), info = udl.findViewById(R.id.udlInfoText);
        // A newly connected leveller shows home position, 004.
        assertEquals("004", seg.getText().toString());
        assertEquals("Home position", info.getText().toString());

        View up = udl.findViewById(R.id.udlBtnUp);
        Leveller.touch(up, MotionEvent.ACTION_DOWN);
        Host.waitFor("lifting", 5000, () -> seg.getText().toString().equals("006"));
        assertEquals("Lifting", info.getText().toString());
        Leveller.touch(up, MotionEvent.ACTION_UP);
        // Releasing Up leaves the leveller at ready, 005.
        Host.waitFor("ready", 5000, () -> seg.getText().toString().equals("005"));
        assertEquals("Ready", info.getText().toString());

        // The help's title and text belong to the current state, ready.
        seg.performClick();
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ready", ((TextView) help.findViewById(R.id.hlpTitle)).getText().toString());
        assertEquals("The leveller is ready. Press Lift to start.", ((TextView) help.findViewById(R.id.hlpText)).getText().toString());

        // a fault: the error state arrives first, its code after it
        leveller.fault(5);
        // For fault 5 the field shows A05.
        Host.waitFor("error code", 5000, () -> seg.getText().toString().equals("A05"));
        // The info text is empty while an error code is shown.
        assertEquals("", info.getText().toString());
    }
}
