/*
 * Attribute numbers for profile 14: the firmware version and the two signature word attributes.
 */
package com.ellelix.profile.genr;

public class GENR
{
    public static final int PROFILE           = 14;

    public static final int ATTRIB_FirmwareVersion    = 1;
    public static final int ATTRIB_SignatureHigh      = 250;
    public static final int ATTRIB_SignatureLow       = 251;

}
