/*
 * Checks EvaluateString.evaluate's precedence, returning 1 for true and 0 for false.
 */
package com.ellelix.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Visibility rules: comparisons bind tighter than && and ||, arithmetic tighter than comparisons. */
public class EvaluateStringTest {
    @Test
    public void comparisonAndLogicalOperatorsKeepTheirPrecedence() {
        assertEquals(1, EvaluateString.evaluate("0==0||1==1"));
        // 2+2 is evaluated first, then 4==3 gives 0.
        assertEquals(0, EvaluateString.evaluate("2+2==3"));
        assertEquals(0, EvaluateString.evaluate("3==1+1"));
        // 2<3&&4>=4 gives 1 and 1==2 gives 0, so 0||1 gives 1.
        assertEquals(1, EvaluateString.evaluate("1==2||2<3&&4>=4"));
        assertEquals(14, EvaluateString.evaluate("2+3*4"));
    }
}
