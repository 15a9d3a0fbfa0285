/*
 * Opens AttributeValueDialog for attributes built by hand, edits each one through its widgets,
 * presses Set and records what the dialog reports. The static handler that start installs stands
 * in for the screen's handler: it appends the result and the new value of each message 5, so one
 * string can be compared for the whole run.
 */
package com.ellelix.attrsetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ellelix.deviceadmin.MainActivity;
import com.ellelix.industrial.R;
import com.ellelix.profile.AttributeProperty;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The edit dialog on its own (no device: the licence keeps the device's attributes read-only, so
 * the screen never opens it there); its results go to a handler in place of the screen's.
 */
@RunWith(RobolectricTestRunner.class)
public class AttributeValueDialogTest {
    private final StringBuilder results = new StringBuilder();

    /** An attribute as the database loader builds it, its enum texts from the database row ref. */
    private AttributeProperty attribute(String type, int ref, int value) {
        AttributeProperty p = new AttributeProperty("0.00");
        p.setProperty("ATT_REF", "" + ref);
        p.setProperty("ATT_PROFILE", "13");
        // The identifier is the last three digits of ref: 13040 gives 40.
        p.setProperty("ATT_IDENT", "" + ref % 1000);
        p.setProperty("ATT_DATATYPE", type);
        // Only a BYTE attribute gets a maximum, 255; the other types here have none.
        p.setProperty("ATT_MAX", type.equals("BYTE") ? "255" : "");
        p.setValue("" + value);
        return p;
    }

    private AlertDialog open(MainActivity main, AttributeProperty p) {
        new AttributeValueDialog(main, p, AttributeValueDialog.SET_VALUE_DIALOG).show();
        // Idles the main looper before the dialog is fetched, so the views it builds are in place.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void set(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The handler runs on the main looper, so the dialog's result message reaches it only
        // after this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The handler is static on AttributeSetting, so this replaces it for every later dialog in
        // the run.
        AttributeSetting.messageHandler = new Handler(Looper.getMainLooper(), m -> {
            AttributeValueDialog d = (AttributeValueDialog) m.obj;
            // Other message codes are ignored; each Set adds "result value;".
            if (m.what == 5) results.append(d.getResult()).append(' ').append(d.getNewValue()).append(';');
            return true;
        });
        return main;
    }

    @Test
    public void byteVersionCenumAndFeatureValuesAreReadFromTheDialog() {
        MainActivity main = start();
        AlertDialog dialog = open(main, attribute("BYTE", 13040, 40));
        EditText input = dialog.findViewById(R.id.ui_iNNV_Nvalue);
        input.setText("300");
        // 300 is above the BYTE maximum of 255, so Set stays disabled; after 200 it accepts, as
        // the first expected result shows.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        input.setText("200");
        set(dialog);

        dialog = open(main, attribute("VERSION", 13022, 120));
        ((EditText) dialog.findViewById(R.id.ui_iNNV_Nvalue)).setText("121");
        set(dialog);

        dialog = open(main, attribute("CENUM", 13028, 4));
        ((Spinner) dialog.findViewById(R.id.sp_NNV_Enums)).setSelection(3);
        // Lets the spinner's selection listener run before Set is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        set(dialog);

        dialog = open(main, attribute("FEATURE", 13014, 1));
        ListView bits = dialog.findViewById(R.id.lvBitmask);
        shadowOf(bits).populateItems();
        // Ticks the second bit of the value 1, and 1 | 2 gives 3.
        bits.getChildAt(1).findViewById(R.id.cbMaskBit).performClick();
        set(dialog);
        assertEquals("ValueIsValid 200;ValueIsValid 121;ValueIsValid 5;ValueIsValid 3;", results.toString());
    }

    @Test
    public void helpShowsAgainForAnEntryThatHasHelp() {
        // An ENUM16 attribute with value 1 shows no help at first; the entry at position 4 has
        // help text.
        AlertDialog dialog = open(start(), attribute("ENUM16", 13028, 1));
        TextView help = dialog.findViewById(R.id.tv_aHelp);
        assertEquals(View.GONE, help.getVisibility());
        ((Spinner) dialog.findViewById(R.id.sp_NNV_Enums)).setSelection(4);
        // The selection listener runs on the looper, so the help view changes only after this
        // idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, help.getVisibility());
        assertEquals("The leveller is ready. Press Lift to start.", help.getText().toString());
    }
}
