package com.ellelor.communication.base.ble;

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

import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.protocol.BaseCommProtocol;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Plays an HS2 (private service) through Robolectric's Bluetooth shadows: connect, service
 * discovery, the device-information read chain, getService, a notification and a write.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidBleTest {

    private static final String MAC = "A4C138000001";
    private static final String HS2_SERVICE = "636f6d2e-6a69-7561-6e2e-425753563032";
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Does what the manager's BtleCallback does with the events, and records them. */
    private static class ManagerLikeCallback implements BtleCallback {
        final List<String> events = new ArrayList<String>();
        AndroidBle ble;
        BleConfig.UuidString config;
        int index;

        @Override
        public void onConnectionStateChange(BluetoothDevice device, int gattStatus, int newState) {
            events.add("state " + gattStatus + " " + newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothDevice device, List<UUID> uuidList, int status) {
            events.add("services " + uuidList.size());
            config = BleConfig.getUuidString(uuidList);
            ble.Obtain(config.listUuid.get(index++));
        }

        @Override
        public void onCharacteristicRead(byte[] value, UUID uuid, int status) {
            events.add("read " + uuid.toString().substring(4, 8) + "=" + new String(value, StandardCharsets.UTF_8));
            if (index < config.listUuid.size()) {
                ble.Obtain(config.listUuid.get(index++));
            } else {
                ble.getService(MAC, config.BLE_SERVICE, config.BLE_RECEIVE, null, config.BLE_TRANSMIT, true);
            }
        }

        @Override
        public void onServicesObtain() {
            events.add("obtain");
        }

        @Override
        public void onScanResult(BluetoothDevice device, int rssi, String uuid, Map<String, Object> manufacturer) {
        }

        @Override
        public void onCharacteristicChanged(BluetoothDevice device, byte[] data) {
        }

        @Override
        public void onScanError(String errorMsg, long errCode) {
        }
    }

    /** Records what the link hands to a device's protocol. */
    private static class RecordingProtocol implements BaseCommProtocol {
        final List<String> events = new ArrayList<String>();

        public void unPackageData(byte[] data) { events.add("frame " + data.length); }
        public void unPackageDataUuid(String uuid, byte[] data) { events.add("uuid " + uuid); }
        public void packageDataFinish() { events.add("finish"); }
        public void packageData(String mac, byte[] data) { }
        public void packageData(byte[] data) { }
        public void packageDataAsk(byte[] data) { }
        public void setInsSet(NewDataCallback callback) { }
        public boolean isIdentified() { return false; }
        public void destroy() { }
    }

    @Test
    public void connectsReadsInfoObtainsServicesAndCarriesData() {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("A4:C1:38:00:00:01");

        ManagerLikeCallback callback = new ManagerLikeCallback();
        AndroidBle ble = new AndroidBle(context, callback);
        callback.ble = ble;
        RecordingProtocol protocol = new RecordingProtocol();
        ble.addCommNotify(MAC, protocol);

        assertTrue(ble.connectDevice(MAC));
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);

        // The device's GATT: its private service with "rec." (write) and "sed." (notify), and
        // device information holding each characteristic the manager reads.
        BleConfig.UuidString config = BleConfig.getUuidString(
                Collections.singletonList(UUID.fromString(HS2_SERVICE)));
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(HS2_SERVICE),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic transmit = new BluetoothGattCharacteristic(
                UUID.fromString(config.BLE_TRANSMIT), BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic receive = new BluetoothGattCharacteristic(
                UUID.fromString(config.BLE_RECEIVE), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        receive.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(transmit);
        service.addCharacteristic(receive);
        BluetoothGattService info = new BluetoothGattService(
                UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : config.listUuid) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            characteristic.setValue(uuid.toString().substring(4, 8).getBytes(StandardCharsets.UTF_8));
            info.addCharacteristic(characteristic);
        }
        shadowGatt.addDiscoverableService(service);
        shadowGatt.addDiscoverableService(info);
        shadowGatt.allowCharacteristicNotification(receive);

        // The link comes up: everything from here to onServicesObtain follows from it.
        shadowGatt.getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, 2);

        List<String> expected = new ArrayList<String>();
        expected.add("state 0 2");
        expected.add("services 2");
        for (String id : new String[] {"2a30", "2a31", "2a26", "2a27", "2a29", "2a24", "2a25"}) {
            expected.add("read " + id + "=" + id);
        }
        expected.add("obtain");
        assertEquals(expected, callback.events);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowGatt.getLatestWrittenBytes());

        // A notification of the private characteristic reaches the mac's protocol as a frame piece.
        shadowGatt.getGattCallback().onCharacteristicChanged(gatt, receive, new byte[] {(byte) 0xA0, 0x03, 0x00});
        // A write goes to the transmit characteristic, then the protocol may send the next piece.
        byte[] command = {(byte) 0xB0, 0x04, 0x00, 0x01, (byte) 0xA1, 0x2F, (byte) 0xD1};
        ble.sendData(MAC, command);

        assertArrayEquals(command, shadowGatt.getLatestWrittenBytes());
        List<String> protocolEvents = new ArrayList<String>();
        protocolEvents.add("frame 3");
        protocolEvents.add("finish");
        assertEquals(protocolEvents, protocol.events);
    }
}
