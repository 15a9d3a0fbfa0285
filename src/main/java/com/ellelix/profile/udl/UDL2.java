/*
 * Constants for profile 13: attribute numbers, status, error and door values, button-configuration
 * and PEEP bit masks, and operate commands. UDL2_settings uses the status, error, version and
 * signature numbers. Udl2Reset writes the control register, waits for the reboot status and takes
 * its acknowledgement timeout from FirmwareResetTimeout. getStatusHelp reads help text from the
 * enum property of the status register in the global attribute list.
 */
package com.ellelix.profile.udl;

import android.content.Context;

import com.ellelix.application.Global;
import com.ellelix.help.HelpItem;
import com.ellelix.profile.DeviceReset;

public class UDL2
{
    public static final int PROFILE       = 13;

    public static final int ATTRIB_ControlRegister              = 8;
    public static final int ATTRIB_ErrorRegister                = 7;
    public static final int ATTRIB_PEEP                         = 14;
    public static final int ATTRIB_WheelChock                   = 33;
    public static final int ATTRIB_VehicleDetection             = 32;
    public static final int ATTRIB_TrafficLigthOut              = 30;
    public static final int ATTRIB_Trafficlight_Outside         = 30;
    public static final int ATTRIB_Operate                      = 27;
    public static final int ATTRIB_DoorLatch                    = 35;
    public static final int ATTRIB_DoorClosingSensor            = 34;
    public static final int ATTRIB_DoorState                    = 34;
    public static final int ATTRIB_ButtonConfiguration          = 100;


    public static final int ATTRIB_ClientVersionMain            = 102;
    public static final int ATTRIB_ClientVersionSub             = 103;

    /**
     * The 32-bit signature is stored as two 16-bit words, the high word in attribute 251 and the
     * low word in 250; UDL2_settings joins them as (high << 16) | low.
     */
    public static final int ATTRIB_SignatureHigh = 251;
    public static final int ATTRIB_SignatureLow  = 250;
    public static final int ATTRIB_FeatureBits   = 0;
    public static final int ATTRIB_FirmwareVersion  = 22;
    public static final int ATTRIB_StatusRegister  = 28;
    public static final int ATTRIB_FirmwareBuildNumber  = 101;
    /**
     * Returned by Udl2Reset.getAckTimeout in place of the default timeout.
     */
    public static final int FirmwareResetTimeout = 10000;


    public static final Boolean supportsRESET = true;
    public static final int VALUE_OpenDoorDetected	= 0x000F;

    public static final int VALUE_DoorClosed        = 0;
    public static final int VALUE_DoorOpen          = 1;
    public static final int VALUE_DoorStatusNotOpen = 0;
    public static final int VALUE_DoorStatusOpen    = 1;

    /**
     * Status values in which UDL2_settings.isAttributeChangeEnabled allows changes; any other
     * status blocks them.
     */
    public static final int[] VALUE_StatusIdle = {
            0x04,   //UDLSystemStateHome := 4;
            0x05    //UDLSystemStateReady := 5;
    };

    public static final int VALUE_StatusExtended = 0x000A;
    public static final int VALUE_StatusHome = 0x0004;
    public static final int VALUE_StatusReady  = 0x0005;

    public static final int VALUE_TrafficLightRed = 0;
    public static final int VALUE_TrafficLightGreen = 1;
    public static final int VALUE_TrafficLight_Green = 1;
    public static final int VALUE_VehicleNone = 0;
    public static final int VALUE_VehiclePresent = 1;
    public static final int VALUE_WheelChockOrVehicle = 0x0010;
    public static final int VALUE_WheelChockPresent = 1;
    public static final int VALUE_WrongFloatingPosition = 0x0012;
    /**
     * Base added to the error register when the status is VALUE_ERROR_STATE, e.g. error 5 gives
     * status 0x0A05.
     */
    public static final int VALUE_ProcessError = 0x0A00;

    public static final int CONFIG_Up = 0x0001;
    public static final int CONFIG_Return = 0x0002;
    public static final int CONFIG_Shelter = 0x0020;
    public static final int CONFIG_Extend = 0x0004;
    public static final int CONFIG_Retract = 0x0008;
    public static final int CONFIG_BlindDown = 0x0040;
    public static final int CONFIG_BlindUp = 0x0080;
    public static final int CONFIG_Lower = 0x0010;

    /**
     * Up, Return, Extend, Retract and Shelter together: 0x01 + 0x02 + 0x04 + 0x08 + 0x20 = 0x2F.
     */
    public static final int CONFIG_Default = 0x002F;

    /**
     * 0x21 in the status register makes UDL2_settings report an error state; 3 is the status
     * Udl2Reset waits for before it confirms a reset.
     */
    public static final int VALUE_ERROR_STATE = 0x0021;
    public static final int VALUE_REBOOT_STATE = 0x0003;


    public static final int OPER_REGISTER_CpuReset  = 0x0008;

    // PEEP Register Values
    public static final int VALUE_PEEP_Door 			= 0x0100;
    public static final int VALUE_PEEP_Shelter 			= 0x0080;
    public static final int VALUE_PEEP_Sirene 			= 0x0040;
    public static final int VALUE_PEEP_DockLight 		= 0x0020;
    public static final int VALUE_PEEP_WheelChock 		= 0x0001;
    public static final int VALUE_PEEP_VehicleDetect 	= 0x0002;
    public static final int VALUE_PEEP_Fence 		 	= 0x0004;
    public static final int VALUE_PEEP_TrafficLightOut 	= 0x0008;
    public static final int VALUE_PEEP_TrafficLigthIn	= 0x0010;

    /**
     * Threshold that UDL2_settings compares against the client main version to decide signature
     * support.
     */
    public static final int FIRMWARE_SupportsSignature = 0;

    public static final int Operate_Shelter = 3;
    public static final int Operate_Return = 2;
    public static final int Operate_Up = 6;
    public static final int Operate_Left = 4;
    public static final int Operate_Right = 5;

    /**
     * Assumes the global list has a property for attribute 28 that carries an enum property; a
     * missing link anywhere in the chain throws a NullPointerException.
     */
    public static HelpItem getStatusHelp()
    {
        return Global.getInstance().getAttributeList().getAttributeProperty( ATTRIB_StatusRegister ).getEnumProperty().getHelpItem();
    }

    /**
     * Returns null; no reset object is created here.
     */
    public static DeviceReset createResetInterface( Context context )
    {
        return null;
    }

}
