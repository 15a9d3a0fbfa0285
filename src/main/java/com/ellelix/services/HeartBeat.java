/*
 * Thread that watches a link's liveness. Every 25 ms it asks HeartBeatInterface whether the
 * receiver is ready, and every HeartBeat_Frequency ms it sends a numbered keepalive record unless
 * a profile poll stands in for one. It ends the link when nothing arrives within
 * HeartBeat_TimeoutInterval, or nothing but PROFILE_BTDEVICE records arrives within
 * inactivityMaximum. Callers report traffic with advanceHeartBeat, turn checks on with enable, and
 * stop the loop with terminate.
 */
package com.ellelix.services;

import com.ellelix.application.ApplicationMain;
import com.ellelix.events.EnEvent;
import com.ellelix.industrial.R;
import com.ellelix.profile.DeviceRecord;
import com.ellelix.util.NiLog;

public class HeartBeat extends Thread {
	private static final String TAG = "HeartBeat";
	private long HeartBeat_Frequency;
	private long HeartBeat_TimeoutInterval;
	private HeartBeatInterface hbIf;									// Callbacks to Central
	/**
	 * Read at each loop pass, so terminate takes effect within one 25 ms sleep.
	 */
	public Boolean runit = true;
	private long INACTIVITY_MAXIMUM = 900000;					// After 15min if nothing is received then close down
	private long inactivityMaximum = INACTIVITY_MAXIMUM;		// After x min if nothing is received then close down
	private Integer rereadProfileMask = 0;						// Rereads profile from device
	private long heartBeat_ThreadSleepTime = 25;
	/**
	 * Raised for each keepalive; only its low 16 bits are sent, so 65537 goes out as 1.
	 */
	private int hbValue = 0;
	private long lastActivity = 0;
	private long lastPolled = 0;
	private long lastActivityDelta = 0;
	private long lastProductiveActivity = 0;					// If no business activity within inactivityMaximum connection is closed
	private Boolean heartBeatEnable = false;
	private Boolean isServiceRunning = false; 
	//================================================================================================================
	// Set up the monitor with poll interval and timeout
	public HeartBeat(int frequency,long timeOut,HeartBeatInterface callbacks) {
		hbIf = callbacks;
		restart(frequency, timeOut);
	}
	/*
	 * Module which monitors activity on the connection.
	 * Keepalive is sent in case client has nothing to send
	 * Time out is checked. So if no activity is there, disconnect will occur. 
	 */
	
	
	public void advanceHeartBeat(int profile) {
		// Every record resets the timeout clock, but PROFILE_BTDEVICE records do not count against
		// inactivity. Instead, every fourth one (counts 4, 8, 12) sends a DeviceRecord(0, 4).
		lastActivity = System.currentTimeMillis();
		if (profile != DeviceRecord.PROFILE_BTDEVICE) {
			lastProductiveActivity = lastActivity;
		} else {
			rereadProfileMask ++;
			if (rereadProfileMask % 4 == 0) {
				// Simulate that read Profile from device occurred
				hbIf.hbSendHeartBeatRecord(new DeviceRecord(0, 4));
			}
		}
	}
	
	public void enable(Boolean enable) {
		 // While disabled, run keeps pushing lastActivity to now, so enabling does not cause an
		 // instant timeout.
		 heartBeatEnable=enable;
	}
	
	public void terminate() {
		NiLog.d(TAG,"HeartBeat closing requested");
		runit = false;
	}
	
	public void restart(int frequency, long timeOut) {
		NiLog.d(TAG,"Setting heartbeat to: Interval %d Timeout %d",frequency,timeOut);
		HeartBeat_TimeoutInterval = timeOut;
		HeartBeat_Frequency = frequency;
		// Setting runit only matters while run is still looping or has not started yet.
		runit = true;
	}

	public void setDisconnectTimeout(int timeoutSeconds) {
		// -1 restores 900000 ms; 30 seconds gives 30000 ms.
		if (timeoutSeconds == -1) {
			inactivityMaximum = INACTIVITY_MAXIMUM ; 
		} else {
			inactivityMaximum = timeoutSeconds * 1000; 
		}
		NiLog.d(TAG,"MaxIncativity set to %d s",(inactivityMaximum / 1000));
	}
	//================================================================================================================
	// Polls the receiver, sends keepalives and checks the heartbeat and inactivity timeouts
	public void run() {
		// Clocks restart here, so the first checks measure from the thread's start.
		heartBeat_ThreadSleepTime = 25;
		lastActivity = System.currentTimeMillis();
		lastProductiveActivity = lastActivity;
		NiLog.d(TAG,"BT Heart beat thread has started");
		
		try {
			while (runit) {									// Keep on running this loop until closed by the parent
				sleep(heartBeat_ThreadSleepTime,0);			// sleep for a certain time
				if (runit) {
					if (heartBeatEnable) {
						if (hbIf.hbIsReceiverIsReady()) {
							long now = System.currentTimeMillis();
							lastActivityDelta = now-lastActivity;
							// Clock went backwards; skip this round
							if (lastActivityDelta < 0) continue;
							
							// Check every HeartBeat_Frequency ms if connection is alive
							if ((now-lastPolled) > HeartBeat_Frequency) {
								// A true reply means the profile poll serves as the keepalive.
								// lastPolled is updated either way, so with a frequency of 5000 a
								// poll happens roughly every 5000 to 5025 ms.
								if (hbIf.hbPollDeviceProfile() == true) {
									// no need to send custom keep alive. We've got one being send soon
								} else {
									hbValue++;
									hbIf.hbSendHeartBeatRecord(new DeviceRecord(DeviceRecord.PROFILE_BTDEVICE,DeviceRecord.BTDEVICE_HBREQUEST,hbValue&0xffff));
								}
								lastPolled = now;
							}
							
							// Check for overall time out. No data has been received for a long time 
							if (lastActivityDelta > HeartBeat_TimeoutInterval) {
								// In debug mode the timeout is only logged and its clock
								// restarted; otherwise the owner is told and the loop ends.
								NiLog.e(TAG,"Heartbeat %s timed out. Reset to %d sec",ApplicationMain.isDebug?"would have":"", HeartBeat_TimeoutInterval);
								lastActivity = System.currentTimeMillis();
								if (!ApplicationMain.isDebug) {
									hbIf.hbSendEventStatus(EnEvent.EVT_HeartBeatResponseMissing,null);
									hbIf.hbRequestTermination();
									runit = false;	// Close this down
									break;
								}
							}
							// Measured from lastProductiveActivity. In debug mode the timeout is
							// handed to advanceHeartBeat instead of ending the loop.
							if (now-lastProductiveActivity > inactivityMaximum) {
								// Nothing has happened. Say goodbye 
								NiLog.e(TAG,"User Inactivity timeout after %d seconds.",inactivityMaximum/1000);
								if (ApplicationMain.isDebug) {
									advanceHeartBeat(0);
								} else {
									hbIf.hbSendEventStatus(EnEvent.EVT_InactiveTimeoutOccurred,R.string.toast_SrvTimeout);
									runit = false;	// Close this down
								}
							}
						} else {
							// A second readiness check gives the receiver one more chance before
							// termination is requested.
							if (hbIf.hbIsReceiverIsReady()) {
								continue;
							} else {
								hbIf.hbRequestTermination();
								runit = false;
								break;
							}
						}
					} else
						lastActivity = System.currentTimeMillis();
				}
			}
		} catch (InterruptedException e) {
			// An interrupted sleep ends the loop and reports an application error with the
			// exception message.
			NiLog.x(TAG, e);
			hbIf.hbSendEventStatus(EnEvent.EVT_ApplicationError,e.getMessage());
			runit = false;
		}
		NiLog.d(TAG,"BT Heart beat thread has ended");
	}
}
