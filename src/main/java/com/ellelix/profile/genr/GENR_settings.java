/*
 * Attribute settings for profile 14 that mostly answer with fixed values: the status, serial,
 * firmware and error getters return constants, every attribute reports as settable, and
 * readRequiredAttributes succeeds without sending any device request. Only the three-argument
 * constructor loads attribute properties, passing on the feature mask and version. Signature
 * records are built from sigPartAid and sigPartVal, which return -1 for every part, so get, set
 * and verify all use attribute -1 and value -1.
 */
package com.ellelix.profile.genr;

import com.ellelix.profile.AttributePropertyList;
import com.ellelix.profile.DeviceRecord;

public class GENR_settings extends AttributePropertyList
{
    /**
     * Sets only the active profile; no properties are loaded and activeFeatureMask is not
     * assigned.
     */
    public GENR_settings( int baseType )
    {
        activeProfile = baseType;
    }

    /**
     * Stores the feature mask, then loads properties for the given features and version.
     */
    public GENR_settings( int baseType, int genrFeatures, int genrVersion )
    {
        activeProfile  = baseType;
        activeFeatureMask = genrFeatures;
        load( genrFeatures, genrVersion );
    }

    @Override
    public boolean isErrorState()
    {
        return false;
    }

    @Override
    public String getDeviceSerialString()
    {
        return "";
    }

    @Override
    public String getDeviceShortName()
    {
        return "GenR";
    }

    @Override
    public int getFirmwareVersion()
    {
        return 0;
    }

    @Override
    public int getFirmwareBuild()
    {
        return 0;
    }

    @Override
    public int getErrorNumber()
    {
        return 0;
    }

    @Override
    public int getBuildAttributeId()
    {
        return GENR.ATTRIB_FirmwareVersion;
    }

    @Override
    public int getDeviceSerial()
    {
        return 0;
    }

    @Override
    public boolean isSettable( int aid )
    {
        return true;
    }

    @Override
    public boolean isFeature( int flag )
    {
        return false;
    }

    @Override
    public int confirmBulkSet( int featureMask, int firmwareVersion, int firmwareBuild )
    {
        return 0;
    }

    @Override
    public boolean readRequiredAttributes()
    {
        return true;
    }

    @Override
    public boolean isOemSignatureSupported()
    {
        return false;
    }

    @Override
    public int getOemSignatureValue()
    {
        return 0;
    }

    @Override
    public void clearOemSignature()
    {
    }

    private int sigPartAid( int part )
    {
        return -1;
    }

    private int sigPartVal( int part )
    {
        return -1;
    }

    @Override
    public DeviceRecord getOemSignature( int part )
    {
        return new DeviceRecord( GENR.PROFILE, sigPartAid( part ) );
    }

    @Override
    public DeviceRecord setOemSignature( int part )
    {
        return new DeviceRecord( GENR.PROFILE, sigPartAid( part ), sigPartVal( part ) );
    }

    /**
     * True only when the record has profile 14, attribute -1 and value -1, the same pair that
     * setOemSignature writes.
     */
    @Override
    public boolean verifyOemSignature( DeviceRecord signatureRecord, int part )
    {
        return signatureRecord.getProfile() == GENR.PROFILE &&
               signatureRecord.getAttributeId() == sigPartAid( part ) &&
               signatureRecord.getValue() == sigPartVal( part );
    }

    @Override
    public void monitorSetValue( int aid, int value, boolean wasValid )
    {
    }
}
