/*
 * Attribute settings for profile 13 that gate access on the user's authentication options and keep
 * the status register meaningful. load fills the property list, seeds firmware version and feature
 * bits from the given values, then requests the required group once when online. monitorSetValue
 * reacts to each value change: in error state it rewrites the status as 0x0A00 plus the error
 * number, and for version attributes it announces a profile version change unless the value was
 * already valid and is unchanged. The signature is sent and checked as two 16-bit words taken from
 * the application signature.
 */
package com.ellelix.profile.udl;

import com.ellelix.application.Global;
import com.ellelix.events.EnEvent;
import com.ellelix.events.EnRequest;
import com.ellelix.events.ServiceRequest;
import com.ellelix.events.ServiceResponse;
import com.ellelix.profile.AttributeProperty;
import com.ellelix.profile.AttributePropertyList;
import com.ellelix.profile.DeviceRecord;
import com.ellelix.util.NiLog;

public class UDL2_settings extends AttributePropertyList
{
    private final String TAG = "UDL2_settings";
    private final Global gData = Global.getInstance();

    /**
     * Fetched together in one group request; readRequiredAttributes checks this same list.
     */
    private final int[] requiredAttributes = {
            UDL2.ATTRIB_StatusRegister,
            UDL2.ATTRIB_ButtonConfiguration,
            UDL2.ATTRIB_PEEP,
            UDL2.ATTRIB_FirmwareVersion,
            UDL2.ATTRIB_ClientVersionMain,
            UDL2.ATTRIB_ClientVersionSub
    };

    public UDL2_settings()
    {
        activeProfile = UDL2.PROFILE;
    }

    /**
     * Builds a list from stored values: isOffline is set before load, so loading marks the request
     * as started without querying any device.
     */
    public UDL2_settings( int enrFeatures, int enrVersion )
    {
        isOffline = true;   // a file's list: load must not query the device
        load( enrFeatures, enrVersion );
    }

    @Override
    public void load( int enrFeatures, int enrVersion )
    {
        loadAttributeProperties( UDL2.PROFILE, enrFeatures, formatFirmwareVersion( enrVersion ) );
        // Marked valid with the passed values so that version and feature bits are available
        // without waiting for the device.
        setAttributeValue( UDL2.ATTRIB_FirmwareVersion, enrVersion, true );
        setAttributeValue( UDL2.ATTRIB_FeatureBits, enrFeatures, true );
        readRequiredAttributes();
    }

    @Override
    public int accessLevel()
    {
        // LevelerAll is checked first, so it wins when both options are set.
        if ( gData.authenticate.isOptionSet( Global.OPTION_LevelerAll ))
        {
            return AccessLevelAll;
        }

        if ( gData.authenticate.isOptionSet( Global.OPTION_LevelerReadOnly ))
        {
            return AccessLevelReadOnly;
        }
        return AccessLevelNone;
    }

    @Override
    public int confirmBulkSet( int featureMask, int firmwareVersion, int firmwareBuild )
    {
        // Bulk setting is granted only at full access; the mask, version and build are not
        // compared.
        return (accessLevel() == AccessLevelAll ) ? BulkSetMatch : BulkSetNotGranted;
    }

    @Override
    public int getFirmwareVersion()
    {
        return getAttributeValue( UDL2.ATTRIB_FirmwareVersion );
    }

    @Override
    public int getFirmwareBuild()
    {
        // The build number is the client main version, not ATTRIB_FirmwareBuildNumber.
        return getAttributeValue( UDL2.ATTRIB_ClientVersionMain );
    }

    /**
     * E.g. main version 3 and sub version 7 give "3V7".
     */
    @Override
    public String getCustomFirmwareVersionString()
    {
        // MAIN VERSION V SUB VERSION
        return String.format( "%dV%d",
                getAttributeValue( UDL2.ATTRIB_ClientVersionMain ),
                getAttributeValue( UDL2.ATTRIB_ClientVersionSub )
        );
    }

    @Override
    public void monitorSetValue( int aid, int prevValue, boolean wasValid )
    {
        Boolean selectPage = false;
        // Value after the change; prevValue is the value before it.
        int value = getAttributeValue( aid );
        switch( aid )
        {
            // When either register changes, an error status (0x21) is replaced by 0x0A00 plus the
            // error register, e.g. error 7 gives 0x0A07, after which isErrorState reads false for
            // any error number from 0 up.
            case UDL2.ATTRIB_ErrorRegister:
            case UDL2.ATTRIB_StatusRegister:
                if( isErrorState() )
                {
                    AttributeProperty attrib = getAttributeProperty( UDL2.ATTRIB_StatusRegister );
                    if( attrib != null )
                        attrib.setValue( UDL2.VALUE_ProcessError + getAttributeValue( UDL2.ATTRIB_ErrorRegister ), true );
                }
                break;

            case UDL2.ATTRIB_FirmwareVersion:
            case UDL2.ATTRIB_FirmwareBuildNumber:
            case UDL2.ATTRIB_ClientVersionMain:
            case UDL2.ATTRIB_ClientVersionSub:
                NiLog.d( TAG, "Updated 13:%03d from %d to %d - %s",
                        aid, prevValue, value, wasValid ? "Was valid" : "Is new" );

                // A re-read that returns the same valid value raises no event; a first value or a
                // changed value does.
                if ( wasValid && value == prevValue )
                {
                    return;
                }
                ServiceResponse.send( EnEvent.EVT_ProfileVersionChanged, UDL2.PROFILE );
                break;
        }
    }

    @Override
    public String getDeviceShortName()
    {
        return "DL";
    }

    @Override
    public String getDeviceSerialString()
    {
        return null;
    }

    @Override
    public String toString()
    {
        return getDeviceShortName();
    }

    @Override
    public boolean isSettable( int aid )
    {
        // Every attribute is read-only below full access, and PEEP also needs the EnablePEEP
        // option.
        if ( accessLevel() != AccessLevelAll )
        {
            return false;
        }
        if ( aid == UDL2.ATTRIB_PEEP )
        {
            return gData.authenticate.isOptionSet( Global.OPTION_EnablePEEP );
        }

        return true;
    }

    @Override
    public int getBuildAttributeId()
    {
        return UDL2.ATTRIB_FirmwareVersion;
    }

    @Override
    public int getDeviceSerial()
    {
        return 0;
    }

    @Override
    public boolean isFeature( int flag )
    {
        return false;
    }

    @Override
    public int getErrorNumber()
    {
        return getAttributeValue( UDL2.ATTRIB_ErrorRegister );
    }

    @Override
    public boolean isErrorState()
    {
        return( getAttributeValue( UDL2.ATTRIB_StatusRegister ) == UDL2.VALUE_ERROR_STATE );
    }


    @Override
    public boolean isOemSignatureSupported()
    {
        // FIRMWARE_SupportsSignature is 0, so any non-negative client main version counts as
        // supporting signatures.
        return ( getFirmwareBuild() >= UDL2.FIRMWARE_SupportsSignature );
    }

    @Override
    public boolean readRequiredAttributes()
    {
        // Prevent sending multiple request groups to the service
        //
        if ( ! requiredAttributesReadStarted )
        {
            requiredAttributesReadStarted = true;
            if ( !isOffline)
            {
                ServiceRequest.send( EnRequest.REQ_QueryGroup, buildAttributeItemList( requiredAttributes ) );
            }
        }
        return checkRequiredAttributes( requiredAttributes );
    }

    @Override
    public int getOemSignatureValue()
    {
        // Both words must be valid, e.g. high 0x1234 and low 0x5678 give 0x12345678; otherwise the
        // result is -1.
        return ( hasValidData( UDL2.ATTRIB_SignatureLow ) && hasValidData( UDL2.ATTRIB_SignatureHigh ) )
                ? (getAttributeValue( UDL2.ATTRIB_SignatureHigh ) << 16) | getAttributeValue( UDL2.ATTRIB_SignatureLow )
                : -1;
    }

    @Override
    public void clearOemSignature()
    {
        setValidData( UDL2.ATTRIB_SignatureLow, false );
        setValidData( UDL2.ATTRIB_SignatureHigh, false );
    }

    // Part 1 is the high word of the signature, any other part the low word
    private int sigPartAid( int part )
    {
        return (part == 1) ? UDL2.ATTRIB_SignatureHigh : UDL2.ATTRIB_SignatureLow;
    }

    /**
     * Splits the application signature into 16-bit words: 0x12345678 gives 0x1234 for part 1 and
     * 0x5678 for any other part.
     */
    private int sigPartVal( int part )
    {
        return (part == 1) ? (gData.APP_Signature >> 16) & 0xFFFF : gData.APP_Signature & 0xFFFF;
    }

    @Override
    public DeviceRecord getOemSignature( int part )
    {
        // A record without a value that names the attribute of the word to read.
        return new DeviceRecord( UDL2.PROFILE, sigPartAid( part ) );

    }

    @Override
    public DeviceRecord setOemSignature( int part )
    {
        // Carries the expected word for the part; verifyOemSignature compares a device record
        // against the same attribute and word.
        return new DeviceRecord( UDL2.PROFILE, sigPartAid( part ), sigPartVal( part ), 1 );
    }

    @Override
    public boolean verifyOemSignature( DeviceRecord signatureRecord, int part )
    {
        return signatureRecord.getProfile() == UDL2.PROFILE &&
                signatureRecord.getAttributeId() == sigPartAid( part ) &&
                signatureRecord.getValue() == sigPartVal( part );
    }

    @Override
    public boolean isAttributeChangeEnabled()
    {
        // Changes are allowed only while the status is home (4) or ready (5).
        int statusValue = getAttributeValue( UDL2.ATTRIB_StatusRegister );

        for (int idleStatus : UDL2.VALUE_StatusIdle)
        {
            if ( idleStatus == statusValue )
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public Integer initiateBatchProgramming()
    {
        // Asks the device for the feature bits and marks the list invalid so it is refreshed;
        // always returns 0.
        ServiceRequest.send( EnRequest.REQ_GetValue, new DeviceRecord( UDL2.PROFILE, UDL2.ATTRIB_FeatureBits ) );
        setListValidity( false );

        return 0;
    }
}
