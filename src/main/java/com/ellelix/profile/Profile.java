/*
 * Gathers the enums, format and rule keywords, profile numbers and reset timeout that the profile
 * classes share. supportsReset answers whether a profile can be reset by reading the flag of that
 * profile family.
 */
package com.ellelix.profile;

import com.ellelix.profile.dpro.DPRO;
import com.ellelix.profile.sys.SYSPR;
import com.ellelix.profile.udl.UDL2;

public class Profile {

    public enum FieldType {	
		FT_None,
        FT_Integer,
        FT_String, 
        FT_FormatArgument
    }

    public enum DataType {
		DT_UINT16,
		DT_UINT32,
		DT_INT16,
		DT_INT32,
		DT_BYTE,
		DT_STRING, 
		DT_ENUM16,
		DT_FLOAT,
		DT_MASK16,
		DT_BUTTON,
		DT_CENUM,
		DT_BCD,
		DT_VERSION,
		DT_FEATURE,
		DT_BIARRAY,
		DT_PASSWORD,
		DT_BRAND
    }

	public enum InitState {
		None, WaitForFeatureAndVersion, GotFeatureAndVersion,
		DataDefintionLoaded, InitializationComplete
	}

	public enum DataFormat {
		F_Undefined,
		F_DecimalX10,
		F_Binary,
		F_DecimalDiv10,
		F_Hex,
		F_Mask,
		F_OPPanel,
		F_Custom
	}

	public final static String FormatDecX10 = "DECx10";
	public final static String FormatBinary = "BINARY";
	public final static String FormatDecDiv10 = "DECdiv10";
	public final static String FormatHex = "HEX";
	public final static String FormatMask = "MASK16";
	public final static String FormatOperate = "OPPANEL";
	public final static String FormatCustom = "CUSTOM";
	public final static String RuleResetOnChange = "RESCHG";
	public final static String RuleCopyDoorPosition = "DOORPOS";
	public final static String RuleReset0 = "RESET0";
	public final static String RuleManualIR = "MANIR";
	public static final int Profile_STD = 0;
	public static final int Profile_DPRO = 11;
	public static final int Profile_UST1 = 12;
	public static final int Profile_UDL2= 13;
	public static final int Profile_CANBUS= 15;

	/**
	 * Default acknowledgement wait in milliseconds, which the reset dialog passes to
	 * getAckTimeout.
	 */
	public static final int FirmwareResetTimeout=5000;
	public static boolean supportsReset(int profile) {
		// Only the standard, DPRO and UDL2 profiles read a flag; UST1, CANBUS and any other number
		// return false.
		switch (profile) {
			case Profile_STD:
				return SYSPR.SupportsRESET;
			case Profile_DPRO:
				return DPRO.supportsRESET;
			case Profile_UDL2:
				return UDL2.supportsRESET;
		}
		return false;
	}
}
