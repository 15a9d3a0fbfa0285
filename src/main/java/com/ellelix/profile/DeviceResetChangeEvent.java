package com.ellelix.profile;

/**
 * The event triggered by interface status changes.
 */

public interface DeviceResetChangeEvent {
    /**
     * Called with a status code; DummyReset always sends 4.
     */
    public void onInterfaceStatusChangeEvent( int iStatus);
}
