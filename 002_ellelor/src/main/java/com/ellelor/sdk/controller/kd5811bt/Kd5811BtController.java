/*
 * Adapts one BLE device model to the SDK's controller contract as a single shared instance. init
 * registers a scan filter, initUUID points a connected BleDevice at its GATT service and
 * characteristics, and identify creates a Kd5811BtCommand for that MAC. The request methods look
 * up that command by MAC and forward to it. Replies come back through one shared CommandCallback,
 * which routes them by MAC to whatever DeviceCallback was registered with addDeviceCallback.
 */
package com.ellelor.sdk.controller.kd5811bt;

import com.ellelor.sdk.ble.BleDevice;
import com.ellelor.sdk.ble.BleManager;
import com.ellelor.sdk.ble.BleScanner;
import com.ellelor.sdk.command.CommandCallback;
import com.ellelor.sdk.command.kd5811bt.Kd5811BtCommand;
import com.ellelor.sdk.constants.MemoryDataGroupNumber;
import com.ellelor.sdk.controller.BleBaseController;
import com.ellelor.sdk.controller.CommonController;
import com.ellelor.sdk.controller.DeviceCallback;

import java.util.HashMap;
import java.util.Map;

public class Kd5811BtController extends BleBaseController implements CommonController {

    public static final String DeviceType = "KD-5811BT";
    /**
     * ServiceUUID is only used to filter scan results, while the GATT link is set up on
     * IhealthServiceUUID, so the two arrays are not interchangeable.
     */
    public static final String[] ServiceUUID = new String[]{"00001810-0000-1000-8000-00805f9b34fb"};
    public static final String[] IhealthServiceUUID = new String[]{"636f6d2e-6a69-7561-6e2e-534947425000"};

    public static final String WriteUUID = "7265632e-6a69-7561-6e2e-534947425000";
    public static final String ReceiveUUID = "7365642e-6a69-7561-6e2e-534947425000";

    /**
     * Holds one command object per MAC, filled by identify and cleared by removeDevice; every
     * request method does nothing for a MAC absent here.
     */
    private Map<String, Kd5811BtCommand> commandMap = new HashMap<>();

    private Map<String, DeviceCallback> callbackMap = new HashMap<>();

    public static Kd5811BtController getInstance(){
        return InstanceHolder.instance;
    }

    /**
     * All command instances share this lambda, and a reply for a MAC with no registered
     * DeviceCallback is silently dropped.
     */
    private final CommandCallback commandCallback = (mac, rspName, message) -> {
        DeviceCallback callback = callbackMap.get(mac);
        if (callback != null) {
            callback.onReceive(mac, rspName, message);
        }
    };

    @Override
    public void init() {
        BleScanner.getInstance().addDeviceFilter(DeviceType, DeviceType, ServiceUUID);
    }

    @Override
    public void initUUID(BleDevice bleDevice) {
        // Takes element 0 of IhealthServiceUUID, not the scan-filter ServiceUUID, together with
        // the write and receive characteristic UUIDs.
        bleDevice.initUUID(IhealthServiceUUID[0], WriteUUID, ReceiveUUID);
    }

    @Override
    public void identify(String mac, BleDevice bleDevice) {
        Kd5811BtCommand command = new Kd5811BtCommand(commandCallback);
        command.identify(bleDevice);
        // The command is stored before bleDevice.onConnected() runs, so request methods called
        // from that point on find it; identifying the same MAC again replaces the earlier command.
        commandMap.put(mac, command);
        bleDevice.onConnected();
    }

    @Override
    public void disconnect(String mac) {
        // Leaves commandMap and callbackMap untouched; removeDevice is what drops a MAC's state.
        super.disconnect(mac);
    }

    /**
     * Clears both maps and the BleManager entry, after which requests for this MAC are ignored
     * until identify runs again.
     */
    public void removeDevice(String mac) {
        commandMap.remove(mac);
        callbackMap.remove(mac);
        BleManager.getInstance().removeBleDevice(mac);
    }

    public void addDeviceCallback(String mac, DeviceCallback callback) {
        callbackMap.put(mac, callback);
    }

    public void getFunctionInfo(String mac) {
        // Returns with no error when the MAC was never identified; otherwise the answer arrives
        // later through the MAC's DeviceCallback.
        Kd5811BtCommand command = commandMap.get(mac);
        if (command == null) {return;}

        command.getFunctionInfo();
    }

    public void setTime(String mac, boolean is24hour) {
        Kd5811BtCommand command = commandMap.get(mac);
        if (command == null) {return;}

        command.setTime(is24hour);
    }

    public void getMemoryCountWithUserID(String mac, MemoryDataGroupNumber number) {
        Kd5811BtCommand command = commandMap.get(mac);
        if (command == null) {return;}

        // Forwards the group's getValue() result instead of the enum itself.
        command.getMemoryCountWithUserID(number.getValue());
    }

    public void getMemoryDataWithUserID(String mac, MemoryDataGroupNumber number) {
        Kd5811BtCommand command = commandMap.get(mac);
        if (command == null) {return;}

        command.getMemoryDataWithUserID(number.getValue());
    }

    public void deleteMemoryData(String mac, MemoryDataGroupNumber userID) {
        Kd5811BtCommand command = commandMap.get(mac);
        if (command == null) {return;}

        command.deleteMemoryData(userID.getValue());
    }

    /**
     * Holder idiom: the singleton is built on the first getInstance call, and JVM class
     * initialisation guarantees it is created once.
     */
    private static abstract class InstanceHolder {
        private static final Kd5811BtController instance = new Kd5811BtController();
    }
}
