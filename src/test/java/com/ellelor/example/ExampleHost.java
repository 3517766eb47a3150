/*
 * Runs the SDK end to end as a host app would. A registered callback prints and records each
 * event, stops discovery and connects on the scanned device, and asks the TS28B control for a
 * measurement once the device reports status 1. Thermometer plays the device on Robolectric's
 * Bluetooth shadows, and its steps must run in order. advertise comes before startDiscovery. Next,
 * acceptConnection waits for the SDK's GATT and brings the link up. Last, measure uses the GATT
 * and characteristic that acceptConnection stored. The asserts check the scan, the connected state
 * and that the last event is the 36.6 result.
 */
package com.ellelor.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import com.ellelor.communication.manager.iHealthDevicesCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The example host: an app that starts the SDK, finds a TS28B thermometer, connects it and takes
 * one measurement, printing each callback. Robolectric is the host here, so the thermometer is
 * played through its Bluetooth shadows (see {@link Thermometer}).
 * Run: mvn -B -q test -Dtest=ExampleHost
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /**
     * The discovery mask passed to startDiscovery for the thermometer.
     */
    static final long TS28B_FLAG = 0x00080000L;
    /**
     * Thread-safe, since it is read while callbacks may still append to it.
     */
    final List<String> events = new CopyOnWriteArrayList<>();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Sets up the Bluetooth host before the SDK is started.
        Thermometer thermometer = new Thermometer(app);

        // The host app's part.
        iHealthDevicesManager manager = iHealthDevicesManager.getInstance();
        manager.init(app);
        int callbackId = manager.registerClientCallback(new iHealthDevicesCallback() {
            @Override
            public void onScanDevice(String mac, String deviceType, int rssi, Map<String, Object> data) {
                print("onScanDevice " + mac + " " + deviceType + " " + rssi);
                // Stops the scan, then connects the reported device with the mac and type the scan
                // gave.
                manager.stopDiscovery();
                manager.connectDevice("host@example", mac, deviceType);
            }

            @Override
            public void onScanFinish() {
                print("onScanFinish");
            }

            @Override
            public void onDeviceConnectionStateChange(String mac, String deviceType, int status, int errorID, Map data) {
                print("onDeviceConnectionStateChange " + mac + " " + deviceType + " " + status);
                // Status 1 is the connected state; only then is the TS28B control asked for a
                // measurement.
                if (status == 1) {
                    manager.getTS28BControl(mac).getMeasurement();
                }
            }

            @Override
            public void onDeviceNotify(String mac, String deviceType, String action, String message) {
                print("onDeviceNotify " + mac + " " + deviceType + " " + action + " " + message);
            }
        });
        // Added before startDiscovery, since the shadow scanner hands its results to scans that
        // start afterwards.
        thermometer.advertise();
        manager.startDiscovery(TS28B_FLAG);
        // The connect comes from onScanDevice, so this waits for the GATT that call opens.
        thermometer.acceptConnection();
        thermometer.measure();
        manager.unRegisterClientCallback(callbackId);

        // -55 is the rssi of the ScanResult built in advertise.
        assertTrue(events.contains("onScanDevice " + Thermometer.MAC + " TS28B -55"));
        assertTrue(events.contains("onDeviceConnectionStateChange " + Thermometer.MAC + " TS28B 1"));
        // The measurement result must be the last event; its JSON starts at the first '{', and its
        // result field must be 36.6.
        String last = events.get(events.size() - 1);
        assertTrue(last.startsWith("onDeviceNotify " + Thermometer.MAC + " TS28B action_measurement_result "));
        assertEquals(36.6f, (float) new JSONObject(last.substring(last.indexOf('{'))).getDouble("result"), 0f);
    }

    /**
     * Each event is both printed and recorded for the asserts.
     */
    private void print(String event) {
        System.out.println(event);
        events.add(event);
    }

    /**
     * The example's Bluetooth environment: a TS28B that advertises the Health Thermometer service
     * and answers over GATT.
     */
    static class Thermometer {
        /**
         * The colon-less form of the address used in the constructor, as the host's events report
         * it.
         */
        static final String MAC = "A4C138000028";
        /**
         * Standard Bluetooth UUIDs: the Health Thermometer service 0x1809, the Temperature
         * Measurement characteristic 0x2A1C and the Client Characteristic Configuration descriptor
         * 0x2902.
         */
        static final UUID THERMOMETER = UUID.fromString("00001809-0000-1000-8000-00805f9b34fb");
        static final UUID MEASUREMENT = UUID.fromString("00002a1c-0000-1000-8000-00805f9b34fb");
        static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

        final BluetoothAdapter adapter;
        final BluetoothDevice device;
        /**
         * Set by acceptConnection and used by measure, so measure only works after
         * acceptConnection.
         */
        BluetoothGatt gatt;
        BluetoothGattCharacteristic measurement;

        Thermometer(Application app) {
            // Grants scan, connect and fine-location permissions, turns on the BLE feature, a GPS
            // provider and the adapter, and names the device TS28B.
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION);
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
            shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            adapter = app.getSystemService(BluetoothManager.class).getAdapter();
            shadowOf(adapter).setEnabled(true);
            device = adapter.getRemoteDevice("A4:C1:38:00:00:28");
            shadowOf(device).setName("TS28B");
        }

        /** Advertises the thermometer's name and service to the scans that start. */
        void advertise() {
            // Three advertising structures, each as length then type: flags, the 16-bit service
            // list with 0x1809 low byte first, and the complete local name (length 6 covers the
            // type byte and five characters).
            byte[] advertising = {2, 0x01, 0x06, 3, 0x03, 0x09, 0x18, 6, 0x09, 'T', 'S', '2', '8', 'B'};
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertising), -55, 0);
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
        }

        /**
         * Waits until the SDK, having found the thermometer, connects it; then the link comes up and
         * the SDK discovers the services and reads the device information.
         */
        void acceptConnection() throws InterruptedException {
            // Polls up to 500 times, about 5 seconds, idling the main looper so the scan result
            // and the connect it triggers can run.
            for (int i = 0; i < 500 && shadowOf(device).getBluetoothGatts().isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // The first GATT the SDK opened for this device.
            gatt = shadowOf(device).getBluetoothGatts().get(0);
            BluetoothGattService service = new BluetoothGattService(THERMOMETER, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            // The characteristic indicates, and it carries a 0x2902 descriptor that the SDK can
            // write to switch indications on.
            measurement = new BluetoothGattCharacteristic(MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
            measurement.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(measurement);
            // Standard Device Information service 0x180A with the Manufacturer Name (0x2A29) and
            // Model Number (0x2A24) strings, both valued TS28B.
            BluetoothGattService info = new BluetoothGattService(
                    UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (String id : new String[] {"2a29", "2a24"}) {
                BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                        UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb"),
                        BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
                characteristic.setValue("TS28B");
                info.addCharacteristic(characteristic);
            }
            // Registers both services for the SDK's service discovery and lets the shadow accept
            // indications being enabled on measurement.
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).addDiscoverableService(info);
            shadowOf(gatt).allowCharacteristicNotification(measurement);
            // newState 2 is BluetoothProfile.STATE_CONNECTED, reported through the SDK's own GATT
            // callback; idling then runs the work it posts.
            shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, 2);
            shadowOf(Looper.getMainLooper()).idle();
        }

        /** Indicates one measurement: Celsius, IEEE-11073 FLOAT 366 x 10^-1. */
        void measure() {
            // Byte 0 holds the flags, 0 for Celsius; the FLOAT follows low byte first: mantissa
            // 0x00016E (366) and exponent byte 0xFF (-1), giving 36.6, the value the run asserts.
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement,
                    new byte[] {0x00, 0x6E, 0x01, 0x00, (byte) 0xFF});
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
