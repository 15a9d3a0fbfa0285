/*
 * Defines the reset operations that the dialog drives and the integer states reported back;
 * getAckTimeout picks the acknowledgement wait, given a default.
 */
package com.ellelix.profile;

import com.ellelix.events.EnRequest;

public interface DeviceResetInterface {
    int WAIT_REQUEST_COMPLETE = 1;
    int WAIT_RESET_ACK = 2;

    int RESET_ACKNOWLEDGED = 3;
    int RESET_CONFIRMED = 4;
    int RESET_TIMEOUT = 5;

    void cleanup();

    void setPreRequest(EnRequest request, DeviceRecord record);

    void cpuReset();

    void firmwareReset(int data);

    void confirm();

    int getAckTimeout(int defaultTimeout);

    boolean isResetConfirmed();
}
