/*
 * Takes a band from scan to bind and time setting through the manager singleton on Robolectric's
 * Bluetooth shadows. Callback events are turned into strings in a shared list. Each step fires a
 * shadow callback, drains the main looper so posted work runs, and then looks up the newest
 * matching event. The steps depend on each other: the scan makes the band known, the connection is
 * reported before the control is fetched, and bind precedes the time commands.
 */
package com.ellelor.communication.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Looper;

import com.ellelor.communication.control.Am5Control;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The AM5 band through the band SDK's stand-in over Robolectric's Bluetooth LE: found by a scan,
 * connected (as the manager hands over after a passed licence check), bound and its time set.
 */
@RunWith(RobolectricTestRunner.class)
public class Am5JobTest {

    /**
     * The MAC as the manager reports it, upper-case hex without colons, for the device at
     * C1:D2:E3:F4:05:06.
     */
    private static final String MAC = "C1D2E3F40506";
    /**
     * A copy-on-write list, so callbacks from other threads can add while the test iterates it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * Searches from the newest event backwards, so a repeated action yields its latest message. It
     * returns the text after the prefix, or fails and lists every event when none matches.
     */
    private String last(String prefix) {
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).startsWith(prefix)) {
                return events.get(i).substring(prefix.length());
            }
        }
        throw new AssertionError(prefix + " not in " + events);
    }

    @Test
    public void bindAndSetTime() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getInstance returns a shared manager, so the callback is unregistered at the end to keep
        // it out of other tests.
        iHealthDevicesManager manager = iHealthDevicesManager.getInstance();
        manager.init(context);
        int callbackId = manager.registerClientCallback(new iHealthDevicesCallback() {
            @Override
            public void onScanDevice(String mac, String type, int rssi, java.util.Map<String, Object> data) {
                events.add("scan " + mac + " " + type);
            }

            @Override
            public void onScanFinish() {
                events.add("scan finish");
            }

            @Override
            public void onDeviceConnectionStateChange(String mac, String type, int status, int errorID) {
                events.add("state " + status);
            }

            @Override
            public void onDeviceNotify(String mac, String type, String action, String message) {
                events.add(action + " " + message);
            }
        });
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        // The adapter is switched on and the device is given its name before the scan, so the scan
        // result carries that name. The test expects that name to be reported as type AM5.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice band = adapter.getRemoteDevice("C1:D2:E3:F4:05:06");
        shadowOf(band).setName("ID130S");

        manager.startDiscovery(DeviceTypeEnum.DAM5.flag);
        // Every scan callback the manager registered gets one result at RSSI -60 with no scan
        // record.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(band, null, -60, 0));
        }
        // The looper is drained so any work posted to it has run before the events are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.toString(), events.contains("scan " + MAC + " AM5"));
        manager.stopDiscovery();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.toString(), events.contains("scan finish"));

        // The connect call opens a GATT that the shadow records. The test takes it and reports new
        // state 2, connected, with GATT_SUCCESS.
        assertTrue(AM5Manager.getInstance().connectDevice(MAC));
        BluetoothGatt gatt = shadowOf(band).getBluetoothGatts().get(0);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // The manager reports that connection as status 1.
        assertEquals("1", last("state "));

        Am5Control control = manager.getAm5Control(MAC);
        control.bindDevice();
        shadowOf(Looper.getMainLooper()).idle();
        // Bind reports status 3 in its JSON, and isBind then holds true.
        assertEquals(3, new JSONObject(last("action_user_bind ")).getInt("status"));
        assertTrue(control.isBind());

        control.setTime(2024, 5, 17, 9, 30, 0, 5);
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject time = new JSONObject(last("action_set_time "));
        assertTrue(time.getBoolean("result"));
        assertEquals("TIME", time.getString("action"));

        // A week day outside 1..7 is refused under the action the command queue ends on.
        control.setTime(2024, 5, 17, 9, 30, 0, 8);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(101, new JSONObject(last("action_error ")).getInt("error"));
        manager.unRegisterClientCallback(callbackId);
    }
}
