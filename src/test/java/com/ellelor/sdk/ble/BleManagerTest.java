package com.ellelor.sdk.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.ellelor.communication.ins.XXTEA2;
import com.ellelor.sdk.ble.callback.BleConnectCallback;
import com.ellelor.sdk.controller.DeviceController;
import com.ellelor.sdk.controller.kn550lt.Kn550LtController;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Drives a KN-550LT through BleManager/BleDevice over Robolectric's GATT shadow: connect,
 * authentication with the key the command holds (16 zero bytes), then one battery query.
 */
@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {

    private static final String MAC = "AABBCCDDEEFF";
    private static final byte DEVICE_ID = (byte) 0xA1;

    /** Every chunk the code writes, in order. */
    private final List<byte[]> written = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private final List<String[]> received = new ArrayList<>();

    private BluetoothGattCallback gattCallback;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic receiveCharacteristic;

    @Test
    public void kn550ltAuthenticatesAndReportsBattery() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        DeviceController.getInstance().init(app);
        Kn550LtController.getInstance().addDeviceCallback(MAC,
                (mac, action, message) -> received.add(new String[]{mac, action, message}));

        BleManager.getInstance().connect(app, MAC, "KN-550LT", new BleConnectCallback() {
            @Override
            public void onGattConnectSuccess(String mac, String type) {
                events.add("gatt " + mac + " " + type);
            }

            @Override
            public void onConnectSuccess(String mac, String type) {
                events.add("success " + mac + " " + type);
            }

            @Override
            public void onConnectFail(String mac, String type) {
                events.add("fail " + mac + " " + type);
            }

            @Override
            public void onDisConnected(String mac, String type) {
                events.add("disconnected " + mac + " " + type);
            }

            @Override
            public void onAuthFailed(String mac, String type) {
                events.add("authFailed " + mac + " " + type);
            }
        });

        BluetoothDevice device = BleManager.getInstance().getBluetoothAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF");
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(kn550ltService());
        // Record each written chunk, then let BleDevice's own callback handle it.
        gattCallback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                gattCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                gattCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                gattCallback.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                written.add(c.getValue().clone());
                gattCallback.onCharacteristicWrite(g, c, status);
            }
        });

        // The shadow's connect() marks the link up and reports STATE_CONNECTED, so that a later
        // disconnect() reports STATE_DISCONNECTED.
        gatt.connect();
        assertEquals(Arrays.asList("gatt " + MAC + " KN-550LT"), events);

        // Step 1: [devId, 0xFA, R1(16)] in one frame of two chunks.
        byte[] payload = takeFrame();
        assertEquals(18, payload.length);
        assertEquals(DEVICE_ID, payload[0]);
        assertEquals((byte) 0xFA, payload[1]);
        byte[] r1 = Arrays.copyOfRange(payload, 2, 18);

        // Device: R2 | E(R1) | seed, with K = XXTEA2(seed, deviceKey).
        byte[] deviceKey = new byte[16];
        byte[] seed = new byte[16];
        byte[] r2 = new byte[16];
        for (int i = 0; i < 16; i++) {
            seed[i] = (byte) (0x30 + i);
            r2[i] = (byte) (0x50 + i);
        }
        byte[] key = XXTEA2.encrypt(seed, deviceKey);
        ByteArrayOutputStream challenge = new ByteArrayOutputStream();
        challenge.write(r2);
        challenge.write(XXTEA2.encrypt(r1, key));
        challenge.write(seed);
        reply(0xFB, challenge.toByteArray());

        // Step 2: [devId, 0xFC, E(R2)], which the device can decrypt to R2.
        payload = takeFrame();
        assertEquals(DEVICE_ID, payload[0]);
        assertEquals((byte) 0xFC, payload[1]);
        assertArrayEquals(r2, XXTEA2.decrypt(Arrays.copyOfRange(payload, 2, payload.length), key));

        reply(0xFD, new byte[]{0x00});
        assertEquals("success " + MAC + " KN-550LT", events.get(events.size() - 1));

        // A command after auth: battery.
        Kn550LtController.getInstance().getBattery(MAC);
        payload = takeFrame();
        assertEquals(DEVICE_ID, payload[0]);
        assertEquals((byte) 0x20, payload[1]);
        reply(0x20, new byte[]{0x55});

        assertEquals(1, received.size());
        assertEquals(MAC, received.get(0)[0]);
        assertEquals("battery_bp", received.get(0)[1]);
        assertEquals(0x55, new JSONObject(received.get(0)[2]).getInt("battery"));

        BleManager.getInstance().disconnect(MAC);
        assertEquals("disconnected " + MAC + " KN-550LT", events.get(events.size() - 1));
    }

    private BluetoothGattService kn550ltService() {
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString(Kn550LtController.ServiceUUID[0]), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(
                UUID.fromString(Kn550LtController.WriteUUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        receiveCharacteristic = new BluetoothGattCharacteristic(
                UUID.fromString(Kn550LtController.ReceiveUUID),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        receiveCharacteristic.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(receiveCharacteristic);
        return service;
    }

    /**
     * Joins the written chunks into one frame [B0 len 00 seq payload.. sum], checks it and returns
     * the payload.
     */
    private byte[] takeFrame() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] chunk : written) {
            out.write(chunk, 0, chunk.length);
        }
        written.clear();
        byte[] frame = out.toByteArray();
        assertEquals((byte) 0xB0, frame[0]);
        assertEquals(frame.length - 3, frame[1] & 0xff);
        int sum = 0;
        for (int i = 3; i < frame.length - 1; i++) {
            sum += frame[i];
        }
        assertEquals((byte) sum, frame[frame.length - 1]);
        return Arrays.copyOfRange(frame, 4, frame.length - 1);
    }

    /**
     * Hands a device reply [A0 len 00 seq devId cmd data.. sum] to the GATT callback in 20-byte
     * notifications.
     */
    private void reply(int commandId, byte[] data) {
        byte[] frame = new byte[data.length + 7];
        frame[0] = (byte) 0xA0;
        frame[1] = (byte) (data.length + 4);
        frame[2] = 0x00;
        frame[3] = 0x02;
        frame[4] = DEVICE_ID;
        frame[5] = (byte) commandId;
        System.arraycopy(data, 0, frame, 6, data.length);
        int sum = 0;
        for (int i = 2; i < frame.length - 1; i++) {
            sum += frame[i];
        }
        frame[frame.length - 1] = (byte) sum;
        for (int i = 0; i < frame.length; i += 20) {
            byte[] chunk = Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20));
            gattCallback.onCharacteristicChanged(gatt, receiveCharacteristic, chunk);
        }
    }
}
