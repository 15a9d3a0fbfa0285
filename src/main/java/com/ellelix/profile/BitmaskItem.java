package com.ellelix.profile;

import java.util.ArrayList;

/**
 * BitmaskItem is a class to represent a single bit
 * in a bitmask. The bits binary value, the descriptive
 * name and a comment text are stored in an object.
 * Access to the object is available through getter
 * and setter methods.
 */

public class BitmaskItem {

    private final int bitNr;
    private final int bitMask;
    private String name;
    private String comment;
    private boolean isSet;
    private boolean original;

    /**
     * Compares only with the state at construction, so toggling the bit twice reports unmodified.
     */
    public boolean isModified() {
        return isSet!=original;
    }

    /**
     * bitNr selects one bit: bitNr 3 gives mask 8, and value 10 (binary 1010) marks it set. The
     * starting state is kept in original for isModified.
     */
    public BitmaskItem(int bitNr, int value) {
        this.bitNr = bitNr;
        this.bitMask = 1 << bitNr;
        this.isSet = (this.bitMask & value) != 0;
        this.original = this.isSet;
    }

    public void setName(String value) {
        this.name = value;
    }

    public void setComment(String value) {
        this.comment = value;
    }

    public String getName() {
        return this.name;
    }

    public String getComment() {
        return this.comment;
    }


    // ============ Properties

    /**
     * Get whether this bit is active
     *
     * @return true, if the bit is active
     */

    public boolean getBitValue() {
        return isSet;
    }

    /**
     * Does not touch original, so isModified reflects the change.
     */
    public void setBitValue(boolean value) {
        isSet = value;
    }

    /**
     * Get the Bit's value
     * @return the bit mask if bit is set, 0 if not
     */

    public int getValue() {
        return isSet? bitMask : 0;
    }

    /**
     * Collect the set bits in an ArrayList of bit objects to return the sum
     *
     * @param bits ArrayList of bitmask objects
     * @return integer value of all set bits
     */

    public static int collectBits(ArrayList<BitmaskItem> bits) {
        // Combined with OR: bits 0 and 3 set give 9. An empty list gives 0, and repeated items for
        // the same bit count once.
        int value = 0;
        for (BitmaskItem bit : bits)
            value |= bit.getValue();
        return value;
    }

}
