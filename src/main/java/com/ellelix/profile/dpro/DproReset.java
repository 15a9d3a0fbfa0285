/*
 * Runs a reset of a profile-11 device through the dead-man register as a small state machine
 * driven by EventBus replies. cpuReset or firmwareReset builds the reset record, and
 * issueResetCommand sends it. If setPreRequest stored a request, that request goes first and the
 * reset waits for its echo. Replies on attribute 0x14 then move the state to acknowledged,
 * confirmed or timeout and are reported to the handler; confirm adds the confirm bit and resends
 * the record. Connection errors end the wait as confirmed.
 */
package com.ellelix.profile.dpro;

import com.ellelix.events.EnEvent;
import com.ellelix.events.EnRequest;
import com.ellelix.events.ServiceRequest;
import com.ellelix.events.ServiceResponse;
import com.ellelix.profile.DeviceRecord;
import com.ellelix.profile.DeviceResetChangeEvent;
import com.ellelix.profile.DeviceResetInterface;
import com.ellelix.util.NiLog;

import de.greenrobot.event.EventBus;

// Reset states: 0 base, 1 wait for pre-request, 2 wait for ack, 3 wait for confirm, 4 confirmed, 5 timeout
public class DproReset implements DeviceResetInterface
{
	public static final String TAG = "DPRRS";
	private DeviceRecord preRequest;
	private EnRequest reqType;
	private DeviceResetChangeEvent eventHandler;
	private DeviceRecord reset;
	private int state = 0;

	public DproReset(DeviceResetChangeEvent eventHandler)
	{
		super();
		this.eventHandler = eventHandler;
		this.preRequest = null;
	}

	public void cleanup()
	{
		eventUnregister();
		NiLog.d(TAG, "===== CLEANUP");
	}

	public boolean isResetConfirmed()
	{
		return state == RESET_CONFIRMED; 
	}
	
	public int getStatus()
	{
		return state;
	}

	public void confirm()
	{
		// Needs a prior cpuReset or firmwareReset to have built the record. The confirm bit 0x10
		// is ORed into that record and resent, and the state becomes confirmed without waiting for
		// a reply.
		reset.setValue(reset.getValue() | DPRO.OPER_DMREGISTER_ResetConfirm);
		NiLog.d(TAG, "Reset  : %s", reset);
		ServiceRequest.send(EnRequest.REQ_SetValue, reset);
		state = RESET_CONFIRMED;
	}

	private void issueResetCommand()
	{
		eventRegister();

		// When a pre-request is stored, only it is sent now. The reset follows from the reply
		// handler once the device echoes the same attribute and value, after preRequest has been
		// cleared.
		if (preRequest != null)
		{
			ServiceRequest.send(reqType, preRequest);
			state = WAIT_REQUEST_COMPLETE;
		}
		else
		{
			state = WAIT_RESET_ACK;
			NiLog.d(TAG, "Reset  : %s", reset);
			ServiceRequest.send(EnRequest.REQ_SetValue, reset);
		}
	}

	public void setPreRequest(EnRequest reqType, DeviceRecord preRequest)
	{
		this.preRequest = preRequest;
		this.reqType = reqType;
	}

	public void cpuReset()
	{
		reset = new DeviceRecord(DPRO.PROFILE, DPRO.ATTRIB_SystemResetOperation, DPRO.OPER_DMREGISTER_CpuReset);
		issueResetCommand();
	}

	public void firmwareReset(int data)
	{
		// data fills the bits above the ParmReset bit: data 3 gives 0x0308.
		reset = new DeviceRecord(DPRO.PROFILE, DPRO.ATTRIB_DeadManOperation, (data << 8) | DPRO.OPER_DMREGISTER_ParmReset);
		issueResetCommand();			
	}

	public void onEventMainThread(ServiceResponse response)
	{
		try
		{
			if (response.isDeviceRecord() && response.getType()==EnEvent.EVT_ProfileValueEvent)
			{
				DeviceRecord devRecord = response.getDeviceRecord();
				int value = devRecord.getValue();

				if (devRecord.getProfile() != DPRO.PROFILE)
					return;

				if (state == WAIT_REQUEST_COMPLETE)
				{
					NiLog.d(TAG, "===== WAIT_REQUEST_COMPLETE");
					if (devRecord.getAttributeId() == preRequest.getAttributeId()
							&& devRecord.getValue() == preRequest.getValue())
					{
						preRequest = null;
						issueResetCommand();
					}
				}
				else
				{
					if (devRecord.getAttributeId() == DPRO.ATTRIB_DeadManOperation)
					{
						if (state == WAIT_RESET_ACK)
						{
							// The ack bit 0x40 means the device took the reset; a bare 0 before
							// the ack counts as a timeout, and a 0 after it as completion.
							if ((value & DPRO.OPER_DMREGISTER_Ack) != 0)
							{
								NiLog.d(TAG, "===== RESET_ACKNOWLEDGED");
								state = RESET_ACKNOWLEDGED;
							}
							else if (value == DPRO.OPER_DMREGISTER_Disable)
							{
								NiLog.d(TAG, "===== RESET_TIMEOUT");
								state = RESET_TIMEOUT;
							}
						}
						else if (state == RESET_ACKNOWLEDGED)
						{
							if (value == DPRO.OPER_DMREGISTER_Disable)
							{
								NiLog.d(TAG, "===== Reset RESET_CONFIRMED");
								state = RESET_CONFIRMED;
							}
						}
						// The handler hears about every 0x14 reply outside the pre-request wait,
						// even when the state did not change.
						eventHandler.onInterfaceStatusChangeEvent(state);
					}
				}
			}
			else
			{
				switch (response.getType())
				{
				case EVT_InactiveTimeoutOccurred:
				case EVT_HeartBeatResponseMissing:
				case EVT_ApplicationError:
				case EVT_BluetoothReceiverError:
				case EVT_GenericError:
				case EVT_BluetoothAdapterFailed:
					eventUnregister();
					// Errors end the wait by marking it confirmed, without calling the event
					// handler.
					state = RESET_CONFIRMED;
					break;

				}
			}
		}
		catch (Exception e)
		{
			// A null device record throws on getValue and lands here, where cleanup unregisters
			// the listener.
			NiLog.x(TAG, e);
			cleanup();
		}
	}


	public void eventRegister()
	{
		if (! EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().register(this);
	}

	public void eventUnregister()
	{
		if (EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().unregister(this);
	}

	@Override
	public int getAckTimeout(int defaultTimeout)
	{
		// The default is ignored; the result is always 5000.
		return DPRO.FirmwareResetTimeout;
	}
	
}
