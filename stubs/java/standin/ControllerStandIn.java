// Device stand-in: a door or dock-leveller controller's attribute table that answers the app's records over RFCOMM, BLE or UDP.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps an attribute table per profile and answers every record it receives from it: a query
 * {@code ? p:a} with the stored value (attribute bit 0x8000 where it has none), a write
 * {@code ! p:a=v} by storing v and echoing it, both as {@code ?} records with the ready flag 0x80.
 * The advertisement 0:4 holds one profile per nibble. A subclass may change the table when a
 * value is written ({@link #written}).
 */
public class ControllerStandIn {
    public static final int QUERY = 0x3F, SET = 0x21, READY = 0x80, NOT_SET = 0x8000;
    static final UUID SERVICE = UUID.fromString("79ceffa8-cb5c-4b03-a6c5-8e8282928067");
    static final UUID EVENTS = UUID.fromString("20ea9329-4492-4512-9821-55ebf375b531");
    static final UUID MODIFY = UUID.fromString("d9b54cab-3109-4316-abb4-cb1f911d0f52");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID SERIAL = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Map<Integer, Map<Integer, Integer>> table = new ConcurrentHashMap<>();
    private volatile boolean running = true;
    private volatile boolean silent = false;
    private DatagramSocket udp;
    private OutputStream classicOut;

    /** Starting values from stubs/java/standin/controller.txt. */
    public ControllerStandIn() throws IOException {
        for (String line : Files.readAllLines(new File("stubs/java/standin/controller.txt").toPath())) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] pa = line.split("[:=]");
            set(Integer.parseInt(pa[0]), Integer.parseInt(pa[1]), Integer.decode(pa[2]));
        }
        int mask = 0, shift = 0;
        for (int profile : table.keySet())
            if (profile > 0 && profile < 15) { mask |= profile << shift; shift += 4; }
        set(0, 4, mask);
    }

    public void set(int profile, int attribute, int value) {
        table.computeIfAbsent(profile, p -> new TreeMap<>()).put(attribute, value);
    }

    public Integer get(int profile, int attribute) {
        Map<Integer, Integer> attributes = table.get(profile);
        return attributes == null ? null : attributes.get(attribute);
    }

    /** A silent device receives and answers nothing. */
    public void setSilent(boolean silent) { this.silent = silent; }

    /** Called after a write has been stored; the echo follows it. */
    protected void written(int profile, int attribute, int value) { }

    /** Sends a value the app did not ask for, as a device reports a change of its own (classic link). */
    protected void push(int profile, int attribute, int value) {
        try {
            if (classicOut != null) classicOut.write(frame(new int[]{QUERY, profile, READY, attribute, value}));
        } catch (IOException e) {
            running = false;
        }
    }

    /** The records that answer one received record, each {type, profile, flags, attribute, value}. */
    synchronized List<int[]> answer(int type, int profile, int attribute, int value) {
        List<int[]> replies = new ArrayList<>();
        if (silent) return replies;
        attribute &= ~NOT_SET;
        if (type == SET) {
            set(profile, attribute, value);
            written(profile, attribute, value);
        }
        Integer stored = get(profile, attribute);
        replies.add(new int[]{QUERY, profile, READY, stored == null ? attribute | NOT_SET : attribute, stored == null ? 0 : stored});
        return replies;
    }

    // ---- Record formats -------------------------------------------------------------------

    /** The 12-byte body of a long record: profile, flags, 0, attribute, 0, value bytes 0-1, 0, 2-3, 0. */
    static byte[] body(int[] r) {
        return new byte[]{(byte) r[1], (byte) r[2], 0, (byte) r[3], (byte) (r[3] >> 8), 0,
                (byte) r[4], (byte) (r[4] >> 8), 0, (byte) (r[4] >> 16), (byte) (r[4] >> 24), 0};
    }

    /** A framed long record: type three times, body, CRC-16/KERMIT of the body (low byte first), "~~~". */
    static byte[] frame(int[] r) {
        byte[] body = body(r);
        int crc = 0;
        for (byte b : body) {
            crc ^= b & 0xff;
            for (int i = 0; i < 8; i++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < 3; i++) out.write(r[0]);
        out.write(body, 0, body.length);
        out.write(crc);
        out.write(crc >> 8);
        for (int i = 0; i < 3; i++) out.write('~');
        return out.toByteArray();
    }

    /** A short (BLE) record: type, profile, flags, attribute, value, little endian. */
    static byte[] shortRecord(int[] r) {
        return new byte[]{(byte) r[0], (byte) r[1], (byte) r[2], (byte) r[3], (byte) (r[3] >> 8),
                (byte) r[4], (byte) (r[4] >> 8), (byte) (r[4] >> 16), (byte) (r[4] >> 24)};
    }

    private static int u(byte[] b, int i) { return b[i] & 0xff; }

    private List<int[]> answerFrame(byte[] f) {
        return answer(u(f, 0), u(f, 3), u(f, 6) | u(f, 7) << 8, u(f, 9) | u(f, 10) << 8 | u(f, 12) << 16 | u(f, 13) << 24);
    }

    private List<int[]> answerShort(byte[] s) {
        return answer(u(s, 0), u(s, 1), u(s, 3) | u(s, 4) << 8, u(s, 5) | u(s, 6) << 8 | u(s, 7) << 16 | u(s, 8) << 24);
    }

    // ---- Transports ------------------------------------------------------------------------

    /** Bluetooth classic: answers on the RFCOMM socket that the shadow device hands the app. */
    public void attachClassic(BluetoothDevice device) throws IOException {
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL);
        ShadowBluetoothSocket shadow = shadowOf(socket);
        InputStream fromApp = shadow.getOutputStreamSink();
        classicOut = shadow.getInputStreamFeeder();
        Thread thread = new Thread(() -> {
            ByteArrayOutputStream pending = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            while (running) {
                try {
                    int n = fromApp.available() > 0 ? fromApp.read(buffer) : 0;
                    if (n <= 0) { Thread.sleep(5); continue; }
                    pending.write(buffer, 0, n);
                    byte[] b = pending.toByteArray();
                    int start = 0;
                    while (b.length - start >= 20) {
                        if (b[start] == b[start + 1] && b[start] == b[start + 2] && b[start + 17] == '~' && b[start + 19] == '~') {
                            byte[] f = java.util.Arrays.copyOfRange(b, start, start + 20);
                            for (int[] r : answerFrame(f)) classicOut.write(frame(r));
                            classicOut.flush();
                            start += 20;
                        } else start++;
                    }
                    pending.reset();
                    pending.write(b, start, b.length - start);
                } catch (IOException | InterruptedException e) {
                    running = false;
                }
            }
        }, "classic stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** BLE: offers the GATT service and answers each write to its characteristic by a notification. */
    public void attachBle(BluetoothDevice device) {
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            BluetoothGattCallback app = shadow.getGattCallback();
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic events = new BluetoothGattCharacteristic(EVENTS,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            events.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(events);
            service.addCharacteristic(new BluetoothGattCharacteristic(MODIFY,
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(events);
            shadow.setGattCallback(new BluetoothGattCallback() {
                @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) { app.onConnectionStateChange(g, status, state); }
                @Override public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
                @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { app.onDescriptorWrite(g, d, status); }
                @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    List<int[]> replies = running ? answerShort(c.getValue().clone()) : new ArrayList<>();
                    app.onCharacteristicWrite(g, c, status);
                    for (int[] r : replies) {
                        events.setValue(shortRecord(r));
                        app.onCharacteristicChanged(g, events);
                    }
                }
            });
            // The link comes up once connectGatt has handed the app its gatt.
            new Thread(() -> {
                try { Thread.sleep(100); } catch (InterruptedException ignored) { }
                shadow.notifyConnection(device.getAddress());
            }).start();
        });
    }

    /** UDP: listens on the loopback port the app sends to and answers each framed record with its 12-byte body. */
    public void listenUdp(int port) throws IOException {
        udp = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[64];
            while (running) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    udp.receive(packet);
                    if (packet.getLength() != 20) continue;
                    for (int[] r : answerFrame(java.util.Arrays.copyOf(buffer, 20))) {
                        byte[] body = body(r);
                        udp.send(new DatagramPacket(body, body.length, packet.getSocketAddress()));
                    }
                } catch (IOException e) {
                    running = false;
                }
            }
        }, "udp stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The classic link breaks as an RFCOMM link does when the device is lost: the stand-in's end
     * goes away without closing, so the app's reads fail with an IO error instead of ending.
     */
    public void breakLink() {
        running = false;
    }

    /** The device goes away: it stops answering and closes its link. */
    public void close() throws IOException {
        running = false;
        if (udp != null) udp.close();
        if (classicOut != null) classicOut.close();
    }
}
