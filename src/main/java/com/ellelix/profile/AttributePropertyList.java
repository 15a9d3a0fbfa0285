package com.ellelix.profile;

import com.ellelix.application.Global;
import com.ellelix.util.NiLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Parent class of any device list
 *
 */

public abstract class AttributePropertyList {
    private final String TAG = "AttrPropertyList";

    public static int BulkSetMatch = 0;
    public static int BulkSetProfileMismatch = 1;
    public static int BulkSetFirmwareMismatch = 2;
    public static int BulkSetBuildMismatch = 3;
    public static int BulkSetNotGranted = 4;
    public static int BulkSetEmptyList = 5;
    public static int BulkSetNotConnected = 99;

    private final Global gData = Global.getInstance();

    // access level definition
    public static int AccessLevelNone = 0;
    public static int AccessLevelReadOnly = 1;
    public static int AccessLevelAll = 99;

    private ArrayList<AttributeProperty> properties;

    public Boolean copyAttributes = false;
    public Boolean featureChanged = false;
    public Boolean haveVersion = false;
    public Boolean haveFeature = false;
    public Boolean isOffline = false;
    public Boolean isAuthenticated = false;
    public Boolean restartRequired = false;         // flag to remember the need for a restart
    /**
     * Written by isListComplete; see that method for the meaning of -1 and 0.
     */
    public int firstUnset = 0;
    public int validAttributes = 0;
    public int requestedVersion;
    public Boolean requiredAttributesRead = false;
    public Boolean requiredAttributesReadStarted = false;
    public Profile.InitState initState = Profile.InitState.None;

    private class SortOnGid implements Comparator<AttributeGroupListItem> {
        @Override
        public int compare(AttributeGroupListItem a, AttributeGroupListItem b) {
            return a.groupId.compareTo(b.groupId);
        }
    }

    public static final Boolean SKIP_InVisible = true;
    public int activeProfile = 0;
    public int activeFeatureMask = 0;
    public int requestedFeatureMask = 0;

    public abstract String getDeviceShortName();

    public abstract int getFirmwareVersion();

    public abstract int getFirmwareBuild();

    public abstract boolean isFeature(int requiredFeature);

    public abstract int getDeviceSerial();

    public abstract String getDeviceSerialString();

    public abstract boolean isErrorState();

    public abstract int getErrorNumber();

    public abstract int confirmBulkSet(int featureMask, int allowedFirmwareVersion, int allowedFirmwareBuild);

    public abstract boolean readRequiredAttributes();

    public abstract int getBuildAttributeId();

    public abstract boolean isSettable(int attributeId);

    public abstract void monitorSetValue(int ident, int oldValue, boolean wasValid);


    /**
     * Swaps in a freshly loaded definition list for the profile. Returns the new attribute count,
     * which is 0 when the database returns no list; in that case the copy, profile update and
     * notification are all skipped.
     */
    protected int loadAttributeProperties(int profile, int featureMask, String firmwareVersion) {
        // Holds the old list so its valid values can be carried into the new one. Once properties
        // is reassigned, nothing else references it.
        ArrayList<AttributeProperty> currentList = properties;  // keep the previous list
        properties = gData.attributeDatabase.loadProfile(profile, firmwareVersion, featureMask, this);
        if (isValid()) {
            if (copyAttributes && currentList != null) {
                // if the save attribute option is true, compare new and previous attributes and
                // update the new list with the already available valid values.
                copyAttributes = false;
                for (AttributeProperty attribute : currentList) {
                    // Only values that were valid before and whose ident still exists in the new
                    // definitions are copied. Each copy uses notify=true, so monitorSetValue runs
                    // for it.
                    if (attribute.hasValidData() && isAttributeDefined(attribute.getIdent())) {
                        setAttributeValue(attribute.getIdent(), attribute.getIntegerValue(), true);
                    }
                }
                NiLog.d(TAG, "Attribute values copied from previous settings");
            }

            // make sure that the active profile is set correctly
            activeProfile = profile;
            activeFeatureMask = featureMask;

            // write the current feature mask into the feature attribute
            setAttributeValue(getFeatureAttributeId(), featureMask, true);

            // notify observers that the attribute list was updated
            gData.lifeAttributeListUpdatedEvent(this);
        }
        return getAttributeCount();
    }

    public void load(int featureMask, int firmwareVersion) {
        // Reloads definitions for the current activeProfile with the firmware string "0.00". The
        // firmwareVersion argument is not passed on.
        loadAttributeProperties(activeProfile, featureMask, "0.00");
    }

    public abstract void clearOemSignature();

    public abstract DeviceRecord setOemSignature(int part);

    public abstract boolean verifyOemSignature(DeviceRecord deviceRecord, int part);

    public abstract DeviceRecord getOemSignature(int part);

    public abstract int getOemSignatureValue();

    public abstract boolean isOemSignatureSupported();

    public boolean isPinProtected() {
        return false;
    }

    /**
     * Order matters: loaded definitions take precedence over the feature/version flags, so a
     * non-empty list always reports DataDefintionLoaded.
     */
    public Profile.InitState updateInitState() {
        if (getAttributeCount() > 0) {
            initState = Profile.InitState.DataDefintionLoaded;
        } else if (haveFeature && haveVersion) {
            initState = Profile.InitState.GotFeatureAndVersion;
        } else
            initState = Profile.InitState.WaitForFeatureAndVersion;
        NiLog.d(TAG, "Profile %d InitState = %s", activeProfile, initState.toString());
        return initState;


    }

    public boolean isOperationLocked() {
        return false;
    }

    public String toString() {
        return getDeviceShortName();
    }


    /**
     * An unknown attribute, or a list where changes are disabled, is reported as read-only.
     */
    public boolean isReadOnly(int attributeId) {
        AttributeProperty attribute = getAttributeProperty(attributeId);
        if (attribute != null && isAttributeChangeEnabled())
            return attribute.isReadOnly();
        return true;
    }

    /*
       Method to override the attribute access level

     */

    public int accessLevel() {
        // The base class grants full access; subclasses override this to restrict it.
        return AccessLevelAll;
    }

    /**
     * Initializes a bulk programming operation. Sets all attribute entries
     * to invalid.
     *
     * @return 0
     */
    public Integer initiateBatchProgramming() {
        setListValidity(false);
        return 0;
    }

    // ========== ReadOnly handling


    public boolean isAttributeChangeEnabled() {
        return true;
    }

    public boolean isAttributeChangeEnabled(AttributeProperty attribute) {
        if (isAttributeChangeEnabled())
            return !attribute.isReadOnly();
        return false;
    }

    public boolean isAttributeChangeEnabled(AttributeProperty attribute, int override) {
        return !attribute.isReadOnly();
    }

    // ========== Feature handling

    public String getFeatureKey() {
        // Concatenates the codes of every feature whose mask shares at least one bit with
        // activeFeatureMask, in the order the database returns them.
        String featureKey = "";
        ArrayList<FeatureItem> featureList = gData.attributeDatabase.getFeatureList(activeProfile);
        for (FeatureItem item : featureList)
            if ((item.mask & activeFeatureMask) != 0)
                featureKey += item.code;

        // An empty featureKey is replaced with *

        return (featureKey.length() == 0) ? "*" : featureKey;
    }

    public ArrayList<FeatureItem> getActiveFeatureList() {
        return gData.attributeDatabase.getFeatureList(activeProfile, activeFeatureMask);
    }

    // ========= other methods

    public void setAttributeReadOnly(int attributeId) {
        AttributeProperty attribute = getAttributeProperty(attributeId);

        if (attribute != null) {
            attribute.setReadOnly();
        }
    }

    public boolean isValid() {
        return properties != null;
    }

    public int getAttributeValue(int attributeId) {
        AttributeProperty attribute = getAttributeProperty(attributeId);
        if (attribute != null)
            return attribute.getIntegerValue();
        return 0;
    }

    public String getStringValue(int attributeId) {
        AttributeProperty attribute = getAttributeProperty(attributeId);
        if (attribute != null)
            return attribute.getStringValue();
        return "";
    }

    /**
     * Set an attribute's value to device/memory
     *
     * @param attributeId id of the attribute to change
     * @param value       new attribute value
     * @param notify      Flag if an update notification should be sent to the device
     * @return true if the attribute exists in the list
     */

    public boolean setAttributeValue(int attributeId, int value, boolean notify) {
        // The old value and validity are read before setValue, so monitorSetValue sees the state
        // from before the change.
        AttributeProperty attribute = getAttributeProperty(attributeId);
        if (attribute != null) {
            int oldValue = attribute.getIntegerValue();


            boolean oldState = attribute.hasValidData();
            attribute.setValue(value, notify);

            // monitorSetValue runs only for notified writes. Silent writes change the value
            // without informing the subclass.
            if (notify)
                monitorSetValue(attributeId, oldValue, oldState);
        } else
            return false;
        return true;
    }

    /**
     * Gets the number of attributes in the internal attribute list.
     */

    public int getAttributeCount() {
        if (properties == null)
            return 0;
        else
            return properties.size();
    }


    /*
        Get the HasValidData attribute property of an attribute
     */

    public boolean hasValidData(int ident) {
        AttributeProperty attribute = getAttributeProperty(ident);
        if (attribute != null)
            return attribute.hasValidData();
        else
            return false;
    }

    public void setValidData(int ident, Boolean value) {
        AttributeProperty attribute = getAttributeProperty(ident);
        if (attribute != null)
            attribute.setValidData(value);
    }

    /**
     * Sets or resets the flag if an item in the list has valid data.
     *
     * @param state
     */

    public void setListValidity(boolean state) {
        if (properties != null)
            for (AttributeProperty attribute : properties)
                attribute.setValidData(state);
    }


    /**
     * Checks every id without stopping early. Unknown ids count as invalid, and an empty array
     * yields true. The result is also stored in requiredAttributesRead.
     */
    public boolean checkRequiredAttributes(int[] attributeIds) {
        boolean state = true;
        for (int item : attributeIds)
            if (!hasValidData(item))
                state = false;

        requiredAttributesRead = state;
        return state;
    }

    /**
     * Internal method to return those attribute entries, the value of which
     * is not yet set.
     *
     * @param required
     * @return
     */

    protected ArrayList<AttributeProperty> buildAttributeItemList(int[] required) {
        ArrayList<AttributeProperty> missingList = new ArrayList<>();

        // Unknown ids are logged and left out of the result, so the list can be shorter than the
        // set of ids that are really missing.
        for (int missingId : required) {
            AttributeProperty item = getAttributeProperty(missingId);
            if (item != null) {
                if (!item.hasValidData())
                    missingList.add(item);
            } else
                NiLog.e("DPRO-SETTINGS", "Fatal, Required attribute id %d not found in list", missingId);
        }

        return missingList;
    }

    public final String getFirmwareVersionString() {
        return formatFirmwareVersion(getFirmwareVersion());
    }

    public String getCustomFirmwareVersionString() {
        return formatFirmwareVersion(getFirmwareVersion());
    }

    /**
     * Version is an integer in hundredths: 123 gives "1.23" and 5 gives "0.05". Locale.ROOT keeps
     * the digits and the dot independent of the device locale.
     */
    public String formatFirmwareVersion(int version) {
        return String.format(Locale.ROOT, "%d.%02d", version / 100, version % 100);
    }

    /**
     * Set the hasChanged status for all attribute entries in the list to false
     */

    public void clearChanged() {
        if (properties != null)
            for (AttributeProperty attribute : properties)
                attribute.clearChanged();
    }

    /**
     * Return the number of parameter values that have been changed so far.
     *
     * @return Number of values that have been modified
     */

    public int numValuesChanged() {
        int count = 0;
        if (properties != null)
            for (AttributeProperty attribute : properties) {
                if (attribute.hasChanged)
                    count++;
            }
        return count;
    }

    /**
     * Side results: firstUnset is -1 when no list is loaded, the ident of the first invalid
     * attribute when incomplete, and 0 when complete. validAttributes counts only the entries
     * before the first invalid one. An empty list counts as complete.
     */
    public boolean isListComplete() {
        firstUnset = -1;
        validAttributes = 0;
        if (properties != null) {
            for (AttributeProperty attribute : this.properties) {
                if (!attribute.hasValidData()) {
                    firstUnset = attribute.getIdent();
                    return false;
                }
                validAttributes++;
            }
            firstUnset = 0;
            return true;
        }
        return false;
    }

    /**
     * Checks, if a given rule is set in a service item.
     *
     * @param ident   ID of the service item to check
     * @param toCheck rule to check
     * @return
     */

    public boolean isRuleSet(int ident, String toCheck) {
        AttributeProperty attribute = getAttributeProperty(ident);

        if (attribute != null) {
            String[] ruleList = attribute.getRules();
            if (ruleList != null)
                return Arrays.asList(ruleList).contains(toCheck);
        }
        return false;
    }

    /*
        Checks if a given value for an item is different from the stored value
     */

    public boolean isDifferent(int ident, int value) {
        // An unknown ident is reported as not different.
        AttributeProperty attribute = getAttributeProperty(ident);
        if (attribute != null)
            return attribute.getIntegerValue() != value;
        else
            return false;
    }

    /*
        Returns the ID of the profile that has been active when the list was configured
     */

    public int getProfile() {
        return activeProfile;
    }

    public int getFeatureMask() {
        return activeFeatureMask;
    }

    public ArrayList<AttributeProperty> getList() {
        return properties;
    }

    /**
     * Exact group id match. With skipInVisible false, hidden entries are included as well.
     */
    private ArrayList<AttributeProperty> getList(String gid, boolean skipInVisible) {
        ArrayList<AttributeProperty> groupProperties = new ArrayList<>();
        if (isValid())
            for (AttributeProperty entry : properties)
                if (entry.getGid().compareTo(gid) == 0)
                    if (!skipInVisible || entry.isVisible())
                        groupProperties.add(entry);
        return groupProperties;
    }

    /**
     * Returns null if building fails, and an empty list when no definitions are loaded. Groups are
     * only discovered from visible attributes.
     */
    public ArrayList<AttributeGroupListItem> getGroupList(boolean skipInVisible) {
        ArrayList<AttributeGroupListItem> groups = new ArrayList<>();
        String currentGroupId = "|";
        try {
            if (isValid()) {

                // built a list of all groups included in the attribute list

                for (AttributeProperty attribute : properties) {
                    if (attribute.isVisible()) {
                        String gid = attribute.getGid();
                        // currentGroupId holds the group ids already seen, each followed by "|",
                        // and a gid found there does not start a new group.
                        if (!currentGroupId.contains("|" + gid + "|")) {
                            // The first visible attribute of a group provides the group header.
                            groups.add(new AttributeGroupListItem(attribute));
                            currentGroupId += gid + "|";
                        }
                    }
                }

                // post process each group and find the item list

                for (AttributeGroupListItem group : groups) {
                    group.setAttributeList(getList(group.groupId, skipInVisible));
                }
            }
        } catch (Exception err) {
            NiLog.x(TAG, err);
            return null;
        }
        // Groups are returned ordered by groupId, not by their order of appearance in the list.
        Collections.sort(groups, new SortOnGid());
        return groups;
    }


    /**
     * Gets a list of all service items in the current set, which contain invalid values
     * as derived from the HasValidData flag
     *
     * @return List of ServiceItems
     */

    public ArrayList<AttributeProperty> getIncompleteItems() {
        ArrayList<AttributeProperty> invalidItems = new ArrayList<>();
        if (isValid())
            for (AttributeProperty attribute : properties)
                if (!attribute.hasValidData())
                    invalidItems.add(attribute);
        return invalidItems;
    }

    /**
     * Collect all attributes whose GroupId property equals the given parameter.
     *
     * @param groupId GroupId to search for in all available attributes
     * @return Group item containing the attributes that match the given GroupId.
     */

    public AttributeGroupListItem getGroupListItem(String groupId) {
        // Always returns a group object. It has no items when nothing matches or no list is
        // loaded, and it includes invisible entries.
        AttributeGroupListItem theGroup = new AttributeGroupListItem(groupId, "");

        if (isValid())
            for (AttributeProperty entry : properties)
                if (entry.getGid().compareTo(groupId) == 0)
                    theGroup.addItem(entry);
        return theGroup;
    }

    /*
     * Section for device type specific data
      */

    /**
     * Get the Attribute Id of the feature attribute for the active profile.
     *
     * @return Ident of the feature attribute.
     */

    public int getFeatureAttributeId() {
        return gData.attributeDatabase.getFeatureAttributeId(activeProfile);
    }


    // Manage the list

    /**
     * Gets the service item for a given identifier.
     *
     * @return ServiceItem if found, null if not.
     */

    public AttributeProperty getAttributeProperty(int ident) {

        // errors while iterating the list are ignored and treated as not found

        if (properties != null) {
            // Linear search; with duplicate idents, the first entry in list order wins.
            try {
                for (AttributeProperty property : properties)
                    if (property.getIdent() == ident) {
                        return property;
                    }
            } catch (Exception err) {
            }
        }
        return null;
    }

    /**
     * Get a boolean flag if the attribute with the given index is defined
     * in the active list.
     *
     * @param id index of the attribute to check
     * @return true if the attribute entry can be found, false if not.
     */

    public boolean isAttributeDefined(int id) {
        return (getAttributeProperty(id) != null);
    }

    /*
        Method to add a change listener to an attribute
     */

    public void addAttributeChangeListener(int[] monitorList, AttributeChangeListener listener) {

        // Every id in monitorList must exist in the loaded list. Nothing happens when no list is
        // loaded.
        if (properties != null) {
            for (int id : monitorList)
                getAttributeProperty(id).addAttributeChangeListener(listener);
        }
    }

    public void removeAttributeChangeListener(AttributeChangeListener listener) {

        // Requires a loaded list, since properties is iterated without a null check.
        for (AttributeProperty attribute : properties) {
            attribute.removeAttributeChangeListener(listener);
        }
    }

    public void removeAttributeChangeListener(int[] monitorList, AttributeChangeListener listener) {
        for (int id : monitorList)
            getAttributeProperty(id).removeAttributeChangeListener(listener);
    }
}
