/*
 * Keeps one Bluetooth LE GATT connection to a device and moves raw byte messages through two
 * bounded queues. connect() opens the link with mGattCallback. The connected callback registers
 * with EventBus and starts service discovery. Discovery enables notifications on the event
 * characteristic and prepares the modify characteristic for writes without response. A successful
 * descriptor write sets isReady. Only then does write() send data, one write at a time, with each
 * completed write pulling the next from sendQueue. Incoming notifications land in receiveQueue for
 * other code to drain. Any GATT error goes through resetAdapter(), which disconnects and asks for
 * the adapter to be closed and, a second later, reconnected.
 */
package com.ellelix.services;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.ellelix.application.Global;
import com.ellelix.events.EnEvent;
import com.ellelix.events.EnRequest;
import com.ellelix.events.ServiceRequest;
import com.ellelix.events.ServiceResponse;
import com.ellelix.util.NiLog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

public class BlueLEService {

    private final static String TAG = "BlueLEService";

    /**
     * The two iDoor strings are package-visible and are not parsed into UUIDs here; the others
     * feed the UUID constants below or the descriptor lookup.
     */
    private static String NICE_EVENT_CHANNEL = "20ea9329-4492-4512-9821-55ebf375b531";
    private static String NICE_MODIFY_ATTRIBUTE = "d9b54cab-3109-4316-abb4-cb1f911d0f52";
    static String NICE_IDOOR_OPERATE = "6F7AFA94-A76D-464B-A4A0-0CCE43E2D4F8";
    static String NICE_IDOOR_STATUS = "8C3FDF2A-81FE-488F-821B-09E543DA09BA";
    private static String NICE_IDOOR_SERVICE = "79ceffa8-cb5c-4b03-a6c5-8e8282928067";
    private static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    private static final UUID UUID_NICE_EVENT_CHANNEL = UUID.fromString(NICE_EVENT_CHANNEL);
    private static final UUID UUID_NICE_IDOOR_SERVICE = UUID.fromString(NICE_IDOOR_SERVICE);
    private static final UUID UUID_NICE_MODIFY_ATTRIBUTE = UUID.fromString(NICE_MODIFY_ATTRIBUTE);

    private final Global gData = Global.getInstance();

    /**
     * Uses the class's own 0/1/2 values rather than BluetoothProfile's. connect() sets connecting,
     * and the callback sets connected or disconnected.
     */
    private int mConnectionState = STATE_DISCONNECTED;

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_CONNECTING = 1;

    private String mBluetoothDeviceAddress;
    private BluetoothGatt mBluetoothGatt;
    private final Context mContext;

    /**
     * Both queues are bounded: 30 received packets and 15 pending writes. A failed offer on
     * receiveQueue triggers a reset.
     */
    public final LinkedBlockingQueue<byte[]> receiveQueue;
    public final LinkedBlockingQueue<byte[]> sendQueue;

    /**
     * Both characteristics are assigned only in onServicesDiscovered. Writes dereference
     * iDoorSetAttribute, and notifications are matched against iDoorAttributeEvents.
     */
    private BluetoothGattCharacteristic iDoorSetAttribute;
    private BluetoothGattCharacteristic iDoorAttributeEvents;

    private long lastSend = 0;
    private long sendDelay = 0;
    private int sendCount = 0;
    private int ExpectResponse = 0;
    private long maxSendDelay = 0;
    private long minSendDelay = 100000;
    private long sendCountSum = 0;
    private float averageSendDelay = 0;
    private float sendDelaySum = 0;
    /**
     * retrySend records that the last startWrite was refused and its data was put back in
     * sendQueue. retryRequest counts those requeues and the forced retries in write().
     * retrySuccess counts writes accepted right after a refusal.
     */
    private int retrySuccess = 0;
    private int retryRequest = 0;
    private Boolean retrySend = false;
    /**
     * Monitor shared by write() and onCharacteristicWrite, so checking the queue and starting a
     * write cannot interleave between the caller thread and the GATT callback thread.
     */
    private final Boolean writeQueueLock = true;

    /**
     * Becomes true only when the notification descriptor write succeeds, and is cleared on
     * disconnect and in close(); write() refuses data while it is false.
     */
    public Boolean isReady = false;

    BlueLEService(Context ctx) {
        super();
        mContext = ctx;
        receiveQueue = new LinkedBlockingQueue<byte[]>(30);
        sendQueue = new LinkedBlockingQueue<byte[]>(15);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback(){

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            try {
                NiLog.d(TAG, "onConnectionStateChange NewState: %d Status: %d", newState, status);

                // Registration comes first because sendEventStatus only posts while registered.
                // The discovery result arrives later in onServicesDiscovered.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    eventRegister();
                    mConnectionState = STATE_CONNECTED;
                    NiLog.d(TAG, "Connected, Start service discovery returned " + mBluetoothGatt.discoverServices());
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // The disconnect status is posted before eventUnregister(); in the reverse
                    // order sendEventStatus would find no registration and only log.
                    mConnectionState = STATE_DISCONNECTED;
                    NiLog.d(TAG, "Disconnected from GATT server.");
                    isReady = false;
                    sendEventStatus(EnEvent.EVT_BluetoothAdapterDisconnected, "GATT Disconnect");
                    NiLog.e(TAG, "Adapter closed in STATE_DISCONNECTED ");
                    mBluetoothGatt.close();
                    eventUnregister();
                } else {
                    NiLog.e(TAG, "onConnectionStateChange unknown newState");
                }
            } catch (Exception ex) {
                // Any exception in the state handling starts the reset and reconnect cycle.
                NiLog.x(TAG, ex);
                resetAdapter();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) {
                NiLog.d(TAG, "onServicesDiscovered received DISCOVERED");
                List<BluetoothGattService> gattServices = gatt.getServices();

                for (BluetoothGattService gattService : gattServices) {
                    NiLog.i(TAG, "Service: %s", gattService.getUuid());

                    if (UUID_NICE_IDOOR_SERVICE.equals(gattService.getUuid())) {
                        // The count reaches 2 only when the event channel's descriptor was found
                        // and the modify characteristic has a write property; the result is only
                        // logged.
                        Integer idoorCharcount = 0;
                        List<BluetoothGattCharacteristic> idoorCharacteristics = new ArrayList<>();
                        NiLog.i(TAG, "Got iDoor services");

                        for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {

                            int prop = gattCharacteristic.getProperties();
                            NiLog.i(TAG, "   char: " + gattCharacteristic.getUuid());

                            if (UUID_NICE_EVENT_CHANNEL.equals(gattCharacteristic.getUuid())) {

                                // Counted when the notification descriptor exists. The descriptor
                                // write itself completes asynchronously in onDescriptorWrite.
                                if (setCharacteristicNotification(gattCharacteristic, true)) {
                                    idoorCharcount++;
                                    iDoorAttributeEvents = gattCharacteristic;
                                }

                            } else if (UUID_NICE_MODIFY_ATTRIBUTE.equals(gattCharacteristic.getUuid())) {

                                // Either write property bit qualifies, but the write type is then
                                // forced to no-response for every later write.
                                if ((prop & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) > 0) {
                                    idoorCharcount++;
                                    iDoorSetAttribute = gattCharacteristic;
                                    iDoorSetAttribute.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                                }
                            }
                        }

                        if (idoorCharcount == 2) {
                            NiLog.e(TAG, "BLE iDoor services connected");
                        }
                    }
                }

            } else {
                NiLog.e(TAG, "onServicesDiscovered received: " + status);
                resetAdapter();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Milliseconds since lastSend, measured when the stack confirms the write.
            sendDelay = System.currentTimeMillis() - lastSend;
            Boolean endPoll = true;

            // After a failed write the method returns before polling, so pending data stays in
            // sendQueue.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                NiLog.e(TAG, "onCharacteristicWrite returned: %d - Closing BTLE", status);
                resetAdapter();
                return;
            }
            if (!characteristic.getUuid().equals(iDoorSetAttribute.getUuid())) {
                NiLog.e(TAG, "Write failed with unexpected characteristic %s",
                        characteristic.getUuid().toString());
                resetAdapter();
            }
            // Unqueue the next message
            synchronized (writeQueueLock) {
                // Continues the chain of writes. poll() returns null on an empty queue and
                // startWrite ignores null, so the chain stops, and the next write() sees an empty
                // queue and starts directly.
                startWrite(sendQueue.poll());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                NiLog.e(TAG, "onCharacteristicRead returned %d - Closing BTLE", status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            // Only notifications from the event channel are queued, as the characteristic's
            // current value array; a full queue of 30 forces a reset.
            if (characteristic.equals(iDoorAttributeEvents)) {
                if (!receiveQueue.offer(characteristic.getValue())) {
                    NiLog.e(TAG, "Receive queue overrun");
                    resetAdapter();
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

            // The only descriptor written in this class is the notification enable, so its success
            // marks the link ready for writes.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                isReady = true;
            } else {
                NiLog.e(TAG, "onDescriptorWrite %s returned %d ", descriptor.getUuid().toString(), status);
                resetAdapter();
            }
            return;
        }
    };

    /**
     * If writeCharacteristic refuses (it returns false), the data is appended to the tail of
     * sendQueue. Example: with A and B pending, a refused C is sent after B.
     */
    private void startWrite(byte[] data){
        if (null != data) {
            iDoorSetAttribute.setValue(data);
            if (!mBluetoothGatt.writeCharacteristic(iDoorSetAttribute)) {
                retryRequest++;
                sendQueue.offer(data);
                retrySend = true;
            } else {
                if (retrySend)
                    retrySuccess++;
                retrySend = false;
            }
        }
    }

    private void sendEventStatus(EnEvent event, Object status){
        // registeredSubscriber is non-null only between eventRegister() and eventUnregister().
        if (EventBus.getDefault().isRegistered(registeredSubscriber)) {
            ServiceResponse.send(event, status);
        } else {
            NiLog.e(TAG, "Not registered. ServiceResponse: %s", event.toString());
        }
    }

    private Object registeredSubscriber = null;

    private void eventRegister() {
        // EventBus rejects a second registration of the same subscriber, so this guard keeps
        // repeated connect callbacks harmless.
        if (!EventBus.getDefault().isRegistered(this)) {
            registeredSubscriber = this;
            EventBus.getDefault().register(this);
        }
    }

    private void eventUnregister() {
        if (EventBus.getDefault().isRegistered(registeredSubscriber)) {
            EventBus.getDefault().unregister(registeredSubscriber);
        }
        registeredSubscriber = null;
    }

    /**
     * EventBus 2 finds handlers by the onEvent name prefix; the Async variant receives
     * ServiceRequest posts on a background thread.
     */
    public void onEventAsync(ServiceRequest request){

    }

    /**
     * true only means an attempt started; the outcome arrives in onConnectionStateChange. For the
     * same address with an existing GATT object, the object's connect() is reused instead of
     * opening a new one.
     */
    boolean connect(final String bleDevice) {

        if (gData.mBluetoothAdapter == null || bleDevice == null) {
            NiLog.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Previously connected device.  Try to reconnect.
        if (mBluetoothDeviceAddress != null && bleDevice.equals(mBluetoothDeviceAddress)
                && mBluetoothGatt != null) {
            NiLog.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            if (mBluetoothGatt.connect()) {
                mConnectionState = STATE_CONNECTING;
                return true;
            } else {
                return false;
            }
        }

        // BluetoothAdapter.getRemoteDevice throws IllegalArgumentException for a malformed address
        // string.
        final BluetoothDevice device = gData.mBluetoothAdapter.getRemoteDevice(bleDevice);
        if (device == null) {
            NiLog.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        NiLog.d(TAG, "Launching a new connection. Continue on callback");
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
        // Stored so resetAdapter() can ask to reconnect to the same device.
        mBluetoothDeviceAddress = bleDevice;
        mConnectionState = STATE_CONNECTING;
        return true;
    }

    /**
     * Only requests the disconnect; the GATT object is closed later in the disconnected callback.
     */
    void disconnect() {
        NiLog.w(TAG, "Disconnect on %s Gatt instance, %s Adapter instance",
                (mBluetoothGatt == null)?"null":"existing",
                (gData.mBluetoothAdapter == null)?"null":"existing");
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Sequence: disconnect, post REQ_CloseAdapter, then a one-shot timer posts REQ_ConnectAdapter
     * with the stored address after 1000 ms. The timer cancels itself so its thread ends.
     */
    private void resetAdapter() {
        NiLog.e(TAG, "BLE connection reset requested");
        disconnect();
        ServiceRequest.send(EnRequest.REQ_CloseAdapter, 0);
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ServiceRequest.send(EnRequest.REQ_ConnectAdapter, mBluetoothDeviceAddress);
                timer.cancel();
            }
        }, 1000);
    }

    /**
     * Unlike disconnect(), this clears isReady at once instead of waiting for the disconnected
     * callback.
     */
    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            isReady = false;
        }
    }

    /**
     * The value arrives in onCharacteristicRead, which only logs failures.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (gData.mBluetoothAdapter == null || mBluetoothGatt == null) {
            NiLog.e(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Returns true whenever the descriptor exists, even if writeDescriptor was refused, so
     * readiness really depends on onDescriptorWrite.
     */
    private boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                              boolean enabled) {
        if (gData.mBluetoothAdapter == null || mBluetoothGatt == null) {
            NiLog.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }

        boolean result;

        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            result = true;

            if (!mBluetoothGatt.writeDescriptor(descriptor)) {
                NiLog.e(TAG, "writeDescriptor to %s failed", descriptor.toString());
            }
        }
        else {
            NiLog.e(TAG, "getDescriptor failed for %s", CLIENT_CHARACTERISTIC_CONFIG);
            result = false;
        }
        return result;
    }

    public boolean isWriteEnabled() {
        // true while sendCount is zero or below; gotResponse applies the same test to
        // ExpectResponse.
        return (sendCount <= 0);
    }

    public boolean gotResponse(){
        return ExpectResponse <= 0;
    }

    /**
     * Reflects link state only: writes may still be refused until isReady is set.
     */
    public boolean isConnected(){
        return mConnectionState == STATE_CONNECTED;
    }

    /**
     * Returns true once data is queued or handed to startWrite, even if that write was refused and
     * requeued. With a non-empty queue, data waits for the onCharacteristicWrite chain. After a
     * refusal, the head is retried at once: with [A] pending and retrySend set, write(B) queues B
     * and restarts A.
     */
    boolean write(byte[] data){

        if (isReady) {
            synchronized (writeQueueLock) {
                if (sendQueue.size() != 0) {
                    if (!sendQueue.offer(data)) {
                        NiLog.e(TAG, "Write queue overrun");
                    } else {
                        if (retrySend) {
                            retryRequest++;
                            startWrite(sendQueue.poll());
                        }
                        return true;
                    }
                } else {
                    startWrite(data);
                    return true;
                }
            }
        } else {
            NiLog.e(TAG, "Write not ready");
        }
        // Reached when the link is not ready or sendQueue already holds 15 entries.
        return false;
    }

}
