/*
 * Opens the restart prompt directly on the settings screen and checks it against a controller that
 * acknowledges resets. After OK is pressed, the prompt shows a wait and then closes without any
 * toast. resetPrompt builds the DeviceResetDlg for profile 11 with the restart message, sets
 * option 1 and shows it. ResetUnansweredTest reuses it against a controller that does not answer.
 */
package com.ellelix.attrsetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.Button;

import com.ellelix.Host;
import com.ellelix.profile.DeviceResetDlg;
import com.ellelix.industrial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.ResettingController;

/**
 * The restart prompt of the settings screen (as it opens after a RESCHG value) sends the CPU reset,
 * waits for the device's acknowledgement, confirms it and closes. The licence keeps the door's
 * values read-only, so the prompt is opened here the way the screen opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class ResetAcknowledgedTest {

    static DeviceResetDlg resetPrompt(AttributeSetting screen) {
        DeviceResetDlg reset = new DeviceResetDlg(screen, 11, R.string.restartRequired);
        reset.setOption(1);
        reset.show();
        return reset;
    }

    @Test
    public void cpuResetIsAcknowledgedAndConfirmed() throws Exception {
        ResettingController controller = new ResettingController();
        AttributeBrowseTest.connect(controller, 11);
        DeviceResetDlg reset = resetPrompt(Robolectric.buildActivity(AttributeSetting.class).setup().get());
        Button ok = reset.findViewById(R.id.btnOK);
        ok.performClick();
        // The OK label turns into the countdown right after the click, before any answer arrives.
        assertEquals("Waiting (5 s)...", ok.getText().toString());
        Host.waitFor("reset confirmed", 4000, () -> !reset.isShowing());
        // Attribute 20 ends at 0 here, whereas ResetUnansweredTest sees 4 there after the command
        // is sent. No toast means no failure was reported.
        assertEquals(Integer.valueOf(0), controller.get(11, 20));
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
