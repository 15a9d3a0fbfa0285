/*
 * Checks that opening saved files in the editor sends nothing to a connected controller. After
 * connecting and writing one profile 11 file and one profile 13 file, the controller's log is
 * cleared. Each file is then opened for editing and cancelled, and after a one-second pause the
 * log must hold no SET for 11:0xF1 and no QUERY for 11:18 or 13:28.
 */
package com.ellelix.saverestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ellelix.application.Global;
import com.ellelix.attrsetting.AttributeSetting;
import com.ellelix.deviceadmin.MainActivity;
import com.ellelix.industrial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import standin.ControllerStandIn;
import standin.SettingsController;

/** Opening a saved file for offline editing while a controller is connected sends it nothing. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class OfflineListTest {

    @Test
    public void openingFilesOfflineSendsNothingToTheDevice() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Connects exactly as SaveProgramTest does, with profile 11 working.
        SettingsController controller = SaveProgramTest.connect(main);
        File dir = new File(main.getExternalFilesDir(null), "iDoor/Settings");
        FileJobsTest.file(dir, "door", 11, 110, 1800);
        FileJobsTest.file(dir, "dock", 13, 40, 90);
        SaveRestoreActivity screen = Robolectric.buildActivity(SaveRestoreActivity.class).setup().get();

        // Clearing here drops the traffic from connecting and from starting the screen, so only
        // what the editing steps send is counted.
        controller.received.clear();
        for (String name : new String[]{"door", "dock"}) {
            FileJobsTest.edit(screen, name);
            Intent edit = shadowOf(screen).getNextStartedActivityForResult().intent;
            assertEquals(AttributeSetting.class.getName(), edit.getComponent().getClassName());
            // The editor gets its values from the file's attribute list, which Global holds once
            // Edit has been tapped.
            assertNotNull(Global.getInstance().getFileAttributeList());
            // A cancelled result is delivered to the screen as if the user had gone back, so the
            // screen's return handling runs too.
            shadowOf(screen).receiveResult(edit, Activity.RESULT_CANCELED, null);   // back from the editor
        }
        // Gives background sends a second to reach the controller; anything sent later than that
        // would not be counted.
        Thread.sleep(1000);
        assertEquals(0, controller.count(ControllerStandIn.SET, 11, 0xF1));
        assertEquals(0, controller.count(ControllerStandIn.QUERY, 11, 18));
        assertEquals(0, controller.count(ControllerStandIn.QUERY, 13, 28));
    }
}
