/*
 * Starts MainActivity as built from the manifest and checks its locked state. The header text is
 * set, the five listed action buttons are disabled, and the info line asks for authentication. An
 * AuthenticateDialog is shown on top.
 */
package com.ellelix.deviceadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import restapi.AuthenticateDialog;

/** The app starts as the manifest declares it, with the licence check in force. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void startsLockedAndAsksForTheLicence() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Harbor Dock Co", ((TextView) activity.findViewById(R.id.tfHeader)).getText().toString());
        // btnHelp is left out of this check.
        for (int id : new int[]{R.id.btnOperator, R.id.btnAdjust, R.id.btnSearch, R.id.btnSettings, R.id.btnSaverest})
            assertFalse(activity.findViewById(id).isEnabled());
        assertEquals(activity.getString(R.string.authentication_required),
                ((TextView) activity.findViewById(R.id.tvInfomsg)).getText().toString());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AuthenticateDialog);
        assertTrue(dialog.isShowing());
    }
}
