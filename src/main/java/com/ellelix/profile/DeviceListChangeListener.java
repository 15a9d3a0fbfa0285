package com.ellelix.profile;

public interface DeviceListChangeListener {
    // definition for the delta state, that is reported back to any observer whenever a change occurred

    int DevListChangeReason_created=0;
    int DevListChangeReason_updated=1;
    int DevListChangeReason_removed=2;

    /**
     * Notification to all listening components the the content of the device list
     * has changed. Change kind may be one of the above
     *
     * @param id key of the device, that was changed
     * @param delta one of the delta status codes
     */

    public void deviceListChanged(int id, int delta);
}
