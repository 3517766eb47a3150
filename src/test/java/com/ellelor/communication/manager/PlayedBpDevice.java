package com.ellelor.communication.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.ellelor.communication.base.ble.AndroidBle;
import com.ellelor.communication.base.ble.BleConfig;
import com.ellelor.communication.base.bt.BtCommThread;
import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.commandcache.CommandCacheControl;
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
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * A blood-pressure device played through the SDK's links (AndroidBle on Robolectric's GATT shadow,
 * or BtCommThread on its socket shadow): the frames the SDK writes are read back, the device's
 * replies handed in. Also the host: the states, actions and JSON it receives; each action goes to
 * the device's command queue first, as the manager's callback does.
 */
public class PlayedBpDevice implements InsCallback, BaseCommCallback {

    private static final String BASE = "-0000-1000-8000-00805f9b34fb";
    private static final UUID CCC = UUID.fromString("00002902" + BASE);

    public final String mac;
    public final Context context = RuntimeEnvironment.getApplication();
    /** The device's link: AndroidBle (also in ble) or BtCommThread. */
    public final BaseComm comm;
    public final AndroidBle ble;
    /** "action json" of each result the host received. */
    public final List<String> actions = Collections.synchronizedList(new ArrayList<>());
    public final List<Integer> states = Collections.synchronizedList(new ArrayList<>());
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    /** What the SDK wrote to standard characteristics. */
    public final List<byte[]> standardWrites = new ArrayList<>();
    private final List<BluetoothGattService> services = new ArrayList<>();
    private BluetoothGatt gatt;
    private ShadowBluetoothGatt shadow;
    private BluetoothGattCallback link;
    private BleConfig.UuidString config;
    private InputStream sent;
    private OutputStream toHost;
    private int readFrom;
    private int sequence;

    /**
     * A BLE device with this service (a private one, or "1810" for the standard blood pressure
     * services), connected and its link set up as the manager's read chain leaves it.
     */
    public static PlayedBpDevice overBle(String mac, String service) {
        return new PlayedBpDevice(mac, service, null);
    }

    /** A classic Bluetooth device whose socket is connected and read by a BtCommThread. */
    public static PlayedBpDevice overClassic(String mac, String type) {
        return new PlayedBpDevice(mac, null, type);
    }

    private PlayedBpDevice(String mac, String service, String classicType) {
        this.mac = mac;
        iHealthDevicesManager.getInstance().commandCacheControlMap.remove(mac);
        iHealthDevicesManager.getInstance().macIdps.remove(mac);
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        String address = mac.replaceAll("(..)(?!$)", "$1:");
        BluetoothDevice device = adapter.getRemoteDevice(address);
        if (classicType != null) {
            ble = null;
            try {
                BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101" + BASE));
                socket.connect();
                toHost = shadowOf(socket).getInputStreamFeeder();
                sent = shadowOf(socket).getOutputStreamSink();
                BtCommThread thread = new BtCommThread(context, device, classicType, socket, this);
                thread.start();
                comm = thread;
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            return;
        }
        ble = new AndroidBle(context, null);
        comm = ble;
        assertTrue(ble.connectDevice(mac));
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadow = shadowOf(gatt);
        if (service.length() == 4) {
            addService(service, "2a35", BluetoothGattCharacteristic.PROPERTY_INDICATE, "2a36",
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, "2a49", BluetoothGattCharacteristic.PROPERTY_READ);
            addService("180f", "2a19", BluetoothGattCharacteristic.PROPERTY_READ);
            addService("1805", "2a2b", BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE);
            addService("181c", "2a9f", BluetoothGattCharacteristic.PROPERTY_INDICATE | BluetoothGattCharacteristic.PROPERTY_WRITE);
        } else {
            config = BleConfig.getUuidString(Collections.singletonList(UUID.fromString(service)));
            addService(service, config.BLE_TRANSMIT, BluetoothGattCharacteristic.PROPERTY_WRITE,
                    config.BLE_RECEIVE, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        }
        link = shadow.getGattCallback();
        shadow.notifyConnection(address);
        if (config != null) {
            ble.getService(mac, config.BLE_SERVICE, config.BLE_RECEIVE, null, config.BLE_TRANSMIT, true);
        }
    }

    private void addService(String uuid, Object... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < characteristics.length; i += 2) {
            // the SDK's writes set the value
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                    uuid((String) characteristics[i]), (Integer) characteristics[i + 1], 0) {
                @Override
                public boolean setValue(byte[] value) {
                    if (config == null) {
                        standardWrites.add(value);
                    } else {
                        written.write(value, 0, value.length);
                    }
                    return super.setValue(value);
                }
            };
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
            shadow.allowCharacteristicNotification(characteristic);
        }
        services.add(service);
        shadow.addDiscoverableService(service);
    }

    static UUID uuid(String uuid) {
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
        iHealthDevicesManager.getInstance().macIdps.put(mac, idps);
    }

    // ------------------------------------------------------------------------- A1 frames

    /** Whether the SDK wrote a command not taken yet. */
    public boolean hasCommand() {
        readSocket(0);
        return readFrom < written.size();
    }

    /** The data (from 0xA1 on) of the next frame the SDK wrote (B0 len state seq data cks). */
    public byte[] take() {
        readSocket(2);
        byte[] stream = written.toByteArray();
        assertTrue("no command written", readFrom + 1 < stream.length);
        int length = stream[readFrom + 1] & 0xFF;
        readSocket(2 + length + 1);
        stream = written.toByteArray();
        byte[] data = Arrays.copyOfRange(stream, readFrom + 4, readFrom + 2 + length);
        readFrom += 3 + length;
        return data;
    }

    /** Reads the socket until this many bytes follow the last command taken (5 s at most). */
    private void readSocket(int wanted) {
        try {
            long end = System.currentTimeMillis() + 5000;
            while (sent != null && (written.size() - readFrom < wanted || sent.available() > 0)) {
                if (sent.available() > 0) {
                    byte[] bytes = new byte[sent.available()];
                    written.write(bytes, 0, sent.read(bytes));
                } else if (System.currentTimeMillis() > end) {
                    return;
                } else {
                    Thread.sleep(10);
                }
            }
        } catch (IOException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Takes the next command and checks its id; returns its payload after the id. */
    public byte[] take(int command) {
        byte[] data = take();
        assertArrayEquals(new byte[]{(byte) 0xA1, (byte) command}, Arrays.copyOf(data, 2));
        return Arrays.copyOfRange(data, 2, data.length);
    }

    /** Sends a reply frame: A0 length state sequence A1 command payload checksum. */
    public void reply(int command, byte... payload) {
        byte[] frame = new byte[7 + payload.length];
        frame[0] = (byte) 0xA0;
        frame[1] = (byte) (4 + payload.length);
        frame[3] = (byte) (sequence += 2);
        frame[4] = (byte) 0xA1;
        frame[5] = (byte) command;
        System.arraycopy(payload, 0, frame, 6, payload.length);
        int sum = 0;
        for (int i = 2; i < frame.length - 1; i++) {
            sum += frame[i];
        }
        frame[frame.length - 1] = (byte) sum;
        send(frame);
    }

    /** Bytes to the host: on the socket or in 20-byte notifications. */
    public void send(byte[] bytes) {
        if (toHost != null) {
            try {
                toHost.write(bytes);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            return;
        }
        BluetoothGattCharacteristic receive = characteristic(config.BLE_RECEIVE);
        for (int i = 0; i < bytes.length; i += 20) {
            link.onCharacteristicChanged(gatt, receive, Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20)));
        }
    }

    /**
     * Plays identify: FA (R1) in, FB challenge out, FC in; FD if FC is what the device computes
     * with the keys as the code holds them (zero) and accept, else FE. ins2: IdentifyIns2's
     * challenge (R2, R1 encrypted, device id), else IdentifyIns's (device id, R1', R2').
     */
    public boolean identify(boolean ins2, boolean accept) {
        byte[] r1 = take(0xFA);
        byte[] deviceId = bytes(16, 1);
        byte[] r2 = bytes(16, 40);
        byte[] expected;
        byte[] challenge = new byte[ins2 ? 52 : 48];
        if (ins2) {
            byte[] k = XXTEA2.encrypt(deviceId, new byte[16]);
            System.arraycopy(r2, 0, challenge, 0, 16);
            System.arraycopy(XXTEA2.encrypt(r1, k), 0, challenge, 16, 20);
            System.arraycopy(deviceId, 0, challenge, 36, 16);
            expected = XXTEA2.encrypt(r2, k);
        } else {
            System.arraycopy(deviceId, 0, challenge, 0, 16);
            System.arraycopy(r2, 0, challenge, 32, 16);
            byte[] ka = MessageDispatcher.xxteaTransform(new byte[16], new byte[16]);
            byte[] k = MessageDispatcher.xxteaTransform(reverseWords(deviceId), ka);
            expected = reverseWords(MessageDispatcher.xxteaTransform(reverseWords(r2), k));
        }
        reply(0xFB, challenge);
        boolean answered = Arrays.equals(expected, take(0xFC));
        reply(answered && accept ? 0xFD : 0xFE);
        return answered;
    }

    private static byte[] bytes(int length, int first) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (first + i);
        }
        return bytes;
    }

    private static byte[] reverseWords(byte[] block) {
        byte[] reversed = new byte[block.length];
        for (int i = 0; i < block.length; i++) {
            reversed[i] = block[i / 4 * 4 + 3 - i % 4];
        }
        return reversed;
    }

    public boolean isConnected() {
        return shadow.isConnected() && !shadow.isClosed();
    }

    // ------------------------------------------------------------------ standard services

    /** A notification or indication of a standard characteristic. */
    public void indicate(String uuid, byte... value) {
        link.onCharacteristicChanged(gatt, characteristic(uuid), value);
    }

    public boolean indicating(String uuid) {
        return Arrays.equals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE,
                characteristic(uuid).getDescriptor(CCC).getValue());
    }

    // -------------------------------------------------------------------------- the host

    @Override
    public void onNotify(String mac, String deviceType, String action, String message) {
        CommandCacheControl cache = iHealthDevicesManager.getInstance().commandCacheControlMap.get(mac);
        if (cache != null) {
            cache.onNotify(mac, action, message);
        }
        actions.add(action + " " + message);
    }

    @Override
    public void enterAction(String action) {
    }

    @Override
    public void onConnectionStateChange(String mac, String type, int status, int errorID, Map manufactorData) {
        states.add(status);
    }

    /** The JSON of the last result received under this action, waiting for it 5 s at most. */
    public JSONObject last(String action) throws JSONException, InterruptedException {
        for (int wait = 0; wait < 500; wait++) {
            synchronized (actions) {
                for (int i = actions.size() - 1; i >= 0; i--) {
                    if (actions.get(i).startsWith(action + " ")) {
                        return new JSONObject(actions.get(i).substring(action.length() + 1));
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError(action + " not received; got " + actions);
    }

    /** Waits 5 s at most for a connection state. */
    public boolean reached(int state) throws InterruptedException {
        for (int wait = 0; wait < 500 && !states.contains(state); wait++) {
            Thread.sleep(10);
        }
        return states.contains(state);
    }
}
