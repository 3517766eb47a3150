package com.ellelor.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import com.ellelor.communication.ins.XXTEA2;
import com.ellelor.communication.manager.BleDeviceManager;
import com.ellelor.communication.manager.iHealthDevicesCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.sdk.ble.BleManager;
import com.ellelor.sdk.controller.am6.Am6Controller;
import com.ellelor.sdk.controller.bg5a.Bg5aController;
import com.ellelor.sdk.controller.bp300cl.Bp300ClController;
import com.ellelor.sdk.controller.bp300cv.Bp300CvController;
import com.ellelor.sdk.controller.kd5811bt.Kd5811BtController;
import com.ellelor.sdk.controller.kn550lt.Kn550LtController;
import com.ellelor.sdk.controller.smartCockpit.SmartCockpitController;
import com.ellelor.sdk.utils.BluetoothUtils;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A device of the sdk stack played over Robolectric's GATT shadow, with the host app's part done
 * through iHealthDevicesManager. The manager is started, a host callback is registered for the
 * mac, and the device is connected: through the manager where the licence check lets the type
 * pass, else behind the check through BleDeviceManager, as the manager hands over after a passed
 * check. The link then comes up, the services are discovered and the command set starts its
 * authentication. The frames the code writes are read back with take(); replies go to the SDK's
 * GATT callback with reply(), framed as ProtocolParser reads them: A0, length, seq, device id,
 * command id, data, checksum.
 */
public class PlayedDevice {

    public final String mac;
    public final String type;
    private final byte deviceId;
    /** AM6 and SmartCockpit frame with a two-byte length. */
    private final boolean longLength;
    /** What the host heard for this mac: "state N" or "action message". */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final List<byte[]> written = new ArrayList<>();
    private final BluetoothGatt gatt;
    private final BluetoothGattCallback sdk;
    private BluetoothGattCharacteristic receive;

    public PlayedDevice(String mac, String type) {
        this.mac = mac;
        this.type = type;
        // AM6 and SmartCockpit use device id 0xAA, BG5A uses 0xA2, and every other type uses 0xA1.
        longLength = type.equals("AM6") || type.equals("SmartCockpit");
        deviceId = (byte) (longLength ? 0xAA : type.equals("BG5A") ? 0xA2 : 0xA1);
        Application app = RuntimeEnvironment.getApplication();
        // Without BLUETOOTH_CONNECT, the SDK would not open the GATT.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        iHealthDevicesManager manager = iHealthDevicesManager.getInstance();
        manager.init(app);
        int id = manager.registerClientCallback(new iHealthDevicesCallback() {
            @Override
            public void onDeviceConnectionStateChange(String mac, String deviceType, int status, int errorID) {
                heard.add("state " + status);
            }

            @Override
            public void onDeviceNotify(String mac, String deviceType, String action, String message) {
                heard.add(action + " " + message);
            }
        });
        // Only events for this mac reach heard, so several played devices can share the manager.
        manager.addCallbackFilterForAddress(id, mac);
        // Without a licence only KD-5811BT passes; the others start behind the check.
        if (!manager.connectDevice("host", mac, type)) {
            BleDeviceManager.getInstance().connectDevice(mac, type);
        }

        BluetoothDevice device = BleManager.getInstance().getBluetoothAdapter()
                .getRemoteDevice(BluetoothUtils.macToAddress(mac));
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Earlier connects to the same address may have left GATTs on the shadow, so the newest
        // one is taken.
        gatt = gatts.get(gatts.size() - 1);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        // The service must be discoverable before the link comes up and discovery runs.
        shadow.addDiscoverableService(service());
        // Kept so every event can still be forwarded to the SDK after the callback is replaced.
        sdk = shadow.getGattCallback();
        // Reads back each write, then lets the SDK's own callback handle the event.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                sdk.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                sdk.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                sdk.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // Copied so a later write to the same characteristic cannot change what take()
                // reads.
                written.add(c.getValue().clone());
                sdk.onCharacteristicWrite(g, c, status);
            }
        });
        // The shadow reports STATE_CONNECTED and marks the link up, so a later disconnect() reports
        // STATE_DISCONNECTED.
        gatt.connect();
    }

    /** The service of the type's controller: its write and (notifying) receive characteristic. */
    private BluetoothGattService service() {
        String[] uuids;
        switch (type) {
            case "AM6":
                uuids = new String[]{Am6Controller.ServiceUUID[0], Am6Controller.WriteUUID, Am6Controller.ReceiveUUID};
                break;
            case "BG5A":
                uuids = new String[]{Bg5aController.ServiceUUID[0], Bg5aController.WriteUUID, Bg5aController.ReceiveUUID};
                break;
            case "KD-5811BT":
                uuids = new String[]{Kd5811BtController.IhealthServiceUUID[0], Kd5811BtController.WriteUUID,
                        Kd5811BtController.ReceiveUUID};
                break;
            case "KN-550LT":
                uuids = new String[]{Kn550LtController.ServiceUUID[0], Kn550LtController.WriteUUID, Kn550LtController.ReceiveUUID};
                break;
            case "BP-300CL":
                uuids = new String[]{Bp300ClController.ServiceUUID[0], Bp300ClController.WriteUUID, Bp300ClController.ReceiveUUID};
                break;
            case "BP-300CV":
                uuids = new String[]{Bp300CvController.ServiceUUID[0], Bp300CvController.WriteUUID, Bp300CvController.ReceiveUUID};
                break;
            // Any type not listed above gets SmartCockpit's service.
            default:
                uuids = new String[]{SmartCockpitController.ServiceUUID[0], SmartCockpitController.WriteUUID,
                        SmartCockpitController.ReceiveUUID};
                break;
        }
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuids[0]), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(uuids[1]),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        receive = new BluetoothGattCharacteristic(UUID.fromString(uuids[2]),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // Client Characteristic Configuration, which the SDK writes to enable notifications.
        receive.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(receive);
        return service;
    }

    /** Passes the authentication (none for KD-5811BT); the host hears the device connected. */
    public void connect() {
        if (!type.equals("KD-5811BT")) {
            authenticate(0xFD);
        }
        assertEquals(Arrays.asList("state 1"), heard());
    }

    /**
     * Answers [id, FA, R1] with R2 | E(R1) | seed, K = XXTEA2(seed, the commands' key of 16 zero
     * bytes); checks that [id, FC, E(R2)] decrypts to R2 and gives the result (FD or FE).
     */
    public void authenticate(int result) {
        // R1 is the 16 bytes after the device id and the command id.
        byte[] r1 = Arrays.copyOfRange(take(0xFA), 2, 18);
        byte[] seed = new byte[16];
        byte[] r2 = new byte[16];
        for (int i = 0; i < 16; i++) {
            // Any fixed values serve, because only R2's round trip and R1's encryption are
            // checked.
            seed[i] = (byte) (0x30 + i);
            r2[i] = (byte) (0x50 + i);
        }
        byte[] key = XXTEA2.encrypt(seed, new byte[16]);
        reply(0xFB, concat(r2, XXTEA2.encrypt(r1, key), seed));
        byte[] answer = take(0xFC);
        // The first two payload bytes are the device id and FC, so E(R2) starts at index 2.
        assertArrayEquals(r2, XXTEA2.decrypt(Arrays.copyOfRange(answer, 2, answer.length), key));
        reply(result, new byte[]{0});
    }

    /**
     * Joins the chunks written since the last call into one frame [B0 len seq payload sum], checks
     * its length and checksum, and returns the payload, which must be this device's command.
     */
    public byte[] take(int command) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] chunk : written) {
            out.write(chunk, 0, chunk.length);
        }
        written.clear();
        byte[] frame = out.toByteArray();
        assertEquals((byte) 0xB0, frame[0]);
        // Short form: B0, len, 0, seq, payload, sum, so the total is len + 3. Long form: B0, len
        // (2 bytes), seq, payload, sum, so the total is len + 4. For example, a 3-byte payload
        // gives short len 5 and a total of 8.
        int length = longLength ? ((frame[1] & 0xff) << 8) + (frame[2] & 0xff) + 4 : (frame[1] & 0xff) + 3;
        assertEquals(frame.length, length);
        assertEquals(checksum(frame), frame[frame.length - 1]);
        // The payload starts after the seq byte at index 3 and ends before the checksum.
        byte[] payload = Arrays.copyOfRange(frame, 4, frame.length - 1);
        assertEquals(deviceId, payload[0]);
        assertEquals((byte) command, payload[1]);
        return payload;
    }

    /** Drops the chunks written so far, such as the resends of an unanswered command. */
    public void discard() {
        written.clear();
    }

    public boolean nothingWritten() {
        return written.isEmpty();
    }

    public boolean isLinked() {
        return shadowOf(gatt).isConnected();
    }

    public void reply(int command, byte[] data) {
        deliver(frame(command, data));
    }

    public byte[] frame(int command, byte[] data) {
        // Seven bytes around the data: A0, two length bytes, seq, id, command, checksum. The seq
        // byte stays 0.
        byte[] frame = new byte[data.length + 7];
        // Matches take(): short len = payload + 2, long len = payload + 1, where the payload is
        // id, command and data.
        int length = longLength ? data.length + 3 : data.length + 4;
        frame[0] = (byte) 0xA0;
        frame[1] = (byte) (longLength ? length >> 8 : length);
        frame[2] = (byte) (longLength ? length : 0);
        frame[4] = deviceId;
        frame[5] = (byte) command;
        System.arraycopy(data, 0, frame, 6, data.length);
        frame[frame.length - 1] = checksum(frame);
        return frame;
    }

    /** Hands a frame to the SDK's GATT callback in 20-byte notifications. */
    public void deliver(byte[] frame) {
        // A notification at the default ATT MTU carries at most 20 bytes, so longer frames reach
        // the parser in pieces.
        for (int i = 0; i < frame.length; i += 20) {
            sdk.onCharacteristicChanged(gatt, receive, Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20)));
        }
    }

    /** What the host heard so far, once the main looper has run the posted callbacks. */
    public List<String> heard() {
        // Host callbacks are posted to the main looper, so they only show up after it runs.
        shadowOf(Looper.getMainLooper()).idle();
        return heard;
    }

    /** The message of the last action the host heard, which must be this one. */
    public String message(String action) {
        List<String> all = heard();
        String last = all.get(all.size() - 1);
        assertTrue(last, last.startsWith(action + " "));
        return last.substring(action.length() + 1);
    }

    public JSONObject json(String action) throws Exception {
        return new JSONObject(message(action));
    }

    /** The sum from the sequence byte up to the checksum (the short form's byte 2 is 0). */
    private static byte checksum(byte[] frame) {
        int sum = 0;
        for (int i = 3; i < frame.length - 1; i++) {
            // Adds signed bytes; only the low 8 bits matter after the cast.
            sum += frame[i];
        }
        return (byte) sum;
    }

    public static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
