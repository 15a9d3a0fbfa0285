/*
 * Checks three behaviours of the profile classes. First, AttributeProperty resolves placeholders
 * in its texts once its properties and value are set. Second, DPRO_settings lists attribute groups
 * from the attribute database, which MainActivity must set up before the test edits it. Third, a
 * DeviceRecord reassembles a controller frame that arrives in two chunks, even when another
 * DeviceRecord request is built between the chunks.
 */
package com.ellelix.profile;

import static org.junit.Assert.assertEquals;

import com.ellelix.application.Global;
import com.ellelix.deviceadmin.MainActivity;
import com.ellelix.profile.dpro.DPRO_settings;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Unresolved [Vn] placeholders are cleared from the texts; [Pn] placeholders stay to show values.
 * Groups are listed from the attributes; a received frame is read to its end.
 */
@RunWith(RobolectricTestRunner.class)
public class AttributePropertyTest {
    @Test
    public void onlyVariablePlaceholdersAreCleared() {
        AttributeProperty p = new AttributeProperty("0.00");
        p.setProperty("ATT_IDENT", "7");
        p.setProperty("ATT_UNIT", "mm");
        // ATT_IDENT is 7, so [P7] stands for this attribute and takes its value "40"; [V1] has no
        // value and is removed.
        p.setProperty("DAL_NAME", "Speed [V1] at [P7]");
        p.setProperty("DAL_COMMENTS", "[V2] below [P7]");
        // The ":unit" suffix makes [P7] take the ATT_UNIT property "mm" instead of the value.
        p.setProperty("DAL_HELP", "In [P7:unit]");
        p.setProperty("DAL_VCOMMENTS", "");
        p.setValue("40");
        // The assertions read the texts only after this call, once every property and the value
        // have been set.
        p.propertySetComplete();
        // "Speed [V1] at [P7]" becomes "Speed " + "" + " at " + "40", so the two spaces around the
        // removed [V1] both remain.
        assertEquals("Speed  at 40", p.getName());
        assertEquals(" below 40", p.getComment());
        assertEquals("In mm", p.getHelp());
    }

    @Test
    public void aGroupWhoseIdIsPartOfAnotherIsListed() {
        // Starting MainActivity creates Global and its attribute database, which the UPDATE below
        // writes to.
        Robolectric.buildActivity(MainActivity.class).setup();
        // the database's group ids are single letters: the firmware version gets a longer one
        Global.getInstance().attributeDatabase.getWritableDatabase()
                .execSQL("UPDATE attribute SET ATT_GID = ? WHERE ATT_REF = ?", new Object[]{"AB", 11001});
        StringBuilder ids = new StringBuilder();
        // Group ids are collected in list order, each followed by a space.
        for (AttributeGroupListItem group : new DPRO_settings(0, 121).getGroupList(true)) ids.append(group.groupId).append(' ');
        // "AB" sorts between "A" and "B". It must appear even though it contains both
        // single-letter ids.
        assertEquals("A AB B C D E ", ids.toString());
    }

    @Test
    public void aFrameReadInTwoPartsEndsAtItsOwnLengthWhenARequestIsBuiltMeanwhile() {
        // 11:7 = 0x1234 as the controller frames it: "???", 12-byte body, CRC low byte first, "~~~"
        byte[] body = {11, (byte) 0x80, 0, 7, 0, 0, 0x34, 0x12, 0, 0, 0, 0};
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(new byte[]{'?', '?', '?'}, 0, 3);
        frame.write(body, 0, body.length);
        // The CRC is computed from the body alone, by the same class that checks it on receipt.
        frame.write(new DeviceRecord(body).getCrc(), 0, 2);
        frame.write(new byte[]{'~', '~', '~'}, 0, 3);
        // The whole frame is 3 + 12 + 2 + 3 = 20 bytes.
        byte[] f = frame.toByteArray();

        DeviceRecord received = new DeviceRecord();
        // After the first ten bytes the frame is incomplete, so -1 is returned.
        assertEquals(-1, received.appendBytes(f, 10, 0));
        new DeviceRecord(11, 5);    // the app asks for a value before the rest of the frame arrives
        // With the remaining ten bytes the call returns 20, the full frame's length. The unrelated
        // request built in between must not change that length.
        assertEquals(20, received.appendBytes(f, 10, 10));
        assertEquals(0, received.getErrorNumber());
        assertEquals(0x1234, received.getValue());
    }
}
