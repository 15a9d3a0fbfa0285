/*
 * Constants for profile 0: attribute numbers, device-state and access values, feature bits and
 * heartbeat values, plus a reset-interface factory. SYSPR_Settings reads its firmware version,
 * feature word and signature through these numbers.
 */
package com.ellelix.profile.sys;

import android.content.Context;

import com.ellelix.profile.DeviceReset;

public class SYSPR
{
    public static final int PROFILE           = 0;
    public static final int POLL_PROFILE      = 255;
    public static final String NAME           = "IDOOR";
    public static final Boolean SupportsRESET = false;

    // Attribute list
    public static final int ATTRIB_FeatureBits     = 0;
    public static final int ATTRIB_Heartbeat       = 0;
    public static final int ATTRIB_DeviceState     = 3;
    public static final int ATTRIB_ProfileMask     = 4;
    public static final int ATTRIB_DeviceName		 = 12;
    /**
     * Attribute 14 holds the signature value that SYSPR_Settings.getOemSignatureValue reads.
     */
    public static final int ATTRIB_OEM_Signature   = 14;
    public static final int ATTRIB_OEM_SignatureCommand = 15;
    public static final int ATTRIB_SPI_Overrun = 34;
    public static final int ATTRIB_SPI_CRC     = 33;
    public static final int ATTRIB_RestartCounter     = 32;

    /**
     * Attribute 22 holds the firmware version, and SYSPR_Settings reports it as both version and
     * build.
     */
    public static final int ATTRIB_FirmwareVersion = 22;
    public static final int ATTRIB_HardwareVersion = 21;
    public static final int ATTRIB_EnableAccess    = 20;

    public static final int ATTRIB_BLE_FirmwareVersion    = 52;
    public static final int ATTRIB_BLE_PowerLevel = 51;
    public static final int ATTRIB_BLE_PowerAmp = 50;

    public static final int VALUE_StateOffline      = 0x0000;
    public static final int VALUE_StateInitializing = 0x0001;
    public static final int VALUE_StateReady        = 0x0002;
    public static final int VALUE_AllowPeepSet      = 0x0020;
    public static final int VALUE_UnknownAttribute  = 0x8000;
    public static final int STD_PROFILE             = 0;

    // Feature Bits
    public static final int FEATURE_Temperature     = 0x01;
    public static final int FEATURE_Camera          = 0x02;
    public static final int FEATURE_Authentication  = 0x04;
    public static final int FEATURE_BluetoothLE     = 0x04;
    public static final int VALUE_FeatureSensor1    = 0x0001;
    public static final int VALUE_FeatureSensor2    = 0x0002;
    public static final int VALUE_FeatureK63Le      = 0x0010;

    // Access Levels
    public static final int VALUE__EnableAccess_Fail = 0x0000;
    /**
     * OK and OPEN differ only in bit 24, 0x00FFFFFF against 0x01FFFFFF.
     */
    public static final int VALUE__EnableAccess_OK   = 0x00FFFFFF;
    public static final int VALUE__EnableAccess_OPEN = 0x01FFFFFF;

    // Heartbeat values
    public static final int VALUE__Heartbeat_Request  = 0;
    public static final int VALUE__Heartbeat_Response = 1;

    /**
     * Returns null, so this profile provides no reset interface, in line with SupportsRESET being
     * false.
     */
    public static DeviceReset createResetInterface( Context context )
    {
        return null;
    }

}
