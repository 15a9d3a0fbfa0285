/*
 * Callbacks HeartBeat uses to check the receiver, send keepalives and events, and ask for
 * termination.
 */
package com.ellelix.services;

import com.ellelix.events.EnEvent;
import com.ellelix.profile.DeviceRecord;

public interface HeartBeatInterface {

	void hbSendEventStatus(EnEvent evt,Object object);
	
	
	public void hbSendHeartBeatRecord(DeviceRecord rec);
	
	

	public void hbRequestTermination();

	Boolean hbIsAdapterReady();

	Boolean hbIsReceiverIsReady();

	Boolean hbPollDeviceProfile();
	

}
