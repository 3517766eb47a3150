package com.ellelor.communication.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import com.ellelor.communication.commandcache.CommandCacheControl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The manager's routing rules: the licence gate of connectDevice, the BLE callback's state mapping
 * and type-mask filter, and the order of a result's delivery.
 */
@RunWith(RobolectricTestRunner.class)
public class iHealthDevicesManagerTest {

    private static final String MAC = "A4C138000010";
    private final iHealthDevicesManager manager = iHealthDevicesManager.getInstance();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private BluetoothDevice device;
    private int callbackId;

    @Before
    public void setUp() {
        manager.init(RuntimeEnvironment.getApplication());
        callbackId = manager.registerClientCallback(new iHealthDevicesCallback() {
            @Override
            public void onScanDevice(String mac, String deviceType, int rssi) {
                events.add("scan " + mac + " " + deviceType);
            }

            @Override
            public void onDeviceConnectionStateChange(String mac, String deviceType, int status, int errorID) {
                events.add("state " + mac + " " + status);
            }

            @Override
            public void onSDKStatus(int statusId, String statusMessage) {
                events.add("sdk " + statusId);
            }

            @Override
            public void onDeviceNotify(String mac, String deviceType, String action, String message) {
                events.add("notify " + action);
            }
        });
        device = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class)
                .getAdapter().getRemoteDevice("A4:C1:38:00:00:10");
    }

    @After
    public void tearDown() {
        manager.unRegisterClientCallback(callbackId);
        manager.supportMask = 0;
        manager.macTypes.remove(MAC);
        manager.commandCacheControlMap.remove(MAC);
    }

    @Test
    public void licenceGatedTypeIsRefusedWithoutLicence() {
        assertFalse(manager.connectDevice("user", MAC, "BP5S"));

        assertEquals(Arrays.asList("sdk 505"), events);
        assertTrue(shadowOf(device).getBluetoothGatts().isEmpty());
        assertEquals(null, manager.getIdps(MAC));
    }

    @Test
    public void btleCallbackFiltersScansByMaskAndMapsLinkStates() {
        iHealthDevicesManager$8 callback = new iHealthDevicesManager$8(manager);
        Map<String, Object> data = new HashMap<>();
        manager.supportMask = 0x800; // CBP only
        callback.onScanResult(device, -60, " 00001808-0000-1000-8000-00805f9b34fb", data);
        callback.onScanResult(device, -60, " 00001810-0000-1000-8000-00805f9b34fb", data);

        manager.macTypes.put(MAC, "CBP");
        callback.onConnectionStateChange(device, 0, 4);
        callback.onConnectionStateChange(device, 0, 0);
        manager.disconnectDevice(MAC, "CBP");
        callback.onConnectionStateChange(device, 8, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("scan " + MAC + " CBP", "state " + MAC + " 4", "state " + MAC + " 3",
                "state " + MAC + " 2"), events);
    }

    @Test
    public void resultEndsTheQueuedCommandBeforeTheHostHearsIt() {
        CommandCacheControl queue = new CommandCacheControl(MAC, "TS28B", null);
        manager.commandCacheControlMap.put(MAC, queue);
        queue.commandExecuteInsSet(Arrays.asList("action_battery"), -1, () -> events.add("send battery"));
        queue.commandExecuteInsSet(Arrays.asList("action_measure"), -1, () -> events.add("send measure"));

        manager.getInsCallback().onNotify(MAC, "TS28B", "action_battery", "{\"battery\":80}");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("send battery", "send measure", "notify action_battery"), events);
    }
}
