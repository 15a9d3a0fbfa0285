/*
 * Holds the constants of profile 11: attribute ids, firmware thresholds, feature and operation bit
 * masks and the bit layout of the dead-man register, plus three static helpers for error values.
 * DPRO_settings, DproErrorRotation and DproReset build device records and decode replies with
 * these ids and masks, so a changed value here changes what they send and how they read answers.
 * An error value carries the error number in its low seven bits, while DPRO_settings tests bit
 * 0x80 of the error-state attribute to decide whether an error is active.
 */
package com.ellelix.profile.dpro;

import com.ellelix.application.Global;
import com.ellelix.help.HelpItem;

public class DPRO
{
	public static final Boolean supportsRESET = true;
	public static final int ATTRIB_DeviceSerial = 0;
	public static final int ATTRIB_FirmwareVersion = 1;
	public static final int ATTRIB_ProfileVersion = 2;
	public static final int ATTRIB_FeatureBits = 3;

	public static final int ATTRIB_DipSwitchSettings = 18;
	public static final int ATTRIB_DoorState = 5;
	public static final int ATTRIB_OperationMode = 6;
	public static final int ATTRIB_Operate = 10;
	public static final int ATTRIB_ErrorState = 8;
	public static final int ATTRIB_ErrorNumber = 9;
	public static final int ATTRIB_LimitSwitch = 11;
	public static final int ATTRIB_LightCurtain = 108;
	public static final int ATTRIB_SignatureHigh = 22; //High part of 32 bit OEM signature
	public static final int ATTRIB_SignatureLow = 21; //Low part of 32 bit OEM signature
	public static final int ATTRIB_NICE_EncoderVersion = 115;

	public static final int ATTRIB_OPERATELOCK  = 0xF5;
	public static final int ATTRIB_PINC1        = 0xF1;
	public static final int ATTRIB_PINC2        = 0xF2;
	public static final int ATTRIB_UpperLimit   = 0x6E;
	public static final int ATTRIB_LowerLimit   = 0x6F;
	public static final int ATTRIB_HalfHighLimit   = 0x70;

	/**
	 * This constant and the next are both 0x14, so dead-man commands and system resets address the
	 * same register, and DproReset watches that single id for replies to either kind of reset.
	 */
	public static final int ATTRIB_DeadManOperation = 0x14; // 20
	public static final int ATTRIB_SystemResetOperation = 0x14; // 20

	public static final int ATTRIB_DriveType = 0xAA;
	public static final int ATTRIB_DriveDirection = 0xAF;
	public static final int ATTRIB_DeadmanTimeOut = 0x6B; //107
	public static final int ATTRIB_DoorCycles = 0x65;
	public static final int ATTRIB_DoorMaintenance = 0x66;
	public static final int ATTRIB_DoorPosition = 0x07;
	public static final int ATTRIB_DistancePreEnd = 0x71;
	public static final int ATTRIB_DistanceSaveEnd = 0x72;

	/**
	 * Firmware versions below this are treated as having the electronic limit switch, whatever
	 * their feature bits say; see DPRO_settings.isFeature and its two-argument constructor.
	 */
	public static final int FIRMWARE_SupportsFeatureE = 117;
	public static final int FIRMWARE_SupportsSignature = 121;

	public static final int FEATURE_NICE_FU = 0x02;
	public static final int FEATURE_ElectronicLimitSwitch = 0x04;

	public static final int VALUE_DOOR_STATE_Closed = 1;
	public static final int VALUE_DOOR_STATE_Open = 3;
	public static final int VALUE_DriveTypeNormal = 0;

	public static final int VALUE_DRIVE_DirectionNormal = 0;
	public static final int VALUE_DRIVE_SensorReverse = 1;
	public static final int VALUE_DRIVE_MotorReverse = 2;
	public static final int VALUE_DRIVE_BothReverse = 3;

	public static final int OPER_Stop = 0x01;
	public static final int OPER_Down = 0x02;
	public static final int OPER_Up = 0x04;
	public static final int OPER_Impulse = 0x08;
	public static final int OPER_Remote = 0x10;


	public static final int ERROR_FLAG_MASK = 0x80;
	/**
	 * ERROR_FLAG_LAST_ERROR keeps the low seven bits: 0x86 & 0x7F = 6, which is
	 * ERROR_WRONG_ROTATION.
	 */
	public static final int ERROR_FLAG_LAST_ERROR = 0x7F;
	public static final int ERROR_WRONG_ROTATION = 6;
	public static final int ERROR_ENDSWITCH_OVERRUN = 8;


	public static final int PROFILE = 11;
	public static final int FirmwareResetTimeout = 5000;

	/**
	 * Bits of the dead-man register. During a reset the device answers with Ack (0x40) or a plain
	 * 0, and ResetConfirm (0x10) is ORed into a pending reset command to confirm it.
	 */
	public static final int OPER_DMREGISTER_Enable = 0x80;
	public static final int OPER_DMREGISTER_Disable = 0x00;
	public static final int OPER_DMREGISTER_DOWN = 0x01;
	public static final int OPER_DMREGISTER_UP = 0x02;
	public static final int OPER_DMREGISTER_CpuReset = 0x04;
	public static final int OPER_DMREGISTER_ParmReset = 0x08;
	public static final int OPER_DMREGISTER_ResetConfirm = 0x10;
	public static final int OPER_DMREGISTER_Save = 0x20;
	public static final int OPER_DMREGISTER_Ack = 0x40;

	/**
	 * Disable is 0, so Stop equals Enable alone (0x80). The two LED values carry the same low bits
	 * as CpuReset and ParmReset, but with Enable set: 0x84 and 0x88.
	 */
	public static final int OPER_DMREGISTER_Stop = OPER_DMREGISTER_Enable | OPER_DMREGISTER_Disable;
	public static final int OPER_DMREGISTER_SaveHalf= OPER_DMREGISTER_Enable | OPER_DMREGISTER_ResetConfirm;
	public static final int OPER_DMREGISTER_SaveAll = OPER_DMREGISTER_Enable | OPER_DMREGISTER_Save;
	public static final int OPER_DMREGISTER_GoDown = OPER_DMREGISTER_Enable | OPER_DMREGISTER_DOWN;
	public static final int OPER_DMREGISTER_GoUp = OPER_DMREGISTER_Enable | OPER_DMREGISTER_UP;
	public static final int OPER_DMREGISTER_LED_Bottom = OPER_DMREGISTER_Enable | 0x04;
	public static final int OPER_DMREGISTER_LED_Middle = OPER_DMREGISTER_Enable | 0x08;
	public static final int VALUE_INITIATE_BATCH_PROG = 0x80;

	public enum enDoorstate
	{
		Door_Undefined,
		Door_Opening,
		Door_Closing,
		Door_Open,
		Door_Closed,
		Door_Middle,
		Door_Error
	}

	public static HelpItem getErrorHelp(int enumValue)
	{
		// Goes through the global attribute list to the error-number property, then to the enum
		// entry for this value; no step in the chain is null-checked.
		return Global.getInstance().getAttributeList().getAttributeProperty(ATTRIB_ErrorNumber).getEnumProperty(enumValue).getHelpItem();
	}

	public static String formatErrorNumber(int errno)
	{
		// 0 means no error and gives an empty string; numbers up to 99 are padded to two digits
		// after a space, so 6 gives "F 06", while 123 gives "F123".
		if (errno == 0)
			return "";
		else
			return String.format(errno > 99 ? "F%d" : "F %02d", errno);
	}

	public static int getErrorNumber(int errorValue)
	{
		// Strips the flag bit, e.g. 0x88 gives 8 (ERROR_ENDSWITCH_OVERRUN).
		return errorValue & ERROR_FLAG_LAST_ERROR;
	}
}
