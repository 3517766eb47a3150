/*
 * Adapts a second BLE device model to the SDK controller contract as a single shared instance.
 * init registers a scan filter, initUUID configures the GATT service and characteristics, and
 * identify creates a Kn550LtCommand keyed by MAC. Each request method forwards to that command.
 * Replies return through one shared CommandCallback that dispatches by MAC to the DeviceCallback
 * set with addDeviceCallback.
 */
package com.ellelor.sdk.controller.kn550lt;

import com.ellelor.sdk.ble.BleDevice;
import com.ellelor.sdk.ble.BleManager;
import com.ellelor.sdk.ble.BleScanner;
import com.ellelor.sdk.command.CommandCallback;
import com.ellelor.sdk.command.kn550lt.Kn550LtCommand;
import com.ellelor.sdk.controller.BleBaseController;
import com.ellelor.sdk.controller.CommonController;
import com.ellelor.sdk.controller.DeviceCallback;

import java.util.HashMap;
import java.util.Map;

public class Kn550LtController extends BleBaseController implements CommonController {

    public static final String DeviceType = "KN-550LT";
    /**
     * This one service UUID is used both for scan filtering and for the GATT link.
     */
    public static final String[] ServiceUUID = new String[]{"636f6d2e-6a69-7561-6e2e-425041563430"};

    public static final String WriteUUID = "7265632e-6a69-7561-6e2e-425041563430";
    public static final String ReceiveUUID = "7365642e-6a69-7561-6e2e-425041563430";

    /**
     * One command per MAC, added by identify and removed by removeDevice; requests for a MAC
     * missing here are ignored.
     */
    private Map<String, Kn550LtCommand> commandMap = new HashMap<>();

    private Map<String, DeviceCallback> callbackMap = new HashMap<>();

    public static Kn550LtController getInstance(){
        return Kn550LtController.InstanceHolder.instance;
    }

    /**
     * Shared by all commands; replies for a MAC without a registered DeviceCallback are dropped.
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
        bleDevice.initUUID(ServiceUUID[0], WriteUUID, ReceiveUUID);
    }

    @Override
    public void identify(String mac, BleDevice bleDevice) {
        // Unlike the other controller's identify, this one does not call bleDevice.onConnected();
        // it only creates, identifies and stores the command, replacing any earlier command for
        // the MAC.
        Kn550LtCommand command = new Kn550LtCommand(commandCallback);
        command.identify(bleDevice);
        commandMap.put(mac, command);
    }

    @Override
    public void disconnect(String mac) {
        // Only delegates, so the MAC's command and callback survive until removeDevice is called.
        super.disconnect(mac);
    }

    /**
     * Drops all per-MAC state here and in BleManager.
     */
    public void removeDevice(String mac) {
        commandMap.remove(mac);
        callbackMap.remove(mac);
        BleManager.getInstance().removeBleDevice(mac);
    }

    public void addDeviceCallback(String mac, DeviceCallback callback) {
        callbackMap.put(mac, callback);
    }

    public void getIdps(String mac) {
        // No-op for an unidentified MAC; any response is delivered asynchronously through the
        // registered DeviceCallback, not returned.
        Kn550LtCommand command = commandMap.get(mac);
        if (command == null) {return;}

        command.getIdps();
    }

    public void getBattery(String mac) {
        Kn550LtCommand command = commandMap.get(mac);
        if (command == null) {return;}

        command.getBattery();
    }

    public void getFunctionInfo(String mac) {
        Kn550LtCommand command = commandMap.get(mac);
        if (command == null) {return;}

        command.getFunctionInfo();
    }

    public void getMemoryCount(String mac) {
        Kn550LtCommand command = commandMap.get(mac);
        if (command == null) {return;}

        command.getMemoryCount();
    }

    public void getMemoryData(String mac) {
        Kn550LtCommand command = commandMap.get(mac);
        if (command == null) {return;}

        // Takes no user or group argument, unlike the memory calls of the other controller.
        command.getMemoryData();
    }

    public void deleteMemoryData(String mac) {
        Kn550LtCommand command = commandMap.get(mac);
        if (command == null) {return;}

        command.deleteMemoryData();
    }

    public void getTime(String mac) {
        Kn550LtCommand command = commandMap.get(mac);
        if (command == null) {return;}

        command.getTime();
    }

    private static abstract class InstanceHolder {
        private static final Kn550LtController instance = new Kn550LtController();
    }
}
