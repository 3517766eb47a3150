package com.ellelor.communication.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.ellelor.communication.base.ble.AndroidBle;
import com.ellelor.communication.base.ble.BleConfig;
import com.ellelor.communication.base.ble.BtleCallback;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.ins.XXTEA2;
import com.ellelor.communication.manager.iHealthDevicesManager;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * A device played through AndroidBle over Robolectric's GATT shadow: its services are set up,
 * the link comes up and is prepared as the manager does (getService with the family's BleConfig
 * UUIDs). What the phone writes is read back (framed commands reassembled), replies go in as
 * notifications. As the manager's InsCallback, every result goes first to the mac's command queue,
 * then into results.
 */
class PlayedDevice implements InsCallback, BaseCommCallback {

    static final String MAC = "A4C138000001";
    static final String BASE = "-0000-1000-8000-00805f9b34fb";
    static final UUID CCC = UUID.fromString("00002902" + BASE);

    final Context context = RuntimeEnvironment.getApplication();
    AndroidBle ble;
    final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    final BlockingQueue<byte[]> written = new LinkedBlockingQueue<>();
    private BluetoothGatt gatt;
    private ShadowBluetoothGatt shadow;
    private BluetoothGattService service;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private int sequence;

    /** A device on a link of its own, which puts the phone's commands into written. */
    PlayedDevice() {
    }

    /** A device with the service, its characteristics (all of them notify, read and write) and a battery of 77 %. */
    PlayedDevice(String serviceUuid, String... characteristics) throws InterruptedException {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("A4:C1:38:00:00:01");
        BleConfig.UuidString config = BleConfig.getUuidString(Arrays.asList(UUID.fromString(serviceUuid)));
        ble = new AndroidBle(context, new BtleCallback() {
            public void onServicesDiscovered(BluetoothDevice d, List<UUID> uuids, int status) {
                ble.getService(MAC, config.BLE_SERVICE, config.BLE_RECEIVE, null, config.BLE_TRANSMIT, true);
            }
            public void onServicesObtain() { results.add("obtained"); }
            public void onConnectionStateChange(BluetoothDevice d, int status, int state) { }
            public void onCharacteristicRead(byte[] value, UUID uuid, int status) { }
            public void onScanResult(BluetoothDevice d, int rssi, String uuid, Map<String, Object> data) { }
            public void onCharacteristicChanged(BluetoothDevice d, byte[] data) { }
            public void onScanError(String message, long code) { }
        });
        assertTrue(ble.connectDevice(MAC));
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        shadow = shadowOf(gatt);
        service = new BluetoothGattService(UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        if (config.BLE_TRANSMIT != null) {
            add(service, config.BLE_TRANSMIT).setValue(new byte[0]);
        }
        for (String uuid : characteristics) {
            add(service, uuid.length() == 4 ? "0000" + uuid + BASE : uuid);
        }
        BluetoothGattService battery = new BluetoothGattService(UUID.fromString("0000180f" + BASE),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(battery, "00002a19" + BASE).setValue(new byte[] {77});
        shadow.addDiscoverableService(service);
        shadow.addDiscoverableService(battery);
        shadow.getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, 2);
        assertEquals("obtained", next());
    }

    /** A device with a private (framed) service, whose "sed." characteristic notifies. */
    static PlayedDevice framed(String serviceUuid) throws InterruptedException {
        return new PlayedDevice(serviceUuid, "7365642e" + serviceUuid.substring(8));
    }

    private BluetoothGattCharacteristic add(BluetoothGattService to, String uuid) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                0x3E, 0x11) {
            @Override
            public boolean setValue(byte[] value) {
                if (to == service && value.length > 0) {
                    onWrite(value);
                }
                return super.setValue(value);
            }
        };
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        to.addCharacteristic(characteristic);
        shadow.allowCharacteristicNotification(characteristic);
        return characteristic;
    }

    /** Commands framed by BleCommProtocol2 (B0 ...) come in pieces of 20 bytes; others as written. */
    private void onWrite(byte[] value) {
        if (frame.size() == 0 && value[0] != (byte) 0xB0) {
            written.add(value.clone());
            return;
        }
        frame.write(value, 0, value.length);
        byte[] bytes = frame.toByteArray();
        if (bytes.length >= (bytes[1] & 0xFF) + 3) {
            frame.reset();
            written.add(Arrays.copyOfRange(bytes, 4, bytes.length - 1));
        }
    }

    /** The next command (device byte, command id, data) or raw write. */
    byte[] command() throws InterruptedException {
        byte[] command = written.poll(5, TimeUnit.SECONDS);
        assertTrue("nothing written", command != null);
        return command;
    }

    static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    void notify(String characteristic, int... value) {
        notify(characteristic, bytes(value));
    }

    void reply(int device, int command, int... data) {
        reply(device, command, bytes(data));
    }

    /** A standard characteristic's value notified, e.g. "2a1c". */
    void notify(String characteristic, byte[] value) {
        shadow.getGattCallback().onCharacteristicChanged(gatt,
                service.getCharacteristic(UUID.fromString("0000" + characteristic + BASE)), value);
    }

    /** A reply framed as BleUnPackageData2 reads it: A0, length, state, sequence, device, command, data, sum. */
    void reply(int device, int command, byte[] data) {
        byte[] bytes = frame(sequence += 2, device, command, data);
        BluetoothGattCharacteristic receive = null;
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            if (characteristic.getUuid().toString().startsWith("7365642e")) {
                receive = characteristic;
            }
        }
        for (int i = 0; i < bytes.length; i += 20) {
            shadow.getGattCallback().onCharacteristicChanged(gatt, receive,
                    Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20)));
        }
    }

    static byte[] frame(int sequence, int device, int command, byte[] data) {
        byte[] bytes = new byte[data.length + 7];
        bytes[0] = (byte) 0xA0;
        bytes[1] = (byte) (data.length + 4);
        bytes[3] = (byte) sequence;
        bytes[4] = (byte) device;
        bytes[5] = (byte) command;
        System.arraycopy(data, 0, bytes, 6, data.length);
        int sum = 0;
        for (int i = 2; i < bytes.length - 1; i++) {
            sum += bytes[i];
        }
        bytes[bytes.length - 1] = (byte) sum;
        return bytes;
    }

    /**
     * The handshake of IdentifyIns2 with the zero placeholder key: the phone's R1 comes back
     * encrypted with the key of the device id, and the phone must answer with R2 encrypted the same.
     */
    void identify(int device) throws Exception {
        byte[] challenge = command();
        assertEquals((byte) 0xFA, challenge[1]);
        byte[] id = "DEVICE-ID-000001".getBytes("US-ASCII");
        byte[] r2 = "R2-OF-THE-DEVICE".getBytes("US-ASCII");
        byte[] key = XXTEA2.encrypt(id, new byte[16]);
        byte[] answer = new byte[52];
        System.arraycopy(r2, 0, answer, 0, 16);
        System.arraycopy(XXTEA2.encrypt(Arrays.copyOfRange(challenge, 2, 18), key), 0, answer, 16, 20);
        System.arraycopy(id, 0, answer, 36, 16);
        reply(device, 0xFB, answer);
        byte[] response = command();
        assertArrayEquals(XXTEA2.encrypt(r2, key), Arrays.copyOfRange(response, 2, 22));
        reply(device, 0xFD, new byte[0]);
        assertEquals("connected", next());
    }

    /** The handshake of IdentifyIns (native zero key): challenge, 48 bytes back, answer, FD. */
    void identifyNative(int device) throws Exception {
        assertEquals((byte) 0xFA, command()[1]);
        reply(device, 0xFB, new byte[48]);
        assertEquals((byte) 0xFC, command()[1]);
        reply(device, 0xFD, new byte[0]);
        assertEquals("connected", next());
    }

    /** The next result: "action {json}", "connected", or "obtained". */
    String next() throws InterruptedException {
        String result = results.poll(5, TimeUnit.SECONDS);
        assertTrue("no result", result != null);
        return result;
    }

    /** The message of the next result with this action; results with other actions before it are skipped. */
    String message(String action) throws Exception {
        String result;
        do {
            result = next();
        } while (!result.startsWith(action + " "));
        return result.substring(action.length() + 1);
    }

    JSONObject json(String action) throws Exception {
        return new JSONObject(message(action));
    }

    @Override
    public void onNotify(String mac, String type, String action, String message) {
        CommandCacheControl queue = iHealthDevicesManager.getInstance().commandCacheControlMap.get(mac);
        if (queue != null) {
            queue.onNotify(mac, action, message);
        }
        results.add(action + " " + (message == null || message.isEmpty() ? "{}" : message));
    }

    @Override
    public void enterAction(String action) {
    }

    @Override
    public void onConnectionStateChange(String mac, String type, int status, int errorID, Map manufactorData) {
        results.add(status == 1 ? "connected" : "state " + status);
    }
}
