/*
 * Resets the leveller twice from the reset dialog: each pass reads attribute 8, taps OK, waits up
 * to 5000 ms for the dialog to close, then checks the leveller's registers.
 */
package com.ellelix.operate_udl;

import static org.junit.Assert.assertEquals;

import com.ellelix.Host;
import com.ellelix.application.Global;
import com.ellelix.industrial.R;
import com.ellelix.profile.DeviceResetDlg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.LevellerStandIn;

/** Reset of the leveller from the reset dialog: the control register write, then the restarting state 13:28 = 3 confirms it. */
@RunWith(RobolectricTestRunner.class)
public class Udl2ResetTest {

    @Test
    public void resetIsConfirmedByTheRestartingState() throws Exception {
        LevellerStandIn leveller = Leveller.connect();
        // a second reset in the same run writes the inverted register back
        for (int reset = 0; reset < 2; reset++) {
            // The value is read again on every pass, so the second pass expects the first pass's
            // inverted value to be inverted back.
            int register = Global.getInstance().getAttributeList().getAttributeValue(8);
            DeviceResetDlg dialog = new DeviceResetDlg(Leveller.main, 13, 0);
            dialog.show();
            Host.waitFor("dialog", 2000, () -> true);
            dialog.findViewById(R.id.btnOK).performClick();
            Host.waitFor("reset confirmed", 5000, () -> !dialog.isShowing());
            // Register 0x00F0 must read 0xFF0F after the reset, because XOR with 0xFFFF flips all
            // sixteen bits.
            assertEquals(0xFFFF ^ register, (int) leveller.get(13, 8));
            assertEquals(3, (int) leveller.get(13, 28));
        }
    }
}
