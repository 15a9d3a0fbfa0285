/*
 * Chooses a profile-specific reset handler at construction and forwards every interface call
 * except isResetConfirmed to it. Profile_DPRO and Profile_UDL2 get DproReset or Udl2Reset when
 * their supportsRESET is true. Any other case gets the inner DummyReset, which reports status 4
 * through the supplied DeviceResetChangeEvent.
 */
package com.ellelix.profile;

import com.ellelix.events.EnRequest;
import com.ellelix.profile.dpro.DPRO;
import com.ellelix.profile.dpro.DproReset;
import com.ellelix.profile.udl.UDL2;
import com.ellelix.profile.udl.Udl2Reset;

/**
 * Class DeviceReset
 *
 * A generic class for all Reset handling in the application
 * Will start and select the correct reset handler based on
 * the device profile.
 */

public class DeviceReset implements DeviceResetInterface {

    /**
     * Handler chosen by the constructor; each forwarding method calls straight into it.
     */
    protected DeviceResetInterface deviceReset = null;
    DeviceResetChangeEvent onStatusChange;


    @Override
    public void cpuReset() {
        deviceReset.cpuReset();
    }

    @Override
    public void firmwareReset( int msg) {
        deviceReset.firmwareReset(msg);
    }

    @Override
    public void confirm() {
        deviceReset.confirm();
    }

    @Override
    public void cleanup() {deviceReset.cleanup();}

    @Override
    public int getAckTimeout(int defTimeout) {
        return deviceReset.getAckTimeout(defTimeout);
    }

    @Override
    public void setPreRequest(EnRequest request, DeviceRecord incoming){
        deviceReset.setPreRequest(request, incoming);
    }

    /**
     * Answers false without consulting the handler, even when DummyReset itself would answer true.
     */
    @Override
    public boolean isResetConfirmed(){
        return false;
    }


    // Actual constructor
    public DeviceReset(int profile, DeviceResetChangeEvent onStatusChange){

        this.onStatusChange = onStatusChange;
        switch (profile){
            case Profile.Profile_DPRO:
                if ( DPRO.supportsRESET)
                    deviceReset = new DproReset(onStatusChange);
                break;

            case Profile.Profile_UDL2:
                if ( UDL2.supportsRESET)
                    deviceReset = new Udl2Reset(onStatusChange);
                break;
        }
        // Fallback when the profile has no case here or its supportsRESET is false, so the
        // forwarding methods have a handler to call.
        if (deviceReset == null) deviceReset = new DummyReset(onStatusChange);
    }


    /**
     * Class DummyReset
     *
     * Does nothing of interest, used as default class.
     */
    private class DummyReset implements DeviceResetInterface {
        DeviceResetChangeEvent onStatusChange;

        public DummyReset(DeviceResetChangeEvent onStatusChange){
            this.onStatusChange = onStatusChange;
        }

        @Override
        public void cpuReset() {
            // Reports status 4 for each reset or confirm request without resetting anything.
            onStatusChange.onInterfaceStatusChangeEvent(4);
        }

        @Override
        public void firmwareReset( int msg) {
            onStatusChange.onInterfaceStatusChangeEvent(4);
        }

        @Override
        public void confirm() {
            onStatusChange.onInterfaceStatusChangeEvent(4);
        }

        @Override
        public void cleanup() {}

        @Override
        public int getAckTimeout(int defTimeout) {
            // Keeps the caller's default timeout unchanged.
            return defTimeout;
        }

        @Override
        public boolean isResetConfirmed(){
            return true;
        }

        @Override
        public void setPreRequest(EnRequest request, DeviceRecord incoming){}
    }


}
