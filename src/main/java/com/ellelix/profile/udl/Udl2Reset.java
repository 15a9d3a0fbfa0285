/*
 * Drives a reset of a profile-13 device through service requests and the event bus. cpuReset
 * registers for events, enters WAIT_REQUEST_COMPLETE and writes a reset value to the control
 * register. onEventMainThread then reports RESET_CONFIRMED when the status register reads 3, or
 * when one of six error or timeout events arrives. firmwareReset and confirm report to the
 * listener directly without sending anything, and cleanup, or any exception while handling an
 * event, unregisters from the bus.
 */
package com.ellelix.profile.udl;

import com.ellelix.application.Global;
import com.ellelix.events.EnEvent;
import com.ellelix.events.EnRequest;
import com.ellelix.events.ServiceRequest;
import com.ellelix.events.ServiceResponse;
import com.ellelix.profile.DeviceRecord;
import com.ellelix.profile.DeviceResetChangeEvent;
import com.ellelix.profile.DeviceResetInterface;
import com.ellelix.util.NiLog;

import de.greenrobot.event.EventBus;

public class Udl2Reset implements DeviceResetInterface
{
    private static final String TAG = "UDL2RS";

    DeviceResetChangeEvent eventHandler;
    private int state = 0;
    private final Global gData = Global.getInstance();
    private int controlRegisterValue;
    private int resetValue;

    public Udl2Reset( DeviceResetChangeEvent listener )
    {
        eventHandler = listener;
        // Read once at construction, so the reset value reflects the control register as it stood
        // then.
        controlRegisterValue = gData.getAttributeList().getAttributeValue( UDL2.ATTRIB_ControlRegister );
        // Bitwise complement within 16 bits, e.g. register 0x0008 gives 0xFFF7.
        resetValue = (0xFFFF ^ controlRegisterValue) & 0xFFFF;
    }

    @Override
    public void setPreRequest( EnRequest type, DeviceRecord deviceRecord )
    {
        // Nothing to do
    }

    @Override
    public int getAckTimeout( int defaultTimeout )
    {
        // Always 10000, whatever default is passed.
        return UDL2.FirmwareResetTimeout;
    }

    @Override
    public boolean isResetConfirmed()
    {
        return false;
    }

    @Override
    public void cpuReset()
    {
        // Registering before the request goes out lets a status event that answers the request
        // reach this object.
        eventRegister();
        // Waiting for the request to complete
        state = WAIT_REQUEST_COMPLETE;
        NiLog.d( TAG, "Reset  : UDL2" );
        ServiceRequest.send( EnRequest.REQ_SetValue, new DeviceRecord( UDL2.PROFILE, UDL2.ATTRIB_ControlRegister, resetValue ) );
    }

    @Override
    public void firmwareReset( int data )
    {
        eventRegister();
        // Reports RESET_ACKNOWLEDGED at once; no request is sent.
        eventHandler.onInterfaceStatusChangeEvent( RESET_ACKNOWLEDGED );
    }

    @Override
    public void confirm()
    {
        eventHandler.onInterfaceStatusChangeEvent( RESET_CONFIRMED );
    }

    @Override
    public void cleanup()
    {
        NiLog.d( TAG, "===== CLEANUP" );
        eventUnregister();
    }


    /**
     * Called by EventBus on the main thread for each ServiceResponse while this object is
     * registered.
     */
    public void onEventMainThread( ServiceResponse event )
    {
        try
        {
            NiLog.d( TAG, "===== Event: " + event.getType() );

            if ( event.isDeviceRecord() && (event.getType() == EnEvent.EVT_ProfileValueEvent) )
            {
                DeviceRecord deviceRecord = event.getDeviceRecord();
                int attributeValue = deviceRecord.getValue();

                // Values from other profiles are ignored, and the method returns before reaching
                // the error checks.
                if ( deviceRecord.getProfile() != UDL2.PROFILE )
                {
                    return;
                }

                if ( state == WAIT_REQUEST_COMPLETE )
                {
                    NiLog.d( TAG, "===== WAIT_REQUEST_COMPLETE" );

                    // Only a status register value of 3 confirms; other attributes and values
                    // leave the state unchanged.
                    if ( deviceRecord.getAttributeId() == UDL2.ATTRIB_StatusRegister && attributeValue == UDL2.VALUE_REBOOT_STATE )
                    {
                        state = RESET_CONFIRMED;
                        eventHandler.onInterfaceStatusChangeEvent( RESET_CONFIRMED );
                    }
                }
            }

            switch ( event.getType() )
            {
                // A lost link, an error or a timeout is also reported as a confirmed reset, after
                // unregistering so that no further events arrive.
                case EVT_BluetoothReceiverError:
                case EVT_ApplicationError:
                case EVT_GenericError:
                case EVT_BluetoothAdapterFailed:
                case EVT_InactiveTimeoutOccurred:
                case EVT_HeartBeatResponseMissing:
                    eventUnregister();
                    state = RESET_CONFIRMED;
                    eventHandler.onInterfaceStatusChangeEvent( RESET_CONFIRMED );
                    break;
            }
        }
        catch ( Exception ignored )
        {
            // cleanup unregisters, so a handler that fails stops receiving events.
            cleanup();
        }
    }

    /**
     * The isRegistered guards make repeated register and unregister calls do nothing.
     */
    public void eventRegister()
    {
        if ( ! EventBus.getDefault().isRegistered( this ) )
        {
            EventBus.getDefault().register( this );
        }
    }

    public void eventUnregister()
    {
        if ( EventBus.getDefault().isRegistered( this ) )
        {
            EventBus.getDefault().unregister( this );
        }
    }

}
