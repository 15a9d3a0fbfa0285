package com.ellelix.profile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Unresolved [Vn] placeholders are cleared from the texts; [Pn] placeholders stay to show values. */
@RunWith(RobolectricTestRunner.class)
public class AttributePropertyTest {
    @Test
    public void onlyVariablePlaceholdersAreCleared() {
        AttributeProperty p = new AttributeProperty("0.00");
        p.setProperty("ATT_IDENT", "7");
        p.setProperty("DAL_NAME", "Speed [V1] at [P7]");
        p.setProperty("DAL_COMMENTS", "[V2] below [P7]");
        p.setProperty("DAL_HELP", "");
        p.setProperty("DAL_VCOMMENTS", "");
        p.setValue("40");
        p.propertySetComplete();
        assertEquals("Speed  at 40", p.getName());
        assertEquals(" below 40", p.getComment());
    }
}
