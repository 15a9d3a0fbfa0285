/*
 * Runs a background thread that keeps looping over an authorization state until it is stopped,
 * while device events arrive from EventBus. The constructor registers the object with the default
 * EventBus and sets the state to Initializing. The loop ends when terminate is called, when an
 * application-error or service-closed event arrives, or when no valid device record has come in
 * for 5 seconds. Valid profile-value records refresh that timeout and go to processDeviceResponse.
 * The volatile fields are shared between the loop thread and the event callback threads.
 */
package com.ellelix.services;

import com.ellelix.events.ServiceResponse;
import com.ellelix.profile.DeviceRecord;
import com.ellelix.util.NiLog;

import de.greenrobot.event.EventBus;

public class Authorization extends Thread {
    private final String TAG = "Authorization";
    /**
     * Set true when run starts; cleared by terminate or by a closing event.
     */
    private volatile Boolean keepRunning = false;
    private volatile long lastActivity = 0;

    /**
     * Example: with lastActivity at 1000 ms, the loop terminates on the first check after 6000 ms.
     */
    private final long AuthorizationTimeout = 5000L;


    private AuthorizationState aState;

    public Authorization() {
        this.eventRegister();
        this.aState = AuthorizationState.Initializing;
    }
    /**
     * Also unregisters from EventBus, so no further events reach this object. run calls this
     * itself on timeout.
     */
    public void terminate(){
        this.keepRunning = false;
        this.eventUnregister();
    }

    @Override
    public void run() {
        this.keepRunning = true;
        this.lastActivity = System.currentTimeMillis();

        while (this.keepRunning) {
            switch (this.aState) {
                case Initializing:
                    break;
                case AdapterBranding:
                    break;
                case InitDeviceCheck:
                    break;
                case Wait4DeviceBrand:
                    break;
                case CheckDeviceBrand:
                    break;
                case CheckDeviceBrand2:
                    break;
            }
            // Measured from the start of the loop or the last valid device record, which is the only
            // thing that refreshes lastActivity.
            if (System.currentTimeMillis() > this.lastActivity + this.AuthorizationTimeout) {
                NiLog.e(TAG,"Authorization thread timed out");
                this.terminate();
            }
        }
    }

    @SuppressWarnings("unused")
    public void onEventAsync(ServiceResponse event) {
        switch (event.getType()) {
            case EVT_ApplicationError:
            case EVT_ServiceClosed:
                this.keepRunning = false;
                break;
            case EVT_ProfileValueEvent:
                DeviceRecord dRecord = event.getDeviceRecord();
                // Invalid records neither reset the timeout nor get processed.
                if (dRecord.isValidRecord()) {
                    this.lastActivity = System.currentTimeMillis();
                    this.processDeviceResponse(dRecord);
                }
                break;
            default:
                break;
        }
    }

    private void processDeviceResponse(DeviceRecord dRecord) {
    }

    private void eventRegister() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void eventUnregister() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }


    private enum AuthorizationState {
        Initializing,
        AdapterBranding,
        InitDeviceCheck,
        Wait4DeviceBrand,
        CheckDeviceBrand,
        CheckDeviceBrand2
    };
}
