package com.ellelor.communication.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Looper;

import com.ellelor.communication.base.ble.AndroidBle;
import com.ellelor.communication.base.ble.BleConfig;
import com.ellelor.communication.base.bt.BtCommThread;
import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.ins.XXTEA2;
import com.ellelor.communication.utils.IDPS;
import com.ellelor.sound.protocol.MessageDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * A device played through the SDK's links (AndroidBle on Robolectric's GATT shadow, BtCommThread
 * on its socket shadow, or a link of the test's own): the commands the SDK writes are read back,
 * the device's replies framed as the SDK reads them; connect(type) has the manager build its
 * control on the link. Also the host: a callback registered with the manager for this mac, which
 * receives the states, actions and JSON the manager posts to the main looper. The manager is
 * started once a test; the mac's IDPS and command queue left by earlier tests are cleared.
 */
public class PlayedDevice extends iHealthDevicesCallback {

    public static final String MAC = "A4C138000001";
    private static final String BASE = "-0000-1000-8000-00805f9b34fb";
    private static final UUID CCC = UUID.fromString("00002902" + BASE);
    /** Read, write (with and without response), notify and indicate. */
    private static final int ALL = 0x3E;

    public final String mac;
    public final Context context = RuntimeEnvironment.getApplication();
    /** The manager, which builds the control (connect) and hands the host its results. */
    public final iHealthDevicesManager manager = iHealthDevicesManager.getInstance();
    /** The manager's callbacks, for a link or a control that the test builds itself. */
    public final BaseCommCallback connectionCallback;
    public final InsCallback insCallback;
    private final int callbackId;
    private AndroidBle managerBle;
    /** The device's link: AndroidBle (also in ble), BtCommThread or one the test sets. */
    public BaseComm comm;
    public AndroidBle ble;
    private final List<String> actions = new ArrayList<>();
    private final List<Integer> states = new ArrayList<>();
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    private final BlockingQueue<byte[]> commands = new LinkedBlockingQueue<>();
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private final List<BluetoothGattService> services = new ArrayList<>();
    private BluetoothGatt gatt;
    private ShadowBluetoothGatt shadow;
    private BluetoothGattCharacteristic receive;
    private Consumer<byte[]> toHost;
    private InputStream sent;
    /**
     * Raised by 2 before each reply, so replies carry 2, 4, 6 and so on, wrapping as a byte.
     */
    private int sequence;

    /** A device on a link of the test's own: its bytes go to toHost, what the SDK writes to written. */
    public PlayedDevice(String mac, Consumer<byte[]> toHost) {
        this.mac = mac;
        this.toHost = toHost;
        // The manager is a singleton. It is initialised again only for a new application, so two
        // devices in one test share one start.
        if (manager.context != context) {
            manager.init(context);
        }
        // State a previous test left under this mac would otherwise leak into this one.
        manager.commandCacheControlMap.remove(mac);
        manager.macIdps.remove(mac);
        connectionCallback = manager.connectionCallback;
        insCallback = manager.getInsCallback();
        callbackId = manager.registerClientCallback(this);
        // The host receives only this mac's results.
        manager.addCallbackFilterForAddress(callbackId, mac);
    }

    /**
     * A BLE device, connected and its link set up as the manager's read chain leaves it, with a
     * battery of 77 %. A private service has its "rec." and "sed." characteristics, "1810" the
     * standard blood pressure services, another standard service the characteristics given.
     */
    public static PlayedDevice overBle(String mac, String service, String... characteristics) {
        PlayedDevice device = new PlayedDevice(mac, null);
        device.ble = new AndroidBle(device.context, null);
        device.comm = device.ble;
        assertTrue(device.ble.connectDevice(mac));
        // connectDevice has just opened a GATT, and it is the last one the shadow lists; earlier
        // devices may have left others.
        List<BluetoothGatt> gatts = shadowOf(device.remote()).getBluetoothGatts();
        device.gatt = gatts.get(gatts.size() - 1);
        device.shadow = shadowOf(device.gatt);
        BleConfig.UuidString config = BleConfig.getUuidString(Collections.singletonList(uuid(service)));
        if (service.equals("1810")) {
            device.addService(service, "2a35", BluetoothGattCharacteristic.PROPERTY_INDICATE, "2a36",
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, "2a49", BluetoothGattCharacteristic.PROPERTY_READ);
            device.addService("1805", "2a2b", BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE);
            device.addService("181c", "2a9f", BluetoothGattCharacteristic.PROPERTY_INDICATE | BluetoothGattCharacteristic.PROPERTY_WRITE);
        } else {
            List<Object> layout = new ArrayList<>();
            // Transmit and receive come first. A null uuid is skipped, and so is one already laid
            // out, since transmit and receive may share a characteristic.
            List<String> uuids = new ArrayList<>(Arrays.asList(config.BLE_TRANSMIT, config.BLE_RECEIVE));
            uuids.addAll(Arrays.asList(characteristics));
            for (String uuid : uuids) {
                if (uuid != null && !layout.contains(uuid(uuid).toString())) {
                    // Pairs of uuid and properties, as addService reads them.
                    layout.addAll(Arrays.asList(uuid(uuid).toString(), ALL));
                }
            }
            device.addService(service, layout.toArray());
        }
        // The value is set before the connection below, so setValue does not record the battery as
        // a write.
        device.addService("180f", "2a19", ALL).getCharacteristics().get(0).setValue(new byte[] {77});
        // Without a receive characteristic, send() over notifications has nothing to deliver on.
        if (config.BLE_RECEIVE != null) {
            device.receive = device.characteristic(config.BLE_RECEIVE);
        }
        device.shadow.notifyConnection(device.gatt.getDevice().getAddress());
        // The manager must know the mac's UUIDs before getService runs the read chain.
        device.manager.macUuidConfigs.put(mac, config);
        device.ble.getService(mac, config.BLE_SERVICE, config.BLE_RECEIVE, null, config.BLE_TRANSMIT, true);
        return device;
    }

    /** A classic Bluetooth device whose socket is connected and read by a BtCommThread (see close). */
    public static PlayedDevice overClassic(String mac, String type) {
        PlayedDevice device = new PlayedDevice(mac, null);
        try {
            // The standard Serial Port Profile UUID.
            BluetoothSocket socket = device.remote().createRfcommSocketToServiceRecord(UUID.fromString("00001101" + BASE));
            socket.connect();
            // Bytes written to the feeder are what BtCommThread reads from the socket.
            OutputStream toHost = shadowOf(socket).getInputStreamFeeder();
            device.toHost = bytes -> {
                try {
                    toHost.write(bytes);
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            };
            // What BtCommThread writes lands here; readSocket passes it to written().
            device.sent = shadowOf(socket).getOutputStreamSink();
            BtCommThread thread = new BtCommThread(device.context, device.remote(), type, socket,
                    device.connectionCallback);
            thread.start();
            device.comm = thread;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return device;
    }

    /**
     * The manager builds the device's control for this type on the link, as when a BLE device's
     * services are ready (its link becomes the manager's) or a classic / USB link is open.
     */
    public void connect(String type) {
        if (ble != null) {
            // Kept so that close() can hand the manager its own link back.
            managerBle = manager.bleComm;
            manager.bleComm = ble;
            manager.onServicesReady(mac, type);
        } else {
            manager.onBtConnected(mac, type, comm);
        }
    }

    /** Unregisters the host, gives the manager its link back and stops a BtCommThread. */
    public void close() {
        manager.unRegisterClientCallback(callbackId);
        if (managerBle != null) {
            manager.bleComm = managerBle;
        }
        if (comm instanceof BtCommThread) {
            ((BtCommThread) comm).disconnect();
        }
    }

    private BluetoothDevice remote() {
        // Turns "A4C138000001" into "A4:C1:38:00:00:01"; the lookahead leaves out a colon after
        // the last pair.
        return context.getSystemService(BluetoothManager.class).getAdapter()
                .getRemoteDevice(mac.replaceAll("(..)(?!$)", "$1:"));
    }

    private BluetoothGattService addService(String uuid, Object... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Arguments come in pairs of uuid and properties; an odd count fails on the missing
        // properties.
        for (int i = 0; i < characteristics.length; i += 2) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                    uuid((String) characteristics[i]), (Integer) characteristics[i + 1], 0) {
                @Override
                public boolean setValue(byte[] value) {
                    // once connected, what the SDK writes
                    if (shadow.isConnected()) {
                        written(value);
                    }
                    return super.setValue(value);
                }
            };
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
            // Lets the SDK turn on notification for this characteristic on the shadow.
            shadow.allowCharacteristicNotification(characteristic);
        }
        services.add(service);
        shadow.addDiscoverableService(service);
        return service;
    }

    private static UUID uuid(String uuid) {
        // A four-digit uuid is a short form placed in the Bluetooth base UUID; anything longer is
        // taken as a full UUID.
        return UUID.fromString(uuid.length() == 4 ? "0000" + uuid + BASE : uuid);
    }

    private BluetoothGattCharacteristic characteristic(String uuid) {
        for (BluetoothGattService service : services) {
            if (service.getCharacteristic(uuid(uuid)) != null) {
                return service.getCharacteristic(uuid(uuid));
            }
        }
        throw new AssertionError("no characteristic " + uuid);
    }

    /** The device information the manager keeps once it has read it from the device. */
    public void idps(String protocol, String firmware, String hardware) {
        IDPS idps = new IDPS();
        idps.setDeviceMac(mac);
        idps.setProtoclString(protocol);
        idps.setAccessoryFirmwareVersion(firmware);
        idps.setAccessoryHardwareVersion(hardware);
        manager.macIdps.put(mac, idps);
    }

    // ---------------------------------------------------------------------------- commands

    /**
     * What the SDK wrote: frames (B0, length, state, sequence, data, checksum, the length counting
     * state to data; D0 with a two-byte length), which may come in pieces, give their data; other
     * writes are kept as they are.
     */
    public synchronized void written(byte[] bytes) {
        // Also ends the recursion when a frame ends exactly at the end of the buffer.
        if (bytes.length == 0) {
            return;
        }
        // Only a write starting with B0 or D0, with no frame pending, opens a frame. Other writes,
        // such as those to standard characteristics, are kept whole.
        if (frame.size() == 0 && bytes[0] != (byte) 0xB0 && bytes[0] != (byte) 0xD0) {
            commands.add(bytes.clone());
            return;
        }
        frame.write(bytes, 0, bytes.length);
        byte[] stream = frame.toByteArray();
        // at is the index of the state byte, after one length byte for B0 or two for D0.
        int at = stream[0] == (byte) 0xD0 ? 3 : 2;
        // Until the length bytes are all in, the end is unknown and more pieces are awaited. For
        // example, B0 04 00 00 FF D0 CF has length 4 and end 2 + 1 + 4 = 7, so its data is FF D0.
        int end = stream.length < at ? Integer.MAX_VALUE
                : at + 1 + (at == 3 ? (stream[1] & 0xFF) << 8 | stream[2] & 0xFF : stream[1] & 0xFF);
        if (stream.length >= end) {
            frame.reset();
            // Data starts after state and sequence and stops before the checksum.
            commands.add(Arrays.copyOfRange(stream, at + 2, end - 1));
            // Bytes past the end are taken as the start of the next write.
            written(Arrays.copyOfRange(stream, end, stream.length));
        }
    }

    private void readSocket() {
        try {
            // Only a classic link has a sink; for BLE, sent is null.
            if (sent != null && sent.available() > 0) {
                byte[] bytes = new byte[sent.available()];
                // read may return fewer bytes than were available, so the copy is cut to what was
                // read.
                written(Arrays.copyOf(bytes, sent.read(bytes)));
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private <T> T next(BlockingQueue<T> queue, String none) {
        try {
            // 500 rounds of a 10 ms poll, about 5 s. Each round first drains the socket and runs
            // the main looper, where the manager posts results.
            for (int wait = 0; wait < 500; wait++) {
                readSocket();
                idle();
                T next = queue.poll(10, TimeUnit.MILLISECONDS);
                if (next != null) {
                    return next;
                }
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError(none);
    }

    /** The next command (device byte, command id, data) or other write, waiting 5 s at most. */
    public byte[] command() {
        return next(commands, "nothing written");
    }

    /** Whether the SDK wrote a command not taken yet. */
    public boolean hasCommand() {
        readSocket();
        return !commands.isEmpty();
    }

    /** Takes the next command of an A1 device (the blood pressure monitors), see take(device, command). */
    public byte[] take(int command) {
        return take(0xA1, command);
    }

    /** Takes the next command and checks its device byte and id; returns its data after the id. */
    public byte[] take(int device, int command) {
        byte[] data = command();
        assertArrayEquals(bytes(device, command), Arrays.copyOf(data, 2));
        return Arrays.copyOfRange(data, 2, data.length);
    }

    // ----------------------------------------------------------------------------- replies

    public static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /** A reply of an A1 device. */
    public void reply(int command, byte... data) {
        reply(0xA1, command, data);
    }

    public void reply(int device, int command, int... data) {
        reply(device, command, bytes(data));
    }

    /**
     * A reply framed as the SDK reads it: A0, length, state, sequence, device, command, data,
     * checksum; over 250 bytes of data D0 with a two-byte length.
     */
    public void reply(int device, int command, byte[] data) {
        int at = data.length > 250 ? 3 : 2;
        // The frame holds the header (at bytes), state, sequence, device, command, the data and
        // the checksum. That is at + 5 beyond the data: 17 bytes for 10 bytes of data.
        byte[] bytes = new byte[at + data.length + 5];
        bytes[0] = (byte) (at == 3 ? 0xD0 : 0xA0);
        if (at == 3) {
            // Only the D0 form has a high length byte; the low byte is set below at at - 1.
            bytes[1] = (byte) ((bytes.length - 3) >> 8);
        }
        // Everything but the first three bytes. For 10 bytes of data in an A0 frame that is 14:
        // state, sequence, device, command and the data.
        bytes[at - 1] = (byte) (bytes.length - 3);
        bytes[at + 1] = (byte) (sequence += 2);
        bytes[at + 2] = (byte) device;
        bytes[at + 3] = (byte) command;
        System.arraycopy(data, 0, bytes, at + 4, data.length);
        int sum = 0;
        // The checksum is the low byte of the sum from state through data.
        for (int i = at; i < bytes.length - 1; i++) {
            sum += bytes[i];
        }
        bytes[bytes.length - 1] = (byte) sum;
        send(bytes);
    }

    /** Bytes to the host: on the device's link, or in 20-byte notifications. */
    public void send(byte[] bytes) {
        if (toHost != null) {
            toHost.accept(bytes);
            return;
        }
        // 20 bytes is a notification's payload at the default ATT MTU of 23.
        for (int i = 0; i < bytes.length; i += 20) {
            shadow.getGattCallback().onCharacteristicChanged(gatt, receive,
                    Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20)));
        }
    }

    /** A notification or indication of a standard characteristic, e.g. "2a1c". */
    public void notify(String uuid, int... value) {
        shadow.getGattCallback().onCharacteristicChanged(gatt, characteristic(uuid), bytes(value));
    }

    public boolean indicating(String uuid) {
        // True once the SDK has written the enable-indication value to the characteristic's CCC
        // descriptor.
        return Arrays.equals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE,
                characteristic(uuid).getDescriptor(CCC).getValue());
    }

    public boolean isConnected() {
        return shadow.isConnected() && !shadow.isClosed();
    }

    /**
     * Plays identify: FA (R1) in, FB challenge out, FC in; FD if FC is what the device computes
     * with the keys as the code holds them (zero) and accept, else FE. ins2: IdentifyIns2's
     * challenge (R2, R1 encrypted, device id), else IdentifyIns's (device id, R1', R2'). Returns
     * whether FC was right.
     */
    public boolean identify(int device, boolean ins2, boolean accept) {
        byte[] r1 = take(device, 0xFA);
        byte[] deviceId = new byte[16];
        byte[] r2 = new byte[16];
        for (int i = 0; i < 16; i++) {
            // Fixed device id 1 to 16 and R2 40 to 55, so the expected answer follows from R1
            // alone.
            deviceId[i] = (byte) (1 + i);
            r2[i] = (byte) (40 + i);
        }
        byte[] expected;
        byte[] challenge = new byte[ins2 ? 52 : 48];
        if (ins2) {
            byte[] k = XXTEA2.encrypt(deviceId, new byte[16]);
            // The challenge is laid out as R2 at 0 to 15, the encrypted R1 at 16 to 35 and the
            // device id at 36 to 51.
            System.arraycopy(r2, 0, challenge, 0, 16);
            System.arraycopy(XXTEA2.encrypt(r1, k), 0, challenge, 16, 20);
            System.arraycopy(deviceId, 0, challenge, 36, 16);
            expected = XXTEA2.encrypt(r2, k);
        } else {
            System.arraycopy(deviceId, 0, challenge, 0, 16);
            // Bytes 16 to 31 (R1') stay zero.
            System.arraycopy(r2, 0, challenge, 32, 16);
            byte[] ka = MessageDispatcher.xxteaTransform(new byte[16], new byte[16]);
            // xxteaTransform is fed and read with the bytes of each 4-byte word swapped.
            byte[] k = MessageDispatcher.xxteaTransform(reverseWords(deviceId), ka);
            expected = reverseWords(MessageDispatcher.xxteaTransform(reverseWords(r2), k));
        }
        reply(device, 0xFB, challenge);
        boolean answered = Arrays.equals(expected, take(device, 0xFC));
        // FE goes out both for a wrong answer and when accept is false.
        reply(device, answered && accept ? 0xFD : 0xFE);
        return answered;
    }

    /** Identify, answered right and accepted: the host is told the device is connected. */
    public void identify(int device, boolean ins2) {
        assertTrue("wrong answer to the identify challenge", identify(device, ins2, true));
        // A connection status of 1 is recorded as "connected".
        assertEquals("connected", next());
    }

    private static byte[] reverseWords(byte[] block) {
        byte[] reversed = new byte[block.length];
        for (int i = 0; i < block.length; i++) {
            // Reverses each 4-byte word: 0 1 2 3 becomes 3 2 1 0. The length must be a multiple of
            // 4, or the last word reads past the end.
            reversed[i] = block[i / 4 * 4 + 3 - i % 4];
        }
        return reversed;
    }

    // -------------------------------------------------------------------------- the host

    @Override
    public void onDeviceNotify(String mac, String deviceType, String action, String message) {
        // An empty or null message becomes "{}", so json() and last() can still parse it.
        String result = action + " " + (message == null || message.isEmpty() ? "{}" : message);
        // actions keeps every result for last(); results is drained by next().
        actions.add(result);
        results.add(result);
    }

    @Override
    public void onDeviceConnectionStateChange(String mac, String type, int status, int errorID) {
        states.add(status);
        results.add(status == 1 ? "connected" : "state " + status);
    }

    /** Runs what the manager has posted to the main looper for the host. */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** "action json" of each result the host received. */
    public List<String> actions() {
        idle();
        return actions;
    }

    public List<Integer> states() {
        idle();
        return states;
    }

    /** The results not taken yet: "action json", or "connected" / "state N". */
    public BlockingQueue<String> results() {
        idle();
        return results;
    }

    /** The next result, waiting 5 s at most. */
    public String next() {
        return next(results, "no result");
    }

    /** The message of the next result with this action; results before it are skipped. */
    public String message(String action) {
        String result;
        // Each next() waits up to 5 s, so a missing action fails instead of looping forever.
        do {
            result = next();
        } while (!result.startsWith(action + " "));
        return result.substring(action.length() + 1);
    }

    public JSONObject json(String action) throws JSONException {
        return new JSONObject(message(action));
    }

    /** The JSON of the last result received under this action, waiting for it 5 s at most. */
    public JSONObject last(String action) throws JSONException, InterruptedException {
        for (int wait = 0; wait < 500; wait++) {
            idle();
            // Newest first, so a repeated action gives its latest JSON.
            for (int i = actions.size() - 1; i >= 0; i--) {
                if (actions.get(i).startsWith(action + " ")) {
                    return new JSONObject(actions.get(i).substring(action.length() + 1));
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError(action + " not received; got " + actions);
    }

    /** Waits 5 s at most for a connection state. */
    public boolean reached(int state) throws InterruptedException {
        for (int wait = 0; wait < 500 && !states().contains(state); wait++) {
            Thread.sleep(10);
        }
        return states.contains(state);
    }
}
