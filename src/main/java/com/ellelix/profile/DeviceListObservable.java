package com.ellelix.profile;

/**
 * Lets components register for device list changes. Registered listeners are called through
 * deviceListChanged with one of the delta codes.
 */
public interface DeviceListObservable {


    /**
     * Registers a new listener at the device list to get
     * notifications of any changes. The DeviceListChangeListener interface provides
     * the callback
     *
     * @param inListener new listening component
     */
    void addDeviceListChangeListener(DeviceListChangeListener inListener);

    /**
     * Removes a device list listener from the list of registered
     * event notification components. From this point on, other
     * components are not longer informed of any changes in the list.
     *
     * @param inListener component to remove from the list
     */
    Boolean removeDeviceListChangeListener(DeviceListChangeListener inListener);


}
