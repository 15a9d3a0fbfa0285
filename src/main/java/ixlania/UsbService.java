/*
 * Keeps the given BlueService as both its context and its parent, keeps the UsbManager as an
 * untyped field, and marks the serial port as not connected. write has an empty body, so no data
 * is sent.
 */
package ixlania;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.IBinder;

import com.ellelix.services.BlueService;

public class UsbService
{
	private static final String			TAG					= UsbService.class.getSimpleName();

	public IBinder	binder = null;
	private Object	usbManager	= null;
	private Context parent;
	private Context context;


	private boolean		serialPortConnected	= false;

	public UsbService(BlueService service, UsbManager usbManager)
	{
		super();
		this.context = service;
		this.parent = service;
		serialPortConnected = false;
		this.usbManager = usbManager;
	}




	public void write(byte[] data)
	{
	}

}
