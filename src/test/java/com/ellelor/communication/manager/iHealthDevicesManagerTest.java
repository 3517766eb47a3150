/*
 * Exercises the shared iHealthDevicesManager through one registered host callback that records
 * each call as a short string in events, so each test can assert the exact order the host heard.
 * Because the instance is shared, setUp starts it and registers a fresh callback, and tearDown
 * unregisters it and clears the fields the tests write. The discovery test drives Robolectric's
 * Bluetooth shadows and polls the main looper. The other tests call ManagerBtleCallback, the ins
 * callback or CommandCacheControl directly.
 */
package com.ellelor.communication.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.control.Bg1Control;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The manager's routing rules: the licence gate of connectDevice and BG1's init, discovery's
 * type mask, the BLE callback's state mapping and type-mask filter, and the order of a result's
 * delivery.
 */
@RunWith(RobolectricTestRunner.class)
public class iHealthDevicesManagerTest {

    /**
     * The colon-less, upper-case form of the address used for device in setUp; the manager's maps
     * and the recorded events use this form.
     */
    private static final String MAC = "A4C138000010";
    /**
     * One shared instance, so anything a test leaves in it carries into the next test unless
     * tearDown clears it.
     */
    private final iHealthDevicesManager manager = iHealthDevicesManager.getInstance();
    /**
     * A thread-safe list, since the discovery test reads it in a polling loop while scan results
     * may still be appended.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private BluetoothDevice device;
    private int callbackId;

    @Before
    public void setUp() {
        manager.init(RuntimeEnvironment.getApplication());
        // The returned id is kept so tearDown can unregister exactly this callback.
        callbackId = manager.registerClientCallback(new iHealthDevicesCallback() {
            @Override
            public void onScanDevice(String mac, String deviceType, int rssi) {
                events.add("scan " + mac + " " + deviceType);
            }

            @Override
            public void onScanFinish() {
                events.add("scan finish");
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
        // The same device as MAC, taken from the adapter so that its shadow shows whether a GATT
        // was opened.
        device = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class)
                .getAdapter().getRemoteDevice("A4:C1:38:00:00:10");
    }

    @After
    public void tearDown() {
        manager.unRegisterClientCallback(callbackId);
        // Undoes the CBP-only mask the callback test sets and drops the entries tests put under
        // MAC, so later tests start without them.
        manager.supportMask = 0;
        manager.macTypes.remove(MAC);
        manager.commandCacheControlMap.remove(MAC);
    }

    @Test
    public void licenceGatedTypeIsRefusedWithoutLicence() {
        // BP5S is refused without a licence, so connectDevice returns false; BG1's init meets the
        // same gate.
        assertFalse(manager.connectDevice("user", MAC, "BP5S"));
        Bg1Control.getInstance().init();

        // One 505 status for each refusal, and nothing else reached the host.
        assertEquals(Arrays.asList("sdk 505", "sdk 505"), events);
        // No GATT was opened and no IDPS stored, so the refusal came before any link work.
        assertTrue(shadowOf(device).getBluetoothGatts().isEmpty());
        assertEquals(null, manager.getIdps(MAC));
    }

    /** A named device that advertises one 16-bit service (0x18xx) to the scans. */
    private BluetoothDevice advertise(BluetoothAdapter adapter, String address, String name, int service) {
        BluetoothDevice other = adapter.getRemoteDevice(address);
        shadowOf(other).setName(name);
        // One advertising structure: length 3, type 0x03 (complete list of 16-bit service UUIDs),
        // then the UUID low byte first, so service 0x10 becomes 0x1810.
        byte[] record = {3, 0x03, (byte) service, 0x18};
        // The shadow scanner hands this result to scans started afterwards, which is why it is
        // added before startDiscovery.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(other, ScanRecord.parseFromBytes(record), -50, 0));
        return other;
    }

    @Test
    public void discoveryReportsOnlyTheTypesOfItsMask() throws Exception {
        // Nothing to scan: the discovery ends at once.
        manager.startDiscovery(0);
        // Runs what is posted to the main looper before the events are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("scan finish"), events);

        // Sets up a host in which a BLE scan can run: scan, connect and fine-location permissions,
        // the BLE feature, an enabled GPS provider and an enabled adapter.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // A blood pressure monitor (CBP) advertises next to the TS28B the host asks for.
        advertise(adapter, "A4:C1:38:00:00:10", "BPM", 0x10);
        advertise(adapter, "A4:C1:38:00:00:11", "TS28B", 0x09);
        // Only TS28B is in the mask, so the BPM result must be dropped while the TS28B one is
        // reported.
        manager.startDiscovery(DeviceTypeEnum.DTS28B.flag);
        // Polls at most 500 times, about 5 seconds of sleeps, idling the main looper each round so
        // posted results reach the callback.
        for (int i = 0; i < 500 && !events.contains("scan A4C138000011 TS28B"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Stopped before asserting, so no further results arrive while events is checked; the
        // message argument prints events on failure.
        manager.stopDiscovery();
        assertTrue(events.toString(), events.contains("scan A4C138000011 TS28B"));
        // The BPM shares MAC's address and advertises the CBP service, and CBP is outside the
        // TS28B mask.
        assertFalse(events.toString(), events.contains("scan " + MAC + " CBP"));

        // The sdk scanner names a KD-723 on the same service as the KD-5811BT "".
        manager.startDiscovery(DeviceTypeEnum.DKD5811BT.flag);
        // Renamed after the scan starts; the result then goes straight into every legacy
        // LeScanCallback the adapter shadow holds, with service 0x1810.
        shadowOf(device).setName("KD-723");
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(device, -50, new byte[] {3, 0x03, 0x10, 0x18});
        }
        // Advances the main looper clock by 10 seconds, running whatever falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // contains compares whole strings, so this rules out only a report of MAC with an empty
        // device type; the earlier entries don't match it.
        assertFalse(events.toString(), events.contains("scan " + MAC + " "));
    }

    @Test
    public void btleCallbackFiltersScansByMaskAndMapsLinkStates() {
        // Drives the manager's BLE callback directly, with no scanner or GATT involved.
        ManagerBtleCallback callback = new ManagerBtleCallback(manager);
        Map<String, Object> data = new HashMap<>();
        manager.supportMask = 0x800; // CBP only
        // Service 0x1808 is outside the CBP-only mask, so this result is dropped, and the 0x1810
        // result below is reported as CBP; the single scan entry in the assertion shows this.
        callback.onScanResult(device, -60, " 00001808-0000-1000-8000-00805f9b34fb", data);
        callback.onScanResult(device, -60, " 00001810-0000-1000-8000-00805f9b34fb", data);

        // Gives MAC a known type before its link states arrive; tearDown removes it again.
        manager.macTypes.put(MAC, "CBP");
        // Per the assertion, newState 4 is reported as status 4 and newState 0 with status 0 as 3;
        // after disconnectDevice, newState 0 with status 8 is reported as 2.
        callback.onConnectionStateChange(device, 0, 4);
        callback.onConnectionStateChange(device, 0, 0);
        manager.disconnectDevice(MAC, "CBP");
        callback.onConnectionStateChange(device, 8, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // disconnectDevice adds no entry of its own, so the list holds one scan entry and three
        // states in call order.
        assertEquals(Arrays.asList("scan " + MAC + " CBP", "state " + MAC + " 4", "state " + MAC + " 3",
                "state " + MAC + " 2"), events);
    }

    @Test
    public void resultEndsTheQueuedCommandBeforeTheHostHearsIt() {
        // Put into the manager's map under MAC, where the notify below reaches it.
        CommandCacheControl queue = new CommandCacheControl(MAC, "TS28B", null);
        manager.commandCacheControlMap.put(MAC, queue);
        // Two commands queued under MAC; the closure of each records its send.
        queue.commandExecuteInsSet(Arrays.asList("action_battery"), -1, () -> events.add("send battery"));
        queue.commandExecuteInsSet(Arrays.asList("action_measure"), -1, () -> events.add("send measure"));

        // The battery result comes in through the manager's ins callback for MAC, and the host's
        // notify is checked only after the main looper idles.
        manager.getInsCallback().onNotify(MAC, "TS28B", "action_battery", "{\"battery\":80}");
        shadowOf(Looper.getMainLooper()).idle();

        // The host hears action_battery last, after the queued measure command has been sent.
        assertEquals(Arrays.asList("send battery", "send measure", "notify action_battery"), events);
    }
}
