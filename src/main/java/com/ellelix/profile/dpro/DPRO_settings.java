/*
 * Holds the attribute list of a profile-11 door drive and turns its raw values into the answers
 * the rest of the app asks for: door state, error, firmware, features, PIN protection and OEM
 * signature. The plain constructor serves a connected device; the two-argument one builds an
 * offline list. load fills the properties, then readRequiredAttributes fetches the PIN, lock,
 * dip-switch and signature values that isSettable and the signature methods rely on. Until both
 * PIN values are valid, isSettable refuses every write.
 */
package com.ellelix.profile.dpro;

import com.ellelix.application.Global;
import com.ellelix.events.EnRequest;
import com.ellelix.events.ServiceRequest;
import com.ellelix.profile.AttributePropertyList;
import com.ellelix.profile.DeviceRecord;
import com.ellelix.util.NiLog;

import java.util.Arrays;
import java.util.List;

public class DPRO_settings extends AttributePropertyList
{
	private final Global gData = Global.getInstance();
	
	/**
	 * isSettable refuses these even when they are not read-only: the operate command, both
	 * signature halves and the dead-man register.
	 */
	private final List<Integer> mustNotBeSet = Arrays.asList(DPRO.ATTRIB_Operate, 
			DPRO.ATTRIB_SignatureLow, DPRO.ATTRIB_SignatureHigh, DPRO.ATTRIB_DeadManOperation);

	private final static List<Integer> limitsAdjust = Arrays.asList(
			DPRO.ATTRIB_UpperLimit, DPRO.ATTRIB_LowerLimit, DPRO.ATTRIB_HalfHighLimit);

	/**
	 * The values load checks for; readRequiredAttributes asks for all of them in one group query.
	 */
	private final int [] requiredAttributes = { 
			DPRO.ATTRIB_DipSwitchSettings, DPRO.ATTRIB_PINC1, DPRO.ATTRIB_PINC2, 
			DPRO.ATTRIB_OPERATELOCK, DPRO.ATTRIB_SignatureHigh, DPRO.ATTRIB_SignatureLow
	};

	public DPRO_settings()
	{
		activeProfile = DPRO.PROFILE;
	}

	public DPRO_settings(int profile, int firmware)
	{
		isOffline = true;	// a file's list: load must not query or write the device
		if (firmware < DPRO.FIRMWARE_SupportsFeatureE)
		{
			// Older firmware lacks this feature bit, so it is forced on before load stores the
			// mask: profile 0x02 with firmware 110 becomes 0x06.
			profile |= DPRO.FEATURE_ElectronicLimitSwitch;
			NiLog.e("DPRO", "======= Limit switch feature hack active for version %d", firmware);
		}
		load(profile, firmware);
	}

	/**
	 * The checks run in order: full access, writable and not blocked, both PINs known, then the
	 * offline, lock and PIN rules; failing any one of them gives false.
	 */
	@Override
	public boolean isSettable(int attribute)
	{
		if (accessLevel() != AccessLevelAll)
			return false;

		if (! isReadOnly(attribute) && ! mustNotBeSet.contains(attribute))
		{
			if (!hasValidData(DPRO.ATTRIB_PINC1) || !hasValidData(DPRO.ATTRIB_PINC2))
				return false;

			if (isOffline)
				return (attribute != DPRO.ATTRIB_PINC2 && attribute != DPRO.ATTRIB_PINC1);

			// isOperationLocked also answers true while the lock value is not yet valid, so the
			// upper and lower limits stay blocked until the lock has been read.
			if ((attribute == DPRO.ATTRIB_UpperLimit || attribute == DPRO.ATTRIB_LowerLimit) && isOperationLocked())
				return false;

			// Once PINC2 is set, a matching PINC1 is required
			int pinc2 = getAttributeValue(DPRO.ATTRIB_PINC2);

			// Example: with PINC2 1234 and PINC1 0 only PINC1 may be set; once PINC1 is also 1234,
			// all other writable attributes open up.
			return ((attribute == DPRO.ATTRIB_PINC1) || (pinc2 == 0) || (pinc2 == getAttributeValue(DPRO.ATTRIB_PINC1)));
		}
		return false;
	}

	public static boolean isLimitsAdjust(int attribute)
	{
		return limitsAdjust.contains(attribute);
	}

	@Override
	public void load(int profile, int firmware)
	{
		// The firmware and feature mask passed in are stored as attribute values after the
		// properties load, so getFirmwareVersion and isFeature read them back from the list.
		loadAttributeProperties(DPRO.PROFILE, profile, formatFirmwareVersion(firmware));
		setAttributeValue(DPRO.ATTRIB_FirmwareVersion, firmware, true);
		setAttributeValue(DPRO.ATTRIB_FeatureBits, profile, true);

		if (!checkRequiredAttributes(requiredAttributes))
		{
			NiLog.d("DPRO-SETTINGS", "Reading required attributes");
			// Clearing the flag lets readRequiredAttributes send its requests again after a
			// reload.
			requiredAttributesReadStarted = false;
			readRequiredAttributes();
		}
		else
		{
			NiLog.d("DPRO-SETTINGS", "Required attributes are ready");
		}
	}

	public DPRO.enDoorstate getDoorState()
	{
		// Raw values 1 to 5 map to a state; 0 and any other value give Door_Undefined, and
		// Door_Error is never returned here.
		switch(getAttributeValue(DPRO.ATTRIB_DoorState))
		{
		case 1: return DPRO.enDoorstate.Door_Closed; 
		case 2: return DPRO.enDoorstate.Door_Middle;
		case 3: return DPRO.enDoorstate.Door_Open;
		case 4: return DPRO.enDoorstate.Door_Opening;
		case 5: return DPRO.enDoorstate.Door_Closing;
		default: return DPRO.enDoorstate.Door_Undefined;
		}
	}

	@Override
	public int accessLevel()
	{
		if (gData.authenticate.isOptionSet(Global.OPTION_DoorAll))
			return AccessLevelAll;
		else if (gData.authenticate.isOptionSet(Global.OPTION_DoorReadOnly))
			return AccessLevelReadOnly;
		else
			return AccessLevelNone;
	}
	
	@Override
	public int confirmBulkSet(int featureMask, int firmwareVersion, int firmwareBuild)
	{
		// Without full access the bulk set is refused before any firmware comparison.
		if (accessLevel() != AttributePropertyList.AccessLevelAll)
			return BulkSetNotGranted;
		
		// Only the firmware is compared: a source version equal to or older than the device's
		// matches. The feature mask and build are not checked.
		return 
			(firmwareVersion <= getFirmwareVersion() ? BulkSetMatch : BulkSetFirmwareMismatch);
	}

	@Override
	public int getErrorNumber()
	{
		// Returns the error-number attribute unmasked, or 0 whenever isErrorState is false.
		if (isErrorState())
		{
			int errorValue = getAttributeValue(DPRO.ATTRIB_ErrorNumber);
			if (errorValue!=0) return errorValue;
		}
		return 0;
	}

	@Override
	public boolean isErrorState()
	{
		// Both the flag bit 0x80 of the error state and a non-zero error number are needed.
		return ((getAttributeValue(DPRO.ATTRIB_ErrorState)& DPRO.ERROR_FLAG_MASK)!=0 && getAttributeValue(DPRO.ATTRIB_ErrorNumber)!=0);
	}

	@Override
	public int getDeviceSerial()
	{
		return getAttributeValue(DPRO.ATTRIB_DeviceSerial);
	}

	@Override
	public String getDeviceSerialString()
	{
		return String.format("%d", getDeviceSerial());
	}

	@Override
	public int getFirmwareVersion()
	{
		return getAttributeValue(DPRO.ATTRIB_FirmwareVersion);
	}

	@Override
	public int getFirmwareBuild()
	{
		return getAttributeValue(DPRO.ATTRIB_ProfileVersion);
	}

	@Override
	public boolean isFeature(int feature)
	{
		// Below firmware 117 the electronic limit switch counts as present whatever the bits say;
		// a mask with several bits is true when any one of them is set.
		if ((feature & DPRO.FEATURE_ElectronicLimitSwitch)!=0)
		{
			if (getAttributeValue(DPRO.ATTRIB_FirmwareVersion) < DPRO.FIRMWARE_SupportsFeatureE)
			return true;
		}
		return (getAttributeValue(DPRO.ATTRIB_FeatureBits)& feature) != 0;
	}

	@Override
	public boolean isPinProtected()
	{
		// Levels at or below read-only never report protection; above that, protection means PINC2
		// cannot be set.
		if (accessLevel() > AttributePropertyList.AccessLevelReadOnly)
			return ! isSettable(DPRO.ATTRIB_PINC2);
		return false;
	}

	@Override
	public Integer initiateBatchProgramming()
	{
		// The list is marked invalid before the batch-programming request goes out against the
		// feature-bits attribute.
		setListValidity(false);
		ServiceRequest.send(EnRequest.REQ_GetValue, new DeviceRecord(DPRO.PROFILE, DPRO.ATTRIB_FeatureBits, DPRO.VALUE_INITIATE_BATCH_PROG, 1));
		NiLog.d("DPRO-SETTINGS", "List invalidated");
		return 3;
	}

	/**
	 * Any argument other than 1 selects the low half: with APP_Signature 0x12345678, high gives
	 * 0x1234 and low gives 0x5678.
	 */
	private int sigPartAid(int high) { return high == 1 ? DPRO.ATTRIB_SignatureHigh : DPRO.ATTRIB_SignatureLow; }
	private int sigPartVal(int high) { return ((high == 1) ? gData.APP_Signature>>16 & 0xFFFF : gData.APP_Signature & 0xFFFF); }

	@Override public boolean isOemSignatureSupported() { return getFirmwareVersion() >= DPRO.FIRMWARE_SupportsSignature; }
	@Override public DeviceRecord getOemSignature(int high) { return new DeviceRecord(DPRO.PROFILE, sigPartAid(high)); }
	@Override public DeviceRecord setOemSignature(int high) { return new DeviceRecord(DPRO.PROFILE, sigPartAid(high), sigPartVal(high), (high == 1 ? 1 : 0)); }
	@Override public boolean verifyOemSignature(DeviceRecord record, int high)
	{
		return record.getProfile() == DPRO.PROFILE 
				&& record.getAttributeId() == sigPartAid(high)
				&& record.getValue() == sigPartVal(high);
	}

	@Override public int getOemSignatureValue()
	{
		int sig;
		// Both halves must be valid or the result is -1; high 0x1234 and low 0x5678 give
		// 0x12345678.
		if (hasValidData(DPRO.ATTRIB_SignatureLow) && hasValidData(DPRO.ATTRIB_SignatureHigh))
			sig = getAttributeValue(DPRO.ATTRIB_SignatureHigh)<<16 | getAttributeValue(DPRO.ATTRIB_SignatureLow);
		else
			sig = -1;
		return sig;
	}

	@Override
	public void clearOemSignature()
	{
		// Marking both halves invalid makes getOemSignatureValue return -1.
		setValidData(DPRO.ATTRIB_SignatureLow, false);
		setValidData(DPRO.ATTRIB_SignatureHigh, false);
	}


	@Override
	public boolean readRequiredAttributes()
	{
		// Only the first call after the flag is cleared sends anything; later calls just report
		// whether the required values are present.
		if (! requiredAttributesReadStarted)
		{
			requiredAttributesReadStarted = true;
			if (! isOffline)
			{
				// PINC1 is written as 0 before the group query goes out, and the query's reply
				// carries both PIN values that isSettable compares.
				ServiceRequest.send(EnRequest.REQ_SetValue, new DeviceRecord(DPRO.PROFILE, DPRO.ATTRIB_PINC1, 0));
				ServiceRequest.send(EnRequest.REQ_QueryGroup, buildAttributeItemList(requiredAttributes));
			}
			else
			{
				// With no device to ask, the dip-switch value is filled in locally.
				setAttributeValue(DPRO.ATTRIB_DipSwitchSettings, 2, true);
				clearChanged();
			}
		}
		return checkRequiredAttributes(requiredAttributes);
	}

	@Override
	public void monitorSetValue(int attribute, int value, boolean valid)
	{
	}

	@Override
	public boolean isOperationLocked()
	{
		if (hasValidData(DPRO.ATTRIB_OPERATELOCK))
		{
			int value = getAttributeValue(DPRO.ATTRIB_OPERATELOCK);
			NiLog.d("DPRO-SETTINGS", "door lock %s", value != 0 ? "is set" : "not locked");
			return value != 0;
		}
		NiLog.d("DPRO-SETTINGS", "door lock not yet valid, assume locked");
		return true;
	}

	@Override
	public int getBuildAttributeId()
	{
		return DPRO.ATTRIB_FirmwareVersion;
	}

	@Override
	public String getDeviceShortName()
	{
		return "ID";
	}
}
