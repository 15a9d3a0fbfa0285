/*
 * Checks that OperateUdlActivity finishes at once when no leveller is connected, and finishes on
 * its own once a connected leveller closes its link.
 */
package com.ellelix.operate_udl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellelix.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.LevellerStandIn;

/** The screen closes itself without a leveller and when the leveller's link is lost. */
@RunWith(RobolectricTestRunner.class)
public class OperateUdlLostLinkTest {

    @Test
    public void screenLeavesWhenTheLinkIsLost() throws Exception {
        // Before any connect the screen finishes during setup.
        assertTrue(Robolectric.buildActivity(OperateUdlActivity.class).setup().get().isFinishing());
        LevellerStandIn leveller = Leveller.connect();
        OperateUdlActivity udl = Leveller.start();
        assertFalse(udl.isFinishing());
        leveller.close();
        // The screen is given 15000 ms to notice the lost link.
        Host.waitFor("screen closed", 15000, udl::isFinishing);
    }
}
