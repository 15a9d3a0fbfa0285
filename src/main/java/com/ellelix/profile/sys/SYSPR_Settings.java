/*
 * Read-only settings for profile 0. load loads the standard profile's properties and then asks the
 * service for the firmware version and feature word, once per instance and only when online;
 * readRequiredAttributes takes its result from checkRequiredAttributes on that same list. Firmware
 * version and build both come from attribute 22, signature support from the 0x20 feature bit, and
 * the signature value from attribute 14, with -1 when that attribute has no valid data.
 */
package com.ellelix.profile.sys;

import com.ellelix.application.Global;
import com.ellelix.events.EnRequest;
import com.ellelix.events.ServiceRequest;
import com.ellelix.profile.AttributePropertyList;
import com.ellelix.profile.DeviceRecord;
import com.ellelix.util.NiLog;

public class SYSPR_Settings extends AttributePropertyList
{
    /**
     * Attributes fetched as one group request: firmware version (22) and feature word (0).
     */
    private final int[] requiredAttributes = { SYSPR.ATTRIB_FirmwareVersion, SYSPR.ATTRIB_FeatureBits };

    public SYSPR_Settings()
    {
        activeProfile = SYSPR.PROFILE;
    }

    @Override
    public boolean isErrorState()
    {
        return false;
    }

    @Override
    public String getDeviceSerialString()
    {
        return null;
    }

    @Override
    public String getDeviceShortName()
    {
        return null;
    }

    @Override
    public int getFirmwareVersion()
    {
        // Version and build are the same value, the raw content of attribute 22.
        return getFirmwareBuild();
    }

    @Override
    public int getFirmwareBuild()
    {
        return getAttributeValue( SYSPR.ATTRIB_FirmwareVersion );
    }

    @Override
    public int getErrorNumber()
    {
        return 0;
    }

    @Override
    public int getBuildAttributeId()
    {
        return SYSPR.ATTRIB_FirmwareVersion;
    }

    @Override
    public int getDeviceSerial()
    {
        return 0;
    }

    @Override
    public boolean isSettable( int aid )
    {
        // No attribute of this profile can be set through this list.
        return false;
    }

    @Override
    public boolean isFeature( int flag )
    {
        // Only the 0x20 bit of the feature word is evaluated
        return hasValidData( SYSPR.ATTRIB_FeatureBits ) ? (getAttributeValue( SYSPR.ATTRIB_FeatureBits ) & 0x20) != 0 : false;
    }

    @Override
    public int confirmBulkSet( int featureMask, int firmwareVersion, int firmwareBuild )
    {
        return 0;
    }

    @Override
    public void load( int featureMask, int firmwareVersion )
    {
        // STD_PROFILE and PROFILE are both 0, so this loads the properties for this class's own
        // profile.
        loadAttributeProperties( SYSPR.STD_PROFILE, featureMask, formatFirmwareVersion( firmwareVersion ) );
        readRequiredAttributes();
    }

    @Override
    public boolean readRequiredAttributes()
    {
        // Prevent sending multiple request groups to the service
        //
        if (!requiredAttributesReadStarted)
        {
            // The flag is set before the offline check, so an instance that starts offline never
            // sends the group request, even if isOffline later becomes false.
            requiredAttributesReadStarted = true;
            if (!isOffline )
            {
                ServiceRequest.send( EnRequest.REQ_QueryGroup, buildAttributeItemList( requiredAttributes ) );
            }
        }
        return checkRequiredAttributes( requiredAttributes );
    }

    @Override
    public boolean isOemSignatureSupported()
    {
        // isFeature tests only bit 0x20, so this is true exactly when the feature word is valid
        // and has that bit set.
        return isFeature( SYSPR.FEATURE_Authentication );
    }

    @Override
    public DeviceRecord getOemSignature( int sigPart )
    {
        return null;
    }

    @Override
    public DeviceRecord setOemSignature( int sigPart )
    {
        return null;
    }

    @Override
    public boolean verifyOemSignature( DeviceRecord signatureRecord, int sigPart )
    {
        return false;
    }

    @Override
    public int getOemSignatureValue()
    {
        return hasValidData( SYSPR.ATTRIB_OEM_Signature ) ? getAttributeValue( SYSPR.ATTRIB_OEM_Signature ) : -1;
    }

    @Override
    public void clearOemSignature()
    {
        // After this, getOemSignatureValue returns -1 until attribute 14 is marked valid again.
        setValidData( SYSPR.ATTRIB_OEM_Signature, false );
    }

    @Override
    public void monitorSetValue( int aid, int value, boolean wasValid )
    {
        if (Global.getInstance().DEBUG_STD_PROFILE)
        {
            NiLog.d( "STDP", "Set %3d to %d", aid, value );
        }
    }

}
