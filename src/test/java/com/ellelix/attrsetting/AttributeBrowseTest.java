package com.ellelix.attrsetting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ellelix.Host;
import com.ellelix.application.Global;
import com.ellelix.deviceadmin.MainActivity;
import com.ellelix.industrial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ControllerStandIn;

/** Groups of the working profile, a group's attributes with the device's values, back to the groups. */
@RunWith(RobolectricTestRunner.class)
public class AttributeBrowseTest {

    /** Connects as ClassicConnectTest does (the licence keeps MainActivity's buttons locked) and picks the working profile with the info line. */
    static MainActivity connect(ControllerStandIn controller, int profile) throws Exception {
        // setup runs create, start and resume, so the activity is on screen before the connect.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.connect(main, controller, profile);
        assertEquals(profile, Global.getInstance().currentWorkingProfile);
        return main;
    }

    /** The texts of each row as the user sees them, "|" between the fields of a row. */
    static String rows(ListView list) {
        // Has Robolectric lay out the rows, so getChildAt sees the adapter's current items.
        shadowOf(list).populateItems();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) s.append(texts(list.getChildAt(i))).append('\n');
        return s.toString();
    }

    static String texts(View v) {
        // A hidden view adds nothing, and neither do its children; a visible empty TextView still
        // adds "|", which gives the "||" of rows without a unit.
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    /** Taps the row that shows the text. */
    static void tap(ListView list, String text) {
        // Called first so that the rows exist and reflect the latest data.
        rows(list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(text)) { list.getChildAt(i).performClick(); return; }
        throw new AssertionError("No row " + text);
    }

    @Test
    public void browsesGroupsAndAttributesWithTheDeviceValues() throws Exception {
        ControllerStandIn controller = new ControllerStandIn();
        // Seeds values that the screen shows later: P40 appears as 120.
        controller.set(13, 40, 120);
        controller.set(13, 60, 243);
        connect(controller, 13);
        AttributeSetting screen = Robolectric.buildActivity(AttributeSetting.class).setup().get();
        ListView list = screen.findViewById(R.id.lvAttributeList);
        TextView header = screen.findViewById(R.id.tvAttributeListHeader);
        String groups = "A|Device information|P22 to P103|\nB|Status|P7 to P60|\nC|Configuration|P14 to P100|\n";
        assertEquals("Select a group", header.getText().toString());
        assertEquals(groups, rows(list));

        tap(list, "Configuration");
        // Polls for up to 5 s by rendering the rows again each time, until the value 120 set above
        // appears.
        Host.waitFor("values", 5000, () -> rows(list).contains("120"));
        assertEquals("C - Configuration", header.getText().toString());
        assertEquals("P14|Connected peripherals|[...]||Wheel chock,Vehicle detection|\n"
                + "P40|Auto-return delay|120|s|Time before the leveller returns by itself|\n"
                + "P100|Operating buttons|[...]||Lift,Return,Extend,Retract,Lower|\n", rows(list));

        // Back from an attribute list returns to the group list on the same screen, as the assert
        // below checks.
        screen.onBackPressed();
        // The always-true condition only runs the main looper once, so the back step is applied.
        Host.waitFor("groups", 2000, () -> true);
        assertEquals(groups, rows(list));
        tap(list, "Status");
        // Waits for the supply voltage, the last row of the group, to appear with its unit.
        Host.waitFor("values", 5000, () -> rows(list).contains("24|V"));
        assertEquals("P7|Error code|0||Code of the active error|\nP28|Status|3||Restarting|\n"
                + "P60|Supply voltage|24|V|Control voltage of the controller|\n", rows(list));
    }
}
