/*
 * Runs as an Android service that links the app's event bus to one peripheral over classic
 * Bluetooth RFCOMM, Bluetooth LE, UDP or USB serial. ServiceRequest events arrive in onEventAsync,
 * which starts connections and queries and hands outgoing DeviceRecords to sendRecord, where
 * busy/ready flow control holds set-value writes in a request queue and a retry queue. Receiver
 * threads turn incoming bytes into DeviceRecords for processReceivedData, which updates the
 * adapter state, releases one queued write per response, builds per-profile attribute lists from
 * advertisements and posts ServiceResponse events. A HeartBeat thread calls back through
 * HeartBeatInterface, and resetConnection tears everything down once per service instance and
 * stops the service.
 */
package com.ellelix.services;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.IBinder;

import com.ellelix.application.ApplicationMain;
import com.ellelix.application.Global;
import com.ellelix.deviceadmin.BuildConfig;
import com.ellelix.events.EnEvent;
import com.ellelix.events.EnRequest;
import com.ellelix.events.ServiceRequest;
import com.ellelix.events.ServiceResponse;
import com.ellelix.industrial.R;
import com.ellelix.profile.AttributeProperty;
import com.ellelix.profile.AttributePropertyList;
import com.ellelix.profile.DeviceRecord;
import com.ellelix.profile.Profile;
import com.ellelix.profile.dpro.DPRO_settings;
import com.ellelix.profile.genr.GENR_settings;
import com.ellelix.profile.sys.SYSPR_Settings;
import com.ellelix.profile.udl.UDL2_settings;
import com.ellelix.util.NiLog;

import de.greenrobot.event.EventBus;

import ixlania.UsbService;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The hb* methods below are the callbacks the HeartBeat thread uses to poll profiles, send
 * heartbeat records, report timeouts and stop the receiver; they all route into the same
 * sendRecord and resetConnection paths as normal requests.
 */
public class BlueService extends Service implements HeartBeatInterface {
    private static final String TAG = "BlueService";
    private static final String LeTAG = "BlueLeConnect";

    /**
     * Created only when the service is started with the "USBSERIAL" action; its mere presence
     * makes receiverIsReady report true for the USB transport, and it supplies the binder returned
     * by onBind.
     */
    private UsbService mUsbService;

    /**
     * Both values are handed to the HeartBeat constructor and to its restart call in
     * startHeartBeatThread as frequency and timeout interval.
     */
    private static final int HeartBeat_TimeoutInterval = 5000;
    private static final int HeartBeat_Frequency = 1500;

    /**
     * These codes are formatted into the R.string.toast_SrvFailcrt message together with a reason
     * text when ConnectPeripheral reports a failure.
     */
    private static final int BTERROR_CREATE = 0x01;  // error creating the socket
    private static final int BTERROR_CONNECT = 0x02; // error connecting the socket
    private static final int BTERROR_MISSING = 0x03; // missing adapter
    private static final int BTERROR_DEVICE = 0x04; //problem with servicedevice

    /**
     * Number of connect attempts in the BLE wait loop of ConnectPeripheral, each attempt waiting
     * up to 300 sleeps of 100 ms before the next reconnect.
     */
    private static final int BLE_CONNECTIONTIMEOUT = 3;

    /**
     * Maximum bytes taken per read from the classic input stream, and also the size of the UDP
     * receive packet buffer.
     */
    private static final int INPUT_BUFFER_SIZE = 256;

    /**
     * Passed as bNoQueue to sendRecord: true skips the flow-control queueing and is used when
     * draining queued records, false lets new set-value writes be queued while the adapter is
     * busy.
     */
    private static final boolean WRITE_NOQUEUE = true;
    private static final boolean WRITE_QUEUESYNCH = false;

    private Global gData = null;

    /**
     * adapterIsReady is the XON/XOFF state kept by setAdapterState; its character is also printed
     * as the first field of every queue log line.
     */
    private static final char ADAPTER_READY = 'R'; //adapter ready for the next transmission
    private static final char ADAPTER_BUSY = 'b'; // adapter has set the busy flag
    private char adapterIsReady = ADAPTER_READY;

    private Context myContext;

    /**
     * Set false in onCreate and true at the end of resetConnection, so after one completed reset
     * every later resetConnection call returns at once.
     */
    private Boolean interfaceResetComplete = false; // failsafe mechanism

    private Boolean isUsbSerial = false;

    /**
     * Taken from the "btmacid" extra or from the REQ_ConnectAdapter data; reported as the
     * parameter of EVT_IsConnected once a Bluetooth link is up.
     */
    private String myBluetoothMacId;
    private Intent serviceIntent;

    /**
     * Holds the thread started by connectBT; resetConnection halts it and drops the reference.
     */
    private ConnectPeripheral mConnectBTThread;

    private BlueLEService mBlueLEService; // BLE support

    /**
     * Created either by connectUDP or by ConnectPeripheral; its constructors also fill the shared
     * socket, stream and UDP fields below and switch runBTreceiver on.
     */
    private ClassicReceiverThread mClassicReceiverThread; // this is the thread for both RFCOM and UDP

    /**
     * Both are set by the socket constructor of ClassicReceiverThread and closed by
     * resetConnection; sendRecord writes classic records through the buffered stream.
     */
    private BluetoothSocket mBTClassicSocket; // classical socket
    private BufferedOutputStream mBTClassicBufferedOut; // output for bluetooth classic

    /**
     * RFCOMM socket built and connected by ConnectPeripheral, then handed to ClassicReceiverThread
     * which keeps it as mBTClassicSocket.
     */
    private BluetoothSocket myBluetoothSocket = null;

    /**
     * Bound to local port 55055 by the UDP constructor of ClassicReceiverThread; sendRecord sends
     * through it to mUdpInetAddress on port 55056, and the receiver thread reads from it.
     */
    private DatagramSocket mUdpSocket = null; // udp socket

    private InetAddress mUdpInetAddress; // ip address

    /**
     * Loop condition of both the classic and the UDP receive loops; sendRecord also refuses
     * classic and UDP writes while it is false.
     */
    private boolean runBTreceiver = false;

    private HeartBeat mHeartbeatThread;
    private GetAttributeRangeThread mGetRangeThread;
    private BleReceiverThread mBleReceiverThread; // used only for BLE communication

    /**
     * Copied from gData.btDevice.isBLEDevice in ConnectPeripheral; it selects the transport branch
     * in sendRecord and receiverIsReady and blocks REQ_ParseRxRecord.
     */
    private Boolean isBluetoothLE = false;
    /**
     * The receive loops also stop when isServiceRunning is false; it becomes true in
     * onStartCommand and false in onDestroy.
     */
    public boolean isServiceRunning = false;
    /**
     * transparentMode comes from the "xparent" extra; while set, sendRecord drops every write and
     * the heartbeat profile poll is skipped. permanentError is set on queue overrun and blocks all
     * writes until resetConnection clears it.
     */
    private boolean transparentMode = false;
    private boolean permanentError = false;

    // state machine for the service.
    private enum authorizationState {
        /**
         * Only Initializing and Wait4DeviceBrand are tested: REQ_BrandAdapter compares aState with
         * Wait4DeviceBrand, and resetConnection sets it back to Initializing.
         */
        Initializing,        // initial start
        AdapterBranding,
        InitDeviceCheck,
        Wait4DeviceBrand,
        CheckDeviceBrand,
        CheckDeviceBrand2
    }

    private authorizationState aState = authorizationState.Initializing;

    /**
     * Set by startHeartBeatThread so the heartbeat keeps polling profile 0 attribute 4; cleared
     * once an advertisement arrives, once a profile is initialized, or on reset.
     */
    private Boolean bPollProfile = false;
    /**
     * Used only as the monitor that serializes startHeartBeatThread.
     */
    private final Boolean bHbStarter = true;

    /**
     * The queues are final and created here; the instance also publishes itself as
     * gData.blueService, which resetConnection clears again.
     */
    public BlueService() {
        NiLog.d(TAG, "Instantiate BlueService");
        reqQueue = new LinkedBlockingQueue<>();
        retryQueue = new LinkedBlockingQueue<>();
        gData = Global.getInstance();
        gData.blueService = this;
    }

    /**
     * Posts only when this service is registered on the default EventBus, which onCreate arranges
     * through Global.eventRegister. The status is stored in gData.serviceStatus, which connectBT
     * reads, and the boolean result lets the BLE wait loop in ConnectPeripheral decide whether to
     * keep looping or to disconnect.
     */
    private boolean sendEventStatus(EnEvent status, Object param) {
        boolean sent = false;
        if (EventBus.getDefault().isRegistered(this)) {
            ServiceResponse.send(status, param);
            gData.serviceStatus = status;
            sent = true;
        } else {
            NiLog.e(TAG, "sendEvent called but not registered");
        }
        return sent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registration must happen before onStartCommand, because sendEventStatus drops the ready
        // event when the service is not registered; clearing interfaceResetComplete allows one
        // reset for this instance.
        myContext = getApplicationContext();
        Global.eventRegister(this);
        interfaceResetComplete = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Picks the transport from the intent: the "USBSERIAL" action creates a UsbService and
        // ignores extras, any other action reads the transparent flag and the MAC id. Exceptions
        // while reading the intent are only logged, and the ready event is still posted.
        serviceIntent = intent;
        try {
            if (this.serviceIntent == null)
            {
                NiLog.e(TAG, "BlueService was called with null intent");
                // Returning here leaves isServiceRunning false and posts no ready event.
                return START_REDELIVER_INTENT;
            }

            isUsbSerial = "USBSERIAL".equals(intent.getAction());
            if (!isUsbSerial)
            {
                Bundle b = this.serviceIntent.getExtras();

                if (b != null) {
                    if (b.containsKey("xparent")) {
                        transparentMode = b.getBoolean("xparent");
                    }

                    if (b.containsKey("btmacid")) {
                        myBluetoothMacId = b.getString("btmacid");
                    }
                }
            }
            else
            {
                UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

                mUsbService = new UsbService(this, usbManager);
            }
        } catch (Exception e) {
            NiLog.x(TAG, e);
            NiLog.e(TAG, "Extra not found on intent. %s", e.getMessage());
        }

        isServiceRunning = true;

        // Clients learn the mode from the event type: EVT_TransparentReady for transparent mode,
        // EVT_ServiceReady otherwise.
        if (!transparentMode)
            sendEventStatus(EnEvent.EVT_ServiceReady, null);
        else
            sendEventStatus(EnEvent.EVT_TransparentReady, null);

        NiLog.i(TAG, "Service started %s", transparentMode ? "in transparent mode" : "in normal mode");

        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        NiLog.e(TAG, "Reset - cause: %s", "On destroy");
        // Tears down the connection unless a reset already completed, then unregisters; note that
        // it clears gData.btService while resetConnection clears gData.blueService.
        resetConnection();

        // unregister eventbus
        Global.eventUnregister(this);
        NiLog.d(TAG, "Service Stopped.");
        gData.btService = null;
        isServiceRunning = false;
    }


    //USB support only
    @Override
    public IBinder onBind(Intent intent) {
        // Only USB serial supports binding; without a UsbService null is returned.
        if (mUsbService != null)
            return mUsbService.binder;
        else
            return null;
    }


    @Override
    public boolean onUnbind(Intent intent)
    {
        // Closing the BLE service here releases its resources when the last client unbinds.
        if (mBlueLEService != null) {
            NiLog.d(TAG, "Closing bluetooth on unBind service");
            mBlueLEService.close();
        }
        return super.onUnbind(intent);
    }

    /**
     * Reads seven nibbles, lowest first, and keeps each value from 1 to 14 that
     * BuildConfig.PROFILES contains; 0 and 15 are skipped. For example mask 0x00B3 yields nibbles
     * 3 and 11, giving [3, 11] if both are listed, while the remaining zero nibbles add nothing.
     */
    private ArrayList<Integer> getAdvertizedProfiles(Integer serverProfileMask)
    {
        // get advertised server list, one profile per nibble
        ArrayList<Integer> serverProfiles = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            int serverProfile = serverProfileMask & 0x000f;
            if (serverProfile > 0x00 && serverProfile < 0x0f) {
                if (Global.ArrayContains(BuildConfig.PROFILES, serverProfile))
                    serverProfiles.add(serverProfile);
            }
            serverProfileMask = serverProfileMask >> 4;
        }
        return serverProfiles;
    }

    private int getInactiveProfile(DeviceRecord deviceRecord)
    {
        ArrayList<Integer> serverProfiles = getAdvertizedProfiles(deviceRecord.getValue());

        // Checks profile ids 1 to 14 in order and returns the first that still has a live
        // attribute list but is missing from the advertisement, or 0 if none. With lists for 3 and
        // 11 and an advertised mask of 0x3, the result is 11.
        for (Integer i = 1; i < 15; i++) {
            if (gData.getLifeAttributeList(i) != null) {
                // profile was active before but is not anymore
                if (!serverProfiles.contains(i))
                    return i;
            }
        }
        return 0;
    }


    /**
     * The returned text becomes the debug log suffix in onEventAsync. A new ConnectPeripheral
     * thread is started only when the recorded service status is not EVT_IsConnected; the thread
     * itself posts the connected or failed events later.
     */
    private String connectBT()
    {
        if (myBluetoothMacId == null)
        {
            sendEventStatus(EnEvent.EVT_FailedConnect, null);
            return " - Missing MAC id";
        }

        if (gData.serviceStatus != EnEvent.EVT_IsConnected)
        {
            // start connection process
            mConnectBTThread = new ConnectPeripheral();
            mConnectBTThread.start();

            sendEventStatus(EnEvent.EVT_Connecting, null);
            return " - Connecting " + myBluetoothMacId;
        }
        // notify caller about the state we think we are in
        sendEventStatus(EnEvent.EVT_IsConnected, null);
        sendEventStatus(EnEvent.EVT_FailedConnect, null);
        return " - Missing MAC id";
    }

    private String connectUDP(String remoteip)
    {
        if (remoteip == null) {
            sendEventStatus(EnEvent.EVT_FailedConnect, null);
            return " - Missing IP Address";
        }

        // halt also calls resetConnection, so unless a reset has already completed the previous
        // receiver, sockets and queues are cleared before the new constructor binds the local
        // socket.
        if (mClassicReceiverThread != null)
            mClassicReceiverThread.halt();

        mClassicReceiverThread = new ClassicReceiverThread(remoteip);
        // The local socket stays null when it cannot be bound, for example to a port in use.
        if (mUdpSocket == null) {
            sendEventStatus(EnEvent.EVT_FailedConnect, null);
            return " - Local UDP port not open";
        }
        // UDP has no handshake, so the connected event is posted right after the receiver starts.
        mClassicReceiverThread.start();

        sendEventStatus(EnEvent.EVT_Connecting, null);
        sendEventStatus(EnEvent.EVT_IsConnected, remoteip);
        return " - Connecting " + myBluetoothMacId;
    }

    /**
     * Requests profile 0 attribute 4; the reply is handled in processReceivedData as the
     * advertisement of available profiles. With eventPoll set, EVT_PollProfile "*" is posted as
     * well.
     */
    private void pollDeviceProfiles(boolean eventPoll) {
        NiLog.d(TAG, "Polling device profile%s", eventPoll ? " ON" : " OFF");
        // poll for the device profile
        sendRecord(new DeviceRecord(0, 4), WRITE_QUEUESYNCH);
        if (eventPoll) ServiceResponse.send(EnEvent.EVT_PollProfile, "*");
    }

    /**
     * EventBus calls this on a background thread for each ServiceRequest. Any exception is logged
     * and rethrown as IllegalArgumentException naming the request type. Setting logSuffix to null
     * suppresses the debug line.
     */
    public void onEventAsync(ServiceRequest evt) {
        String logSuffix = " - Processed";
        EnRequest cmd = evt.getType();
        DeviceRecord deviceRecord;

        try {
            switch (cmd) {
                case REQ_QueryForceAll:
                case REQ_QueryGroup:
                    // The data must be an ArrayList of AttributeProperty; each query replaces
                    // mGetRangeThread, so REQ_CancelQueryGroup reaches only the most recently
                    // started query.
                    if (receiverIsReady() && evt.getData() != null) {
                        mGetRangeThread = new GetAttributeRangeThread(( ArrayList<AttributeProperty>) evt.getData(), cmd);
                        mGetRangeThread.start();
                    }
                    break;

                case REQ_Initialize:
                    // check if we can use the receiver thread
                    if (!receiverIsReady()) {
                        ServiceResponse.send(EnEvent.EVT_BluetoothAdapterFailed, "Adapter not open");
                        break;
                    }

                    // find the attached device
                    pollDeviceProfiles(false);
                    // true starts the heartbeat enabled and also sets bPollProfile, so the
                    // heartbeat keeps polling until an advertisement arrives.
                    startHeartBeatThread(true);
                    break;

                case REQ_SetValue:
                case REQ_GetValue:
                    // A request that is not a device record returns at once, skipping the debug
                    // log; when the receiver is not ready the request is dropped but still logged
                    // as processed.
                    if (receiverIsReady()) {
                        if (evt.isDeviceRecord()) {
                            deviceRecord = evt.getDeviceRecord();
                            logSuffix = deviceRecord.toString();

                            // send the request
                            sendRecord(deviceRecord, WRITE_QUEUESYNCH);
                            break;
                        }
                        return;
                    }
                    break;

                case REQ_CancelQueryGroup:
                    if (mGetRangeThread != null) {
                        NiLog.d(TAG, "QUERY-Range canceled");
                        mGetRangeThread.cancel();
                    }
                    break;

                case REQ_SetHeartbeat:
                    if (mHeartbeatThread != null) {
                        // Any nonzero integer enables the heartbeat, zero disables it.
                        mHeartbeatThread.enable(evt.getDataInteger() != 0);
                    }
                    NiLog.d(TAG, "Heartbeat " + evt.getDataInteger().toString());
                    break;

                case REQ_ConnectAdapter:
                    // next steps triggered by received events
                    if (ApplicationMain.runWithoutBluetooth) {
                        logSuffix = connectUDP((String) evt.getData());
                        break;
                    }

                    myBluetoothMacId = (String) evt.getData();
                    logSuffix = connectBT();
                    break;

                case REQ_BrandAdapter:
                    // In Wait4DeviceBrand the two OEM signature records of the standard profile
                    // are sent; in any other state the app signature goes out as profile 0
                    // attribute 0x0E.
                    if (aState == authorizationState.Wait4DeviceBrand) {
                        // we just acknowledged the server's brand and send our branding
                        AttributePropertyList list = gData.getStandartProfile();
                        if (list != null) {
                            sendRecord(list.getOemSignature(1), WRITE_QUEUESYNCH);
                            sendRecord(list.getOemSignature(2), WRITE_QUEUESYNCH);
                        }
                    } else {
                        // send my branding
                        sendRecord(new DeviceRecord(0, 0x0E, gData.APP_Signature), WRITE_QUEUESYNCH);
                    }
                    break;

                case REQ_CloseAdapter:
                    NiLog.e(TAG, "Reset - cause: %s", "REQ_Close");
                    resetConnection();
                    break;

                case REQ_ParseRxRecord:
                    // The UDP receiver posts raw bytes with this request so that parsing happens
                    // on an EventBus background thread; BLE records are parsed by
                    // BleReceiverThread instead, and null data resets the connection.
                    if (isBluetoothLE) {
                        NiLog.e(TAG, "REQ_ParseRxRecord not supported here");
                    } else if (evt.getData() != null) {
                        processReceivedData(new DeviceRecord((byte[]) evt.getData()));
                    } else {
                        NiLog.e(TAG, "REQ_ParseRxRecord with null argument");
                        resetConnection();
                    }
                    break;

                case RES_SetTimeout:
                    // Forwards the new disconnect timeout to a running heartbeat thread; without
                    // one the value is dropped.
                    if (mHeartbeatThread != null) mHeartbeatThread.setDisconnectTimeout(evt.getDataInteger());
                    break;

                default:
                    logSuffix = null;
                    break;
            }

            // logSuffix is null for unhandled request types, so those leave no debug line;
            // DEBUG_SERV must also be on.
            if (logSuffix != null)
                if (gData.DEBUG_SERV)
                    NiLog.d(TAG, evt.getType().toString() + logSuffix);
            return;
        } catch (Exception e) {
            NiLog.x(TAG, e);
            e.printStackTrace();
            // The original exception is logged first; the rethrown one names only the request
            // type.
            throw new IllegalArgumentException(String.format("BlueService. Bad argument %s", evt.getType().toString()));
        }
    }

    /**
     * Passes the profile of every response to the heartbeat so that activity postpones its profile
     * poll and inactivity timeout.
     */
    void advanceHeartBeat(DeviceRecord dRec)
    {
        if (mHeartbeatThread != null) mHeartbeatThread.advanceHeartBeat(dRec.getProfile());
    }

    @Override
    public Boolean hbPollDeviceProfile()
    {
        if (!transparentMode && bPollProfile) {
            pollDeviceProfiles(false);
            return true;
        }
        return false;
    }

    @Override
    public Boolean hbIsReceiverIsReady() { return receiverIsReady(); }

    @Override
    public Boolean hbIsAdapterReady() { return isAdapterReady(); }

    @Override
    public void hbSendHeartBeatRecord(DeviceRecord heartbeatRecord) {
        sendRecord(heartbeatRecord, WRITE_QUEUESYNCH);
    }

    @Override
    public void hbRequestTermination() {
        if (mClassicReceiverThread != null) {
            mClassicReceiverThread.halt();
        }
    }

    @Override
    public void hbSendEventStatus(EnEvent eventStatus, Object param) {
        sendEventStatus(eventStatus, param);
        if (eventStatus == EnEvent.EVT_InactiveTimeoutOccurred) {
            NiLog.e(TAG, "Reset - cause: %s", "Heartbeat timeout");
            resetConnection();
        }
    }

    private void startHeartBeatThread(boolean start) {
        // bPollProfile is set before the lock so the heartbeat starts polling profiles as soon as
        // it runs.
        bPollProfile = true;
        // heartbeat thread
        try {
            synchronized (bHbStarter) {
                // check on the status of the heartbeat
                if (this.mHeartbeatThread != null) {
                    // A live thread is reused: restart reloads the interval constants and enable
                    // applies the requested state without creating a new thread.
                    if (this.mHeartbeatThread.isAlive()) {
                        // there is an active thread. Just restart it and start if necessary
                        NiLog.e(TAG, "Restarting heartbeat thread");
                        this.mHeartbeatThread.restart(HeartBeat_Frequency, HeartBeat_TimeoutInterval);
                        this.mHeartbeatThread.enable(start);
                        return;
                    }

                    // the thread object still exists but is not active
                    NiLog.e(TAG, "Killing heartbeat thread");
                    // A finished thread cannot be started again, so the stale object is dropped
                    // and a new one is created below.
                    this.mHeartbeatThread = null;
                }

                if (this.mHeartbeatThread == null) {
                    // this should be the case now. Create new thread object
                    NiLog.e(TAG, "Creating new heartbeat thread");
                    mHeartbeatThread = new HeartBeat(HeartBeat_Frequency, HeartBeat_TimeoutInterval, this);
                    mHeartbeatThread.start();
                } else {
                    // set parameters
                    NiLog.e(TAG, "Setting heartbeat thread interval to %d", HeartBeat_Frequency);
                    this.mHeartbeatThread.restart(HeartBeat_Frequency, HeartBeat_TimeoutInterval);
                }
                // the thread has been started. Enable or disable it
                mHeartbeatThread.enable(start);
            }
        } catch (Exception er) {
            NiLog.x(TAG, er);
        }
    }

    /**
     * Synchronized together with setAdapterState so readers see the last XON/XOFF change.
     */
    synchronized public boolean isAdapterReady() {
        return adapterIsReady == ADAPTER_READY;
    }


    /**
     * Time of the last switch to busy, used only to log how long the adapter stayed busy.
     */
    long busyTime = 0;

    /**
     * A set-value record carrying FLAG_VALUENOTSET means the adapter rejected a write and is busy;
     * any record with FLAG_READY while busy switches back to ready. The return value is the
     * resulting readiness, which checkResponseQueue uses to decide whether to release a queued
     * write.
     */
    synchronized private boolean setAdapterState(DeviceRecord deviceRecord) {
        if (deviceRecord.getRecordType() == DeviceRecord.RECORD_FIXSETVALUE && deviceRecord.isFlagSet(DeviceRecord.FLAG_VALUENOTSET)) {
            adapterIsReady = ADAPTER_BUSY;
            NiLog.d(TAG, "XOFF - BUSY");
            busyTime = System.currentTimeMillis();
        } else {
            if (deviceRecord.isFlagSet(DeviceRecord.FLAG_READY) && !isAdapterReady()) {
                adapterIsReady = ADAPTER_READY;
                NiLog.d(TAG, " XON - READY after %dms", System.currentTimeMillis() - busyTime);
            }
        }
        return isAdapterReady();
    }

    /**
     * reqQueue holds set-value writes waiting for the adapter; retryQueue holds writes the adapter
     * returned with FLAG_VALUENOTSET. checkResponseQueue serves retryQueue first, and sendRecord
     * queues new writes while either is non-empty so the order is kept.
     */
    private final LinkedBlockingQueue<DeviceRecord> reqQueue; // request queue for write records
    private final LinkedBlockingQueue<DeviceRecord> retryQueue;

    /**
     * Readiness depends on the transport: BLE uses the isReady flag of the BLE service, USB only
     * needs a UsbService instance, and classic or UDP need a live receiver thread. Before any
     * transport exists it returns false.
     */
    public boolean receiverIsReady()
    {
        if (isBluetoothLE)
        {
            if (mBlueLEService != null) {
                return mBlueLEService.isReady;
            }
        }
        else if (isUsbSerial)
        {
            if (mUsbService != null)
                return true;
        }
        else
        {
            if (mClassicReceiverThread != null)
                return mClassicReceiverThread.isAlive();
        }

        return false;
    }

    /**
     * Every outgoing record passes through here. Null records, records after a queue overrun and
     * any write in transparent mode are dropped silently or with a log line; the method is
     * synchronized on the service, the same monitor as processReceivedData and resetConnection.
     */
    synchronized private void sendRecord(DeviceRecord deviceRecord, boolean bNoQueue) {

        if (deviceRecord == null) {
            return;
        }
        // while transmission error, no further requests are sent
        if (permanentError)
            return;

        if (transparentMode) {
            NiLog.e(TAG, "Improper write request while in transparent mode");
            return;
        }
        try {
            // Classic and UDP writes need a running receiver, and classic writes also need the
            // output stream; BLE and USB skip this check.
            if (((mBTClassicBufferedOut == null && !ApplicationMain.runWithoutBluetooth) || !runBTreceiver) && !isBluetoothLE && !isUsbSerial) {
                NiLog.e(TAG, "Unexpected status");
                return;
            }

            if (!deviceRecord.isValidRecord()) {

                NiLog.d(TAG, "Queue %c %s %2d %s", adapterIsReady, "!BAD!", reqQueue.size(), deviceRecord.toString());
                return;
            }

            // Flow control covers only set-value records for profiles 1 to 15 sent with
            // WRITE_QUEUESYNCH and without FLAG_IGNOREVALUEACK; all other records are sent at
            // once.
            if (deviceRecord.getProfile() > 0 && deviceRecord.getProfile() < 16) {
                if (deviceRecord.getRecordType() == DeviceRecord.RECORD_FIXSETVALUE) {
                    if (!bNoQueue && !deviceRecord.isFlagSet(DeviceRecord.FLAG_IGNOREVALUEACK)) {
                        // check if we still have room in our queue

                        // lock the queue
                        synchronized (reqQueue) {
                            // More than ten pending writes counts as an overrun: the queue is
                            // cleared and permanentError blocks every further write until
                            // resetConnection.
                            if (reqQueue.size() > 10) {
                                NiLog.e(TAG, "Queue Overrun");
                                permanentError = true;
                                ServiceResponse.send(EnEvent.EVT_ApplicationError, "Queue Overrun");
                                reqQueue.clear();
                                return;
                            } else if (adapterIsReady == ADAPTER_BUSY || reqQueue.size() > 0 || retryQueue.size() > 0) {
                                // adapter is busy or the queues are not empty
                                reqQueue.add(deviceRecord);

                                NiLog.d(TAG, "Queue %c ADD   %2d %s", adapterIsReady, reqQueue.size(), deviceRecord.toString());
                                if (adapterIsReady == ADAPTER_BUSY || retryQueue.size() != 0) {
                                    return;
                                }
                                deviceRecord = reqQueue.poll();
                            }
                        }
                    }
                }
            }

            // Records of the Bluetooth device profile and, unless DEBUG_STD_PROFILE is set, of
            // profile 0 are sent without a log line.
            if (deviceRecord.getProfile() != DeviceRecord.PROFILE_BTDEVICE && (deviceRecord.getProfile() != 0 || gData.DEBUG_STD_PROFILE))
                NiLog.d(TAG, "Queue %c Sent  %2d %s", adapterIsReady, reqQueue.size(), deviceRecord.toString());

            byte[] aData = deviceRecord.getFullRecord();

            if (ApplicationMain.runWithoutBluetooth) {

                // USB serial is handled inside the runWithoutBluetooth branch and writes the full
                // record through UsbService.
                if (isUsbSerial) {
                    if (mUsbService != null) {
                        mUsbService.write(deviceRecord.getFullRecord());
                    }
                } else {

                    // UDP records go to the remote address on port 55056, while the local socket
                    // is bound to 55055; a send failure is only logged.
                    DatagramPacket TxPacket = new DatagramPacket(aData, aData.length);
                    TxPacket.setPort(55056);
                    TxPacket.setAddress(mUdpInetAddress);

                    try {
                        mUdpSocket.send(TxPacket);
                    } catch (IOException e) {
                        NiLog.x(TAG, e);
                    }
                }
            } else {
                if (isBluetoothLE) {
                    // A BLE write is attempted only on a connected service; a failed write resets
                    // the whole connection.
                    if (mBlueLEService != null && mBlueLEService.isConnected()) {
                        if (!mBlueLEService.write(aData)) {
                            NiLog.e(TAG, "Reset - cause: %s", "Write failed");
                            resetConnection();
                        }
                    }
                } else {
                    try {
                        // flush is needed because the 80-byte buffered stream would otherwise hold
                        // short records back; a write error is only logged, and the broken link is
                        // then detected by the receiver thread.
                        mBTClassicBufferedOut.write(aData);
                        mBTClassicBufferedOut.flush();
                    } catch (IOException e) {
                        NiLog.x(TAG, e);
                    }
                }
            }
        } catch (Exception e) {
            NiLog.x(TAG, e);
        }

    }


    /**
     * Called for each response record: when the adapter is ready it sends one retried record if
     * any, otherwise one queued request, so queued writes go out one per received response. Both
     * are sent with WRITE_NOQUEUE so they are not queued again.
     */
    private synchronized void checkResponseQueue(DeviceRecord deviceRecord) {
        DeviceRecord nextRecord;

        if (deviceRecord != null)
            if (setAdapterState(deviceRecord))
            {
                if ((nextRecord = retryQueue.poll()) != null) {
                    NiLog.d(TAG, "Queue %c %s %2d %s", adapterIsReady, "RETRY", retryQueue.size(), nextRecord.toString());
                    sendRecord(nextRecord, WRITE_NOQUEUE);
                }

                if (nextRecord == null) {
                    if ((nextRecord = reqQueue.poll()) != null) {
                        NiLog.d(TAG, "Queue %c %s %2d %s", adapterIsReady, "REQST", reqQueue.size(), nextRecord.toString());
                        sendRecord(nextRecord, WRITE_NOQUEUE); // sends the next pending write request
                    }
                }
            }
        return;
    }


    /**
     * Monitors for profile list creation and for the live-profile update block in
     * processReceivedData.
     */
    private final Boolean createProfileLock = false;
    private final Boolean processReceivedDataLock = false;

    /**
     * Returns false when the record is fully handled here, so the caller only drains the queues.
     * The standard profile 0 list is created and loaded once, with feature 0 and version 0, before
     * any system record is evaluated.
     */
    private boolean processSystemProfile(DeviceRecord deviceRecord) {
        int aIdent = deviceRecord.getAttributeId();
        int aValue = deviceRecord.getValue();

        synchronized (createProfileLock) {
            if (gData.getStandartProfile() == null) {
                NiLog.d(TAG, "Loading STD Profile");

                AttributePropertyList sysStdAttributeList = new SYSPR_Settings();
                gData.setLifeAttributeList(sysStdAttributeList);

                sysStdAttributeList.load(0, 0);
                sysStdAttributeList.readRequiredAttributes();

                NiLog.d(TAG, "Loading STD Profile initiated");
            }

            // a device profile reporting that it went offline
            if (deviceRecord.getProfile() != 0x00 && gData.getLifeAttributeList(deviceRecord.getProfile())!= null ) {
                // An offline flag from a profile that has a live list removes that list; when
                // clearLifeAttributeList then returns 0 the whole connection is reset.
                if (deviceRecord.isFlagSet(DeviceRecord.FLAG_OFFLINE)) {
                    NiLog.e(TAG, "Reset - cause: device %s went offline", this.gData.getLifeAttributeList(deviceRecord.getProfile()).getDeviceShortName());
                    ServiceResponse.send(EnEvent.EVT_InactiveTimeoutOccurred, Integer.valueOf(deviceRecord.getProfile()));
                    if (gData.clearLifeAttributeList(deviceRecord.getProfile()) == 0) {
                        resetConnection();// and invalidate the records
                    }
                    return false;
                }
            }
        }

        // standard profile must be initialized in order to do system requests
        if (deviceRecord.getProfile() == 0) {
            // An advertisement that no longer lists a live profile removes that one profile; since
            // getInactiveProfile returns only the first, several dropped profiles are removed over
            // successive advertisements.
            if (deviceRecord.getAttributeId() == 4) {
                int inActiveProfile = getInactiveProfile(deviceRecord);
                if (inActiveProfile > 0) {
                    ServiceResponse.send(EnEvent.EVT_InactiveTimeoutOccurred, Integer.valueOf(inActiveProfile));

                    if (gData.clearLifeAttributeList(inActiveProfile) == 0) {
                        NiLog.d(TAG, "Last open profile closed");
                        resetConnection();// and invalidate the records
                    }
                    return false;
                }
            }

            // Other profile 0 attributes are stored in the standard profile only if it defines
            // them; undefined ids are ignored.
            if (gData.getStandartProfile().isAttributeDefined(deviceRecord.getAttributeId())) {
                gData.getStandartProfile().setAttributeValue(aIdent, aValue, true);
                if (gData.DEBUG_STD_PROFILE)
                    NiLog.d(TAG, "Setting STD %03d to 0x%04x", aIdent, aValue);
            }
        }
        return true;
    }

    /**
     * Central receive path, fed by BleReceiverThread, the classic receive loop, and
     * REQ_ParseRxRecord for UDP. Response records update the adapter state, release queued writes
     * and update profile lists; returned set-value records with FLAG_VALUENOTSET go to the retry
     * queue.
     */
    synchronized public void processReceivedData(DeviceRecord deviceRecord) {

        if (deviceRecord == null) {
            return;
        }

        if (deviceRecord.getProfile() < 16) {
            // Attribute 0xfd of profiles below 16 is dropped before it can change the adapter
            // state or the queues.
            if (deviceRecord.getAttributeId() == 0xfd ) return;

            if (deviceRecord.getProfile() != 0 || gData.DEBUG_STD_PROFILE)
                NiLog.d(TAG, "Queue %c INPUT %2d %s", adapterIsReady, reqQueue.size(), deviceRecord.toString());
        }

        // Applied to every record type, so a returned write switches the adapter to busy before
        // the retry handling below.
        setAdapterState(deviceRecord); // update the adapter state

        if (deviceRecord.getRecordType() == DeviceRecord.RECORD_FIXRESPONSE) {
            // get the values which we are interested in
            int aIdent = deviceRecord.getAttributeId();
            int aValue = deviceRecord.getValue();
            int aProf = deviceRecord.getProfile();

            advanceHeartBeat(deviceRecord);// resets the hearbeat. Postpones the request for a profile

            // The queue is drained even when the system profile handling consumed the record, so
            // pending writes do not stall after a profile goes away.
            if (!processSystemProfile(deviceRecord)) {
                checkResponseQueue(deviceRecord);
                return;
            }

            try {
                // The next pending write is released before the response is interpreted, keeping
                // the link busy while this record is processed.
                checkResponseQueue(deviceRecord);

                if (aProf == 0x00) { // Profile 0 is the system profile
                    int serverProfile = deviceRecord.getValue();

                    // A nonzero attribute 4 value is the profile advertisement: each advertised
                    // profile without a live list gets one, 11 and 13 with their dedicated
                    // settings classes and all others with GENR_settings, after which the feature
                    // and version attributes are requested.
                    if (aIdent == 0x04 && aValue != 0) {
                        ArrayList<Integer> serverProfiles = getAdvertizedProfiles(serverProfile);
                        for (Integer entry : serverProfiles) {
                            synchronized (createProfileLock) {
                                if (gData.getLifeAttributeList(entry) == null && entry.intValue() != 15) {
                                    try {
                                        AttributePropertyList list = null;
                                        String xmlProfile;
                                        NiLog.d(TAG, "Preparing to load advertised profile %d data", entry);
                                        xmlProfile = "GENERIC";

                                        if (entry == 11) {
                                            list = new DPRO_settings();
                                            xmlProfile = "Industrial Door";
                                        } else if (entry == 13) {
                                            xmlProfile = "Dock Leveler";
                                            list = new UDL2_settings();
                                        } else {
                                            list = new GENR_settings(entry);
                                        }

                                        // the feature word and version decide which definition is loaded
                                        gData.setLifeAttributeList(list);

                                        ServiceResponse.send(EnEvent.EVT_EventInfoMessage, gData.rStringf(R.string.info_got_device, xmlProfile));

                                        // Outside UDP mode the heartbeat is (re)started for each
                                        // newly loaded profile.
                                        if (mUdpSocket == null) {
                                            startHeartBeatThread(true);
                                        }

                                        int featureAttribute = list.getFeatureAttributeId();
                                        int versionAttribute = list.getBuildAttributeId();

                                        // A negative id means the profile has no such attribute;
                                        // the matching have flag is set at once so updateInitState
                                        // does not wait for it.
                                        if (featureAttribute >= 0) {
                                            NiLog.d(TAG, "Request activeFeatureMask attribute id %d:%d", entry, featureAttribute);
                                            sendRecord(new DeviceRecord(entry, featureAttribute), WRITE_QUEUESYNCH);
                                        } else {
                                            NiLog.d(TAG, "Profile %d does not have a feature word", entry);
                                            list.haveFeature = true;
                                        }

                                        if (versionAttribute >= 0) {
                                            // try to get the version and software update number
                                            NiLog.d(TAG, "Request version attribute id %d:%d", entry, versionAttribute);
                                            sendRecord(new DeviceRecord(entry, versionAttribute), WRITE_QUEUESYNCH);
                                        } else {
                                            NiLog.d(TAG, "Profile %d does not have a version attribute", entry);
                                            list.haveVersion = true;
                                        }
                                        // update the loading bit array
                                        list.updateInitState();
                                    } catch (Exception e) {
                                        NiLog.x(TAG, e);
                                        sendEventStatus(EnEvent.EVT_GenericError, e.getMessage());
                                    }
                                }
                            }
                        }
                        // since we have received an advertisement, stop polling.
                        this.bPollProfile = false;
                    }
                    else {
                        // While polling, an empty advertisement or any other system attribute is
                        // reported as EVT_PollProfile "+".
                        if (this.bPollProfile) {
                            ServiceResponse.send(EnEvent.EVT_PollProfile, "+");
                        }
                    }
                } else if (aProf == DeviceRecord.PROFILE_BTDEVICE) {
                    // Heartbeat requests from the adapter are answered immediately with a
                    // heartbeat response; the adapter version is forwarded as an event.
                    if (aIdent == DeviceRecord.BTDEVICE_HBREQUEST) {
                        sendRecord(new DeviceRecord(DeviceRecord.PROFILE_BTDEVICE, DeviceRecord.BTDEVICE_HBRESPONSE), WRITE_QUEUESYNCH);
                    } else if (aIdent == DeviceRecord.BTADAPTER_VERSION) {
                        ServiceResponse.send(EnEvent.EVT_ProfileVersionResponse, Integer.valueOf(aValue));
                    }
                }
                else {
                    // In bulk programming mode records are only forwarded and not stored in the
                    // profile lists.
                    if (gData.isBulkProgramming) {
                        // we're in "programming" mode. only monitor the process
                        ServiceResponse.send(EnEvent.EVT_ProfileValueEvent, deviceRecord);
                        return;
                    }
                    AttributePropertyList aList = gData.getLifeAttributeList(deviceRecord.getProfile());
                    if (aList != null) {
                        synchronized (processReceivedDataLock) {
                            int featureAttribute = aList.getFeatureAttributeId();
                            int versionAttribute = aList.getBuildAttributeId();
                            int currentFeature = aList.getFeatureMask();

                            // For a loaded profile, a feature word different from the current
                            // mask, or a nonzero firmware version different from the loaded one,
                            // sends the profile back to WaitForFeatureAndVersion; only the feature
                            // change also sets featureChanged and copyAttributes.
                            if (aList.initState == Profile.InitState.DataDefintionLoaded || aList.initState == Profile.InitState.InitializationComplete) {
                                // a changed feature word or firmware version forces a reload
                                if (aIdent == featureAttribute) {
                                    if (currentFeature != aValue) {
                                        aList.initState = Profile.InitState.WaitForFeatureAndVersion;
                                        aList.featureChanged = true;
                                        aList.copyAttributes = true;

                                        NiLog.d(TAG, "Live feature changed from %d to %d", currentFeature, aValue);
                                    }
                                } else if (aIdent == versionAttribute && aValue != 0) {
                                    // firmware received, check if ok
                                    if (aList.getFirmwareVersion() != aValue) {
                                        aList.initState = Profile.InitState.WaitForFeatureAndVersion;
                                        NiLog.d(TAG, "Live firmware changed from %d to %d", aList.getFirmwareVersion(), aValue);
                                    }
                                }
                            }

                            // While waiting, the feature and version values are collected into
                            // requestedFeatureMask and requestedVersion; the other one keeps its
                            // last requested value.
                            if (aList.initState == Profile.InitState.WaitForFeatureAndVersion) {
                                int usedFeatureMask = aList.requestedFeatureMask;
                                int usedVersion = aList.requestedVersion;

                                if (aIdent == featureAttribute) {
                                    usedFeatureMask = aList.requestedFeatureMask = aValue;
                                    aList.haveFeature = true;
                                    NiLog.d(TAG, "Setting feature mask for %d to %08x", aList.getProfile(), aValue);
                                } else if (aIdent == versionAttribute) {
                                    usedVersion = aList.requestedVersion = aValue;
                                    aList.haveVersion = true;
                                    NiLog.d(TAG, "Setting firmware for %d to %d", aList.getProfile(), aValue);
                                }

                                // The definition is loaded once both values arrived, or
                                // immediately when only the feature changed, using the last
                                // requested version in that case.
                                if (aList.updateInitState() == Profile.InitState.GotFeatureAndVersion || aList.featureChanged) {
                                    aList.load(usedFeatureMask, usedVersion);

                                    aList.haveVersion = true;
                                    aList.haveFeature = true;

                                    NiLog.d(TAG, "Loaded profile: %d (%s) activeFeatureMask %04x version %d ==================",
                                            Integer.valueOf(aList.getProfile()),
                                            aList.getDeviceShortName(),
                                            Integer.valueOf(aList.getFeatureMask()),
                                            Integer.valueOf(aList.getFirmwareVersion()));

                                    // A successful load must leave the list in
                                    // DataDefintionLoaded; a feature change then posts
                                    // EVT_ProfileFeatureChanged, a first load posts
                                    // EVT_ProfileIsInitialized and stops polling. Any other state
                                    // drops the list.
                                    if (aList.updateInitState() == Profile.InitState.DataDefintionLoaded) {
                                        if (aList.featureChanged) {
                                            ServiceResponse.send(EnEvent.EVT_ProfileFeatureChanged, Integer.valueOf(deviceRecord.getProfile()));
                                        } else {
                                            sendEventStatus(EnEvent.EVT_ProfileIsInitialized, deviceRecord.getProfile());
                                            bPollProfile = false;
                                        }
                                        aList.featureChanged = false;
                                    } else {
                                        ServiceResponse.send(EnEvent.EVT_EventInfoMessage, "No matching profile");
                                        NiLog.e(TAG, "Invalid status on load sequence");
                                        gData.clearLifeAttributeList(aList.getProfile());
                                    }
                                }

                                // Feature and version records are consumed here and are not stored
                                // as attribute values.
                                return;
                            } else if (aList.initState == Profile.InitState.DataDefintionLoaded || aList.initState == Profile.InitState.InitializationComplete) {
                                // A defined attribute is stored and forwarded; while the profile
                                // is still DataDefintionLoaded, the first call where
                                // readRequiredAttributes returns true posts EVT_ProfileIsReady and
                                // marks initialization complete.
                                if (aList.isAttributeDefined(aIdent)) {
                                    aList.setAttributeValue(aIdent, aValue, deviceRecord.hasValue());
                                    ServiceResponse.send(EnEvent.EVT_ProfileValueEvent, deviceRecord);

                                    if (aList.initState == Profile.InitState.DataDefintionLoaded) {
                                        if (aList.readRequiredAttributes()) {
                                            // all written. set flag
                                            sendEventStatus(EnEvent.EVT_ProfileIsReady, Integer.valueOf(deviceRecord.getProfile()));

                                            aList.initState = Profile.InitState.InitializationComplete;
                                        }
                                    }
                                } else {
                                    // Undefined attributes are still forwarded unless they carry
                                    // FLAG_READY or use id 0xff.
                                    if (!deviceRecord.isFlagSet(DeviceRecord.FLAG_READY) && aIdent != 0xff) {
                                        NiLog.e(TAG, "Attribute yet unknown: %s", deviceRecord.toString());
                                        ServiceResponse.send(EnEvent.EVT_ProfileValueEvent, deviceRecord);
                                    }
                                }
                            } else {
                                // In any other init state the record is not applied; only the
                                // attribute count is posted as an info message.
                                ServiceResponse.send(EnEvent.EVT_EventInfoMessage, String.format("# Attr: %d in %d", aList.getAttributeCount(), aList.getProfile()));
                            }
                        }
                    } else {
                        NiLog.e(TAG, "Unexpected profile received %s", deviceRecord.toString());
                    }
                }
            } catch (Exception er) {
                // Any failure while interpreting a response reports the record, logs the stack and
                // resets the whole connection.
                NiLog.x(TAG, er);
                if (deviceRecord != null) {
                    ServiceResponse.send(EnEvent.EVT_BluetoothReceiverError, deviceRecord.toString() + " : " + er.getMessage());
                } else {
                    ServiceResponse.send(EnEvent.EVT_BluetoothReceiverError, "Leerer Record empfangen : " + er.getMessage());
                }
                for (StackTraceElement frame : er.getStackTrace()) {
                    NiLog.d(TAG, frame.toString());
                }
                resetConnection();
            }
        } else if (deviceRecord.getRecordType() == DeviceRecord.RECORD_FIXSETVALUE) { //this is a write error
            // records flagged for retry are queued again
            if (deviceRecord.isFlagSet(DeviceRecord.FLAG_VALUENOTSET)) {
                NiLog.d(TAG, "Queue %c %s %2d %s", adapterIsReady, "retry", retryQueue.size(), deviceRecord.toString());
                deviceRecord.clearFlag(DeviceRecord.FLAG_VALUENOTSET);
                deviceRecord.setFlag(DeviceRecord.FLAG_ACKREQUEST);
                retryQueue.add(deviceRecord);

                if (retryQueue.size() > 1) {
                    NiLog.d(TAG, "Queue %c <+1>  %2d %s", adapterIsReady, retryQueue.size(), deviceRecord.toString());
                }
            } else {
                NiLog.d(TAG, "Queue %c %s %2d %s", adapterIsReady, "!BAD!", reqQueue.size(), deviceRecord.toString());
            }
        } else {
            NiLog.d(TAG, "Queue %c %s %2d %s", adapterIsReady, "!BAD!", reqQueue.size(), deviceRecord.toString());
        }
    }

    /**
     * Guards against reentry while a reset is running, since the receiver halt called during the
     * reset calls resetConnection again on the same thread.
     */
    private boolean resetConnectionActive = false;

    /**
     * Runs at most once per service instance because interfaceResetComplete stays true afterwards.
     * It clears all profile lists and flags, stops the threads, disconnects BLE, closes sockets
     * and streams, clears both queues, clears the global device state, posts EVT_ServiceClosed and
     * stops the service.
     */
    synchronized private void resetConnection() {
        if (resetConnectionActive || interfaceResetComplete)
            return;
        resetConnectionActive = true;
        gData.clearLifeAttributeList(-1); // clear all attribute lists
        transparentMode = false;
        runBTreceiver = false;
        aState = authorizationState.Initializing;
        NiLog.d(TAG, "resetConnection requested");

        // The threads are stopped before the sockets close; closing the classic socket then ends a
        // blocked read, and the receiver's own resetConnection call returns at once.
        if (mHeartbeatThread != null) mHeartbeatThread.terminate();

        if (mClassicReceiverThread != null) mClassicReceiverThread.halt();

        if (mConnectBTThread != null) mConnectBTThread.halt();

        if (isBluetoothLE && mBlueLEService != null) {
            // mBlueLEServiceLock serializes the BLE disconnect.
            synchronized (mBlueLEServiceLock) {
                mBlueLEService.disconnect();
            }
            if (mBleReceiverThread != null) mBleReceiverThread.halt();
        }

        if (mUdpSocket != null) {
            try {
                mUdpSocket.close();
            } catch (Exception e) {
                NiLog.x(TAG, e);
            }
        }

        if (mBTClassicBufferedOut != null) {
            try {
                mBTClassicBufferedOut.close();
            } catch (Exception e) {
                NiLog.x(TAG, e);
            }
        }

        if (mBTClassicSocket != null) {
            try {
                mBTClassicSocket.close();
            } catch (Exception e) {
                NiLog.x(TAG, e);
            }
        }

        retryQueue.clear();
        reqQueue.clear();
        mConnectBTThread = null;
        mClassicReceiverThread = null;
        mBlueLEService = null;
        mUdpSocket = null;
        mBTClassicSocket = null;

        bPollProfile = false;
        permanentError = false;
        mHeartbeatThread = null;

        gData.setLifeAttributeList(null); // reset the attribute list of the profile
        // EVT_GenericError as stored status means connectBT will start a new connection thread
        // rather than report connected.
        gData.serviceStatus = EnEvent.EVT_GenericError;
        gData.btDevice = null;
        gData.blueService = null;

        NiLog.d(TAG, "Connection has been reset");

        // Posted before stopSelf while the service is still registered, so clients receive the
        // close event.
        sendEventStatus(EnEvent.EVT_ServiceClosed, null);

        stopSelf();
        resetConnectionActive = false;
        interfaceResetComplete = true;

    }

    /**
     * Performs a BLE or classic connection on its own thread so the blocking waits stay off the
     * EventBus thread. Discovery is cancelled in the constructor because an active Bluetooth
     * discovery slows connection attempts.
     */
    private class ConnectPeripheral extends Thread {
        private Boolean terminate = false;
        private Boolean running = false;

        public ConnectPeripheral() {
            if (gData.mBluetoothAdapter != null)
                gData.mBluetoothAdapter.cancelDiscovery();
        }

        /**
         * terminate is checked only by the BLE wait loop; a blocking classic connect is not
         * interrupted by halt.
         */
        public void halt() {
            if (running) {
                NiLog.d(TAG, "Stopping ConnectPeripheral thread");
            }
            terminate = true; // stop condition (for us)
            running = false;
        }

        @Override
        public void run() {
            running = true;
            NiLog.d(TAG, "ConnectPeripheral started");

            Boolean bConnected = false;

            // Without a Bluetooth adapter the failure event with BTERROR_MISSING is posted and no
            // connection is tried.
            if (gData.mBluetoothAdapter != null) {
                if (gData.btDevice == null) {
                    sendEventStatus(EnEvent.EVT_BluetoothAdapterFailed, "No BT Adapter found");
                    NiLog.e(TAG, "BT Service started without a device");
                } else {
                    NiLog.d(TAG, "%s Connection thread has started", gData.btDevice.isBLEDevice ? "BLE" : "BT-Classic");
                    isBluetoothLE = gData.btDevice.isBLEDevice;
                }

                // A still connected classic socket from an earlier attempt is closed first; if
                // closing fails the thread ends with a failure event.
                if (!isBluetoothLE && myBluetoothSocket != null && myBluetoothSocket.isConnected()) {
                    try {
                        myBluetoothSocket.close();
                    } catch (IOException e) {
                        sendEventStatus(EnEvent.EVT_BluetoothAdapterFailed, e.getMessage());
                        this.running = false;
                        NiLog.d(TAG, "ConnectPeripheral ended");
                        return;
                    }
                }

                try {
                    // Get the device from the main application
                    BluetoothDevice bluetoothDevice = gData.btDevice.device;

                    if (bluetoothDevice == null) {
                        NiLog.e(TAG, "Failure %d (%s) connecting BT Adapter", BTERROR_DEVICE, "getRemoteDevice failed");
                        sendEventStatus(EnEvent.EVT_BluetoothAdapterFailed, String.format(gData.rString(R.string.toast_SrvFailcrt), BTERROR_DEVICE, "getRemoteDevice failed"));

                    } else {
                        try {
                            // BLE path: connect, then wait for the service to report isReady
                            // before starting BleReceiverThread and posting EVT_IsConnected.
                            if (isBluetoothLE) {
                                mBlueLEService = new BlueLEService(myContext);

                                if (mBlueLEService != null)
                                {
                                    if (!mBlueLEService.connect(bluetoothDevice.getAddress()))
                                    {
                                        sendEventStatus(EnEvent.EVT_BluetoothAdapterFailed, "Program error");
                                        this.running = false;
                                        return;
                                    }

                                    int cnt = 0;
                                    int retries = BLE_CONNECTIONTIMEOUT;
                                    boolean retryFailed = false;
                                    // wait until the BLE service is ready, reconnecting after each timeout
                                    while (!mBlueLEService.isReady && !terminate && retries > 0) {
                                        Thread.sleep(100);

                                        if (terminate)
                                            break;

                                        if (mBlueLEService.isReady) {
                                            //one more second for chips ready
                                            Thread.sleep(1000);
                                            break;
                                        }

                                        // connection timeout after 300 waits of 100ms
                                        if (++cnt > 300) {
                                            NiLog.d(TAG, "Waiting %d", cnt);
                                            if (--retries > 0) {
                                                NiLog.e(LeTAG, "Connection timed out %d, trying to reconnect", retries);
                                                if (mBlueLEService.connect(bluetoothDevice.getAddress())) {
                                                    cnt = 0;
                                                    continue;
                                                }
                                                NiLog.e(LeTAG, "Retry connection failed");
                                                retryFailed = true;
                                            }
                                            // Once the failure event is posted the loop continues
                                            // and ends when retries reaches zero or terminate is
                                            // set; if the event cannot be posted, the link is
                                            // disconnected and terminate ends the loop.
                                            if ((terminate && !retryFailed) || sendEventStatus(EnEvent.EVT_BluetoothAdapterFailed, String.format(gData.rString(R.string.toast_SrvFailcrt), 1, "No response to open"))) {
                                                continue;
                                            }
                                            mBlueLEService.disconnect(); //terminate connection
                                            terminate = true;
                                        }
                                    }

                                    // Success requires that the loop ended with the service ready
                                    // and without a halt.
                                    if (terminate ||  mBlueLEService == null || !mBlueLEService.isReady) {
                                        bConnected = false;
                                    } else {
                                        bConnected = true;
                                        mBleReceiverThread = new BleReceiverThread();
                                        mBleReceiverThread.start();

                                        sendEventStatus(EnEvent.EVT_IsConnected, myBluetoothMacId);
                                    }
                                } else {
                                    if (this.terminate) {
                                        this.running = false;
                                        NiLog.d(TAG, "ConnectPeripheral ended");
                                        return;
                                    }
                                    bConnected = false;
                                }
                            } else {
                                // Bonded devices get an insecure RFCOMM socket, others a secure
                                // one; both use the Global.BLUETOOTH_SERIAL service UUID.
                                if (gData.btDevice.isBonded())
                                    myBluetoothSocket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(Global.BLUETOOTH_SERIAL);
                                else
                                    myBluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(Global.BLUETOOTH_SERIAL);
                            }
                        } catch (IOException e) {
                            NiLog.x(TAG, e);
                            sendEventStatus(EnEvent.EVT_BluetoothAdapterFailed, String.format(gData.rString(R.string.toast_SrvFailcrt), BTERROR_CREATE, e.getMessage()));
                        }

                        // Classic path: connect the socket and, if that throws, retry once with
                        // the hidden createRfcommSocket method on channel 1, closing the first
                        // socket before replacing it.
                        if (!isBluetoothLE) {
                            bConnected = true;
                            try {
                                if (!myBluetoothSocket.isConnected())
                                    myBluetoothSocket.connect();
                            } catch (IOException ioe) {
                                try {
                                    String retryReason = ioe.getMessage();
                                    if (retryReason == null) retryReason = "No reason given";

                                    // the default procedure failed, try the hidden createRfcommSocket method
                                    NiLog.d(TAG, "trying fallback... " + retryReason);
                                    BluetoothSocket bSocket;
                                    // The method is looked up by reflection; exceptions other than
                                    // IOException from this fallback reach the outer catch, which
                                    // posts the failure event.
                                    Method m = bluetoothDevice.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
                                    bSocket = (BluetoothSocket) m.invoke(bluetoothDevice, Integer.valueOf(1));

                                    myBluetoothSocket.close();
                                    myBluetoothSocket = bSocket;
                                    myBluetoothSocket.connect();
                                } catch (IOException e2) {
                                    NiLog.x(TAG, e2);
                                    sendEventStatus(EnEvent.EVT_BluetoothAdapterFailed, e2.getMessage());
                                    bConnected = false;
                                    try {
                                        myBluetoothSocket.close();
                                    } catch (IOException e3) {
                                        NiLog.x(TAG, e3);
                                    }
                                }
                            }
                            if (bConnected) {
                                // The receiver thread takes over the socket, opens its streams and
                                // sets runBTreceiver, which sendRecord needs for classic writes.
                                mClassicReceiverThread = new ClassicReceiverThread(myBluetoothSocket);
                                mClassicReceiverThread.start();

                                sendEventStatus(EnEvent.EVT_IsConnected, myBluetoothMacId);
                            }
                        }
                    }
                } catch (Exception e) {
                    NiLog.x(TAG, e);
                    sendEventStatus(EnEvent.EVT_BluetoothAdapterFailed, e.getMessage());
                    bConnected = false;
                }
            } else {
                sendEventStatus(EnEvent.EVT_BluetoothAdapterFailed, String.format(gData.rString(R.string.toast_SrvFailcrt), BTERROR_MISSING, "Adapter not working"));
                bConnected = false;
            }
            if (bConnected) {
                NiLog.d(TAG, "BT Connection established");
            } else {
                NiLog.e(TAG, "BT Connection failed");
            }
            NiLog.d(TAG, "ConnectPeripheral ended");
            running = false;

        }
    }

    /**
     * Requests the attributes of one query group one at a time, waiting for each to report valid
     * data before asking for the next. All records use the profile of the first list entry. It
     * stops at the first timeout with EVT_QueryGroupFailed and posts EVT_QueryGroupOK only if
     * every attribute answered.
     */
    private class GetAttributeRangeThread extends Thread {
        /**
         * Counts 1 ms sleeps, so a response may take at least about two seconds before it is
         * treated as missing.
         */
        final Integer RESPONSE_TIMEOUT = 2000; // in 1ms steps
        ArrayList<AttributeProperty> aRangePurge;
        boolean success = true;
        Boolean bRefresh;
        Boolean bRun;

        public GetAttributeRangeThread(java.util.ArrayList<AttributeProperty> aRangePurgeq, EnRequest cmd) {
            aRangePurge = aRangePurgeq;
            bRefresh = (cmd == EnRequest.REQ_QueryForceAll);
            bRun = true;
        }

        /**
         * A cancelled query posts neither the OK nor the failed event.
         */
        public void cancel() {
            bRun = false;
            success = false;
        }

        @Override
        public void run() {
            // An empty list skips the loop and success stays true, so EVT_QueryGroupOK is posted
            // at once.
            if (aRangePurge.size() > 0) {
                AttributeProperty nextAttribute;

                Integer timeOut;
                int profile = aRangePurge.get(0).getProfile();
                int cnt = 0;

                NiLog.d(TAG, "QUERY-Range for Profile %d with %d elements", profile, aRangePurge.size());
                Iterator<AttributeProperty> alIt = aRangePurge.iterator();
                while (bRun && alIt.hasNext()) {
                    nextAttribute = alIt.next();
                    // REQ_QueryForceAll invalidates each attribute so it is re-read even if a
                    // value is already known.
                    if (bRefresh)
                        nextAttribute.setValidData(false);

                    if (!nextAttribute.hasValidData()) {
                        sendRecord(new DeviceRecord(profile, nextAttribute.getIdent()), WRITE_QUEUESYNCH); cnt++;

                        timeOut = RESPONSE_TIMEOUT;
                        while (timeOut > 0 && bRun) {
                            // A lost controller connection ends the wait with timeOut 0, which is
                            // reported as a missing response.
                            if (gData.isControllerConnected()) {
                                try {
                                    Thread.sleep(1);
                                } catch (InterruptedException e) {
                                    timeOut = 0;
                                    break;
                                }
                                if (nextAttribute.hasValidData()) {
                                    if (ApplicationMain.logLevel >= 7)
                                        NiLog.d(TAG, "QUERY-Range after %5dms got %2d:%03d = %d", RESPONSE_TIMEOUT - timeOut, profile, nextAttribute.getIdent(), nextAttribute.getIntegerValue());
                                    break;
                                }
                            } else {
                                timeOut = 0;
                                break;
                            }
                            timeOut--;
                        }
                        // got nothing in time or the connection has broken down
                        if (timeOut <= 0) {
                            NiLog.e(TAG, "QUERY-Range failed Profile %2d:%03d - No response", profile, nextAttribute.getIdent());
                            ServiceResponse.send(EnEvent.EVT_QueryGroupFailed, nextAttribute);

                            // stop requesting more data
                            bRun = false;
                            success = false;
                        }
                    }
                }
                NiLog.d(TAG, "QUERY-Range %d attributes requested", cnt);
            }

            if (success)
                ServiceResponse.send(EnEvent.EVT_QueryGroupOK, aRangePurge);
            return;
        }
    }

    /**
     * Moves BLE packets from the service's receive queue into processReceivedData. The one-second
     * poll timeout lets the loop check halt and readiness regularly; it ends when halted, when
     * resetConnection clears mBlueLEService, or when the BLE service is no longer ready.
     */
    private class BleReceiverThread extends Thread {
        Boolean running = true;
        String reason = "";

        public void halt() {
            reason = "halted";
            running = false;
        }

        @Override
        public void run() {
            // let's start to receive data
            while (running) {
                if (mBlueLEService == null) {
                    reason = "mBlueLEService==null";
                    break;
                }
                if (mBlueLEService.isReady) {
                    try {
                        byte[] s = mBlueLEService.receiveQueue.poll(1000, TimeUnit.MILLISECONDS);
                        if (s != null)
                            processReceivedData(new DeviceRecord(s));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    reason = "No ready";
                    break;
                }
            }
            NiLog.d(TAG, "BLE Receiver ended. Reason=%s", reason);
        }
    }


    /**
     * Monitor used by resetConnection around the BLE disconnect.
     */
    private final Boolean mBlueLEServiceLock = true;

    /**
     * Receiver for both classic RFCOMM and UDP; which loop run uses depends on
     * ApplicationMain.runWithoutBluetooth. The constructors also fill the service's socket, stream
     * and UDP fields that sendRecord writes through.
     */
    public class ClassicReceiverThread extends Thread {
        private InputStream mmInStream;

        private void eventRegister() {
            if (!EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().register(this);
        }

        private void eventUnregister() {
            if (EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().unregister(this);
        }


        public ClassicReceiverThread() {
            // runBTreceiver is set here, before run starts, so sendRecord accepts writes as soon
            // as the constructor returns.
            eventRegister();
            runBTreceiver = true;
        }

        /**
         * Stores the socket for resetConnection and wraps the output stream in an 80-byte buffer;
         * if the streams cannot be obtained the connection is reset and the thread object is left
         * without streams.
         */
        public ClassicReceiverThread(BluetoothSocket bSocket) {
            this();
            mBTClassicSocket = bSocket;

            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try {
                // Get the input and output streams
                tmpIn = bSocket.getInputStream();
                tmpOut = bSocket.getOutputStream();

                //assign to our class
                mmInStream = tmpIn;
                mBTClassicBufferedOut = new BufferedOutputStream(tmpOut, 80);
            } catch (IOException e) {
                NiLog.x(TAG, e);
                ServiceResponse.send(EnEvent.EVT_GenericError, gData.rString(R.string.toast_failcst) + e.getMessage());
                NiLog.e(TAG, "Reset - cause: %s", "Device offline");
                resetConnection();
                runBTreceiver = false;
                return;
            }
            return;
        }

        /**
         * Resolves the remote address and binds the local socket to port 55055 on the local IPv4
         * address; a bind failure leaves mUdpSocket null, while an unresolved address throws out
         * of the constructor.
         */
        public ClassicReceiverThread(String remoteaddress) {
            this();

            try {
                mUdpInetAddress = InetAddress.getByName(remoteaddress);

                try{
                    // Create a send UDP socket
                    mUdpSocket = new DatagramSocket(55055, getLocalIpAddress());
                } catch (SocketException e) {
                    NiLog.x(TAG, e);
                }
            } catch (IOException e) {
                NiLog.x(TAG, e);
                throw new RuntimeException("Creating ConnectDatagramm failed", e);
            }

        }

        /**
         * Scans every interface and returns the last non-loopback IPv4 address found, or null when
         * there is none or the scan fails.
         */
        public InetAddress getLocalIpAddress() {
            InetAddress inetAddress = null;
            try {
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                        InetAddress inetAddr = enumIpAddr.nextElement();
                        if (!inetAddr.isLoopbackAddress() && inetAddr instanceof Inet4Address) {
                            NiLog.d(TAG, "Local IP %s", inetAddr.getHostAddress().toString());
                            inetAddress = inetAddr;
                        }
                    }
                }
            } catch (Exception e) {
                NiLog.x(TAG, e);
            }
            return inetAddress;
        }

        /**
         * Stops the receive loop, unregisters from EventBus and resets the whole connection.
         */
        public void halt() {
            NiLog.e(TAG, "Reset - cause: %s", "Commthread HALT requested");
            runBTreceiver = false;
            eventUnregister();

            resetConnection();
        }

        /**
         * The empty handler gives EventBus a subscriber method, which it requires when
         * eventRegister registers this thread.
         */
        public void onEventAsync(ServiceRequest evt) {
        }

        @Override
        public void run() {
            byte[] buffer = new byte[INPUT_BUFFER_SIZE];
            DeviceRecord deviceRecord = null;
            int bytesOK = 0;
            int totalBytes = 0;
            int offset;

            if (ApplicationMain.runWithoutBluetooth) {
                DatagramPacket rxPkt = new DatagramPacket(buffer, buffer.length);
                NiLog.d(TAG, "UDP receiver thread started");
                // Keep listening to the socket while connected
                while (runBTreceiver && isServiceRunning) {
                    try {
                        // Receive packet
                        mUdpSocket.receive(rxPkt);

                        /** only packets having full length RECORD_LENGTH are accepted */
                        if (rxPkt.getLength() == DeviceRecord.RECORD_LENGTH) {
                            // A copy of the raw bytes goes back to the service as
                            // REQ_ParseRxRecord instead of being parsed on this thread.
                            ServiceRequest.send(EnRequest.REQ_ParseRxRecord, Arrays.copyOf(rxPkt.getData(), rxPkt.getLength()));
                        }
                    } catch (IOException e) {
                        NiLog.x(TAG, e);
                        runBTreceiver = false;
                    }
                }
            } else if (!isBluetoothLE) {
                // Without streams from the constructor the thread reports the failure and resets
                // the connection instead of reading.
                if (mmInStream == null || mBTClassicBufferedOut == null) {
                    ServiceResponse.send(EnEvent.EVT_BluetoothReceiverError, R.string.toast_SrvFailopn);
                    NiLog.e(TAG, "Reset - cause: %s", "Failed to open receiver");
                    resetConnection();
                    return;
                }
                NiLog.d(TAG, "BT Receiver thread started");

                // Keep listening to the InputStream while connected
                while (runBTreceiver && isServiceRunning) {
                    try {
                        // Read from the InputStream
                        bytesOK = mmInStream.read(buffer, 0, INPUT_BUFFER_SIZE);

                        offset = 0; // blocksize reset
                        totalBytes = bytesOK;

                        // One read may hold several records. With 20 bytes read and appendBytes
                        // returning 8 for the first record, totalBytes becomes 12 and the next
                        // record starts at offset 8.
                        while (runBTreceiver && totalBytes > 0) {
                            if (deviceRecord == null)
                                deviceRecord = new DeviceRecord();

                            offset = deviceRecord.appendBytes(buffer, totalBytes, offset);

                            // A negative offset breaks out without clearing deviceRecord, so the
                            // record built so far carries over and continues with the next read.
                            if (offset < 0) {
                                break;
                            }

                            if (deviceRecord.isValidRecord()) {
                                processReceivedData(deviceRecord);
                            } else {
                                NiLog.e(TAG, "Invalid record received");
                                ServiceResponse.send(EnEvent.EVT_EventInfoMessage, "Invalid record received");
                            }
                            totalBytes = bytesOK - offset; // subtract used bytes
                            // A new record object is created for the next bytes because the
                            // finished one has been handed to processReceivedData.
                            deviceRecord = null; // force re-allocation
                        }

                    } catch (IOException e) {
                        NiLog.d(TAG, "Bluetooth connection broken. %s", e.getMessage());
                        ServiceResponse.send(EnEvent.EVT_BluetoothReceiverError, e.getMessage());
                        runBTreceiver = false;
                    }
                }

                // receiver stopped, reset the connection
                runBTreceiver = false;
                NiLog.d(TAG, "BT Receiver about to stop. runBTreceiver=%s isServiceRunning=%s", runBTreceiver, isServiceRunning);

                // Whatever ends the classic loop, the connection is reset; the UDP loop above does
                // not do this.
                resetConnection();
            }
        }
    }

}
