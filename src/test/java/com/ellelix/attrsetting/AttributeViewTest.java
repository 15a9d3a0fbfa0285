/*
 * Checks that a door attribute opens a read-only dialog when there is no licence, and records
 * exactly what each dialog shows. view taps a row, reads every text of the newest AlertDialog,
 * presses its button and returns the texts followed by a newline. That lets the test join several
 * dialogs into one string and compare them all at once. The test seeds two values in profile 11
 * and connects. It then opens three groups in turn, going back between them so the list shows the
 * group rows again.
 */
package com.ellelix.attrsetting;

import static com.ellelix.attrsetting.AttributeBrowseTest.rows;
import static com.ellelix.attrsetting.AttributeBrowseTest.tap;
import static com.ellelix.attrsetting.AttributeBrowseTest.texts;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.ListView;

import com.ellelix.Host;
import com.ellelix.industrial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ControllerStandIn;

/** Without a licence the door profile is read-only: a tapped attribute opens its value for viewing, with OK only. */
@RunWith(RobolectricTestRunner.class)
public class AttributeViewTest {

    /**
     * The row must be visible in the list when view is called. The dialog's only button, OK, sits
     * in the negative slot, so pressing BUTTON_NEGATIVE is what closes it.
     */
    static String view(ListView list, String row) throws InterruptedException {
        tap(list, row);
        // The condition is constantly true, so this wait never fails on its condition.
        Host.waitFor("dialog", 2000, () -> true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String shown = texts(dialog.getWindow().getDecorView());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.waitFor("closed", 2000, () -> true);
        return shown + "\n";
    }

    @Test
    public void readOnlyAttributesOpenForViewingOnly() throws Exception {
        ControllerStandIn controller = new ControllerStandIn();
        // Attribute 107 holds 35, which the Drive group shows as 3.5 s. The wait below keys on
        // that row text.
        controller.set(11, 107, 35);
        controller.set(11, 108, 1);
        AttributeBrowseTest.connect(controller, 11);
        AttributeSetting screen = Robolectric.buildActivity(AttributeSetting.class).setup().get();
        ListView list = screen.findViewById(R.id.lvAttributeList);

        tap(list, "Drive");
        Host.waitFor("values", 5000, () -> rows(list).contains("3.5|s"));
        // Two views are taken while the Drive group is open. The concatenation keeps their order,
        // which matches the expected string.
        String shown = view(list, "Dead-man timeout") + view(list, "Light curtain");
        // Going back returns the list to the groups, so the next group row can be tapped.
        screen.onBackPressed();
        tap(list, "Service and access");
        Host.waitFor("values", 5000, () -> rows(list).contains("PIN code"));
        shown += view(list, "New PIN code");
        screen.onBackPressed();
        tap(list, "Device information");
        Host.waitFor("values", 5000, () -> rows(list).contains("1234"));
        shown += view(list, "Signature low word");
        // P108's value 1 appears with its label Installed, and the PIN appears as ******. Every
        // dialog ends in OK alone, with nothing to change the value.
        assertEquals("P107 - Dead-man timeout|Time without a command before the drive stops|"
                + "The drive stops when no new command arrives within this time.|3.5 s|0 s|25 s|OK|\n"
                + "P108 - Light curtain|Light curtain at the door opening|"
                + "A changed value takes effect after a restart of the controller.|1|Installed|OK|\n"
                + "P242 - New PIN code|PIN that protects the settings|Set to 0 to remove the PIN protection.|******|OK|\n"
                + "P21 - Signature low word|Lower half of the signature|1234 |OK|\n", shown);
    }
}
