/*
 * Routes app requests for KN-550LT devices to a per-device Kn550LtCommand, and routes command
 * results back to the DeviceCallback registered for the same MAC. init adds a scan filter,
 * initUUID sets up the channels, and identify creates and caches the command under the MAC. Every
 * request method depends on that cached command and does nothing without it. removeDevice clears
 * the command and callback maps and then the BleManager entry, while disconnect leaves the caches
 * as they are.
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
     * The same UUID array serves the scan filter in init and the channel setup in initUUID, which
     * uses its first entry.
     */
    public static final String[] ServiceUUID = new String[]{"636f6d2e-6a69-7561-6e2e-425041563430"};
    public static final String WriteUUID = "7265632e-6a69-7561-6e2e-425041563430";
    public static final String ReceiveUUID = "7365642e-6a69-7561-6e2e-425041563430";

    /**
     * Holds one command per MAC; a repeated identify replaces the previous one.
     */
    private Map<String, Kn550LtCommand> cacheKn550ltCommand = new HashMap<>();
    private Map<String, DeviceCallback> cacheDeviceCallback = new HashMap<>();

    public static Kn550LtController getInstance() {
        return DeviceControllerHolder.manager;
    }

    private static class DeviceControllerHolder {
        private static final Kn550LtController manager = new Kn550LtController();
    }

    @Override
    public void init() {
        BleScanner.getInstance().addDeviceFilter(DeviceType, DeviceType, ServiceUUID);
    }

    @Override
    public void initUUID(BleDevice bleDevice) {
        bleDevice.initUUID(ServiceUUID[0], WriteUUID, ReceiveUUID);
    }

    @Override
    public void identify(String deviceMac, BleDevice bleDevice) {
        Kn550LtCommand kn550LtCommand = new Kn550LtCommand(mCommandCallback);
        kn550LtCommand.identify(bleDevice);
        cacheKn550ltCommand.put(deviceMac, kn550LtCommand);
    }

    @Override
    public void disconnect(String deviceMac) {
        super.disconnect(deviceMac);
    }

    /**
     * Drops the command and the callback for the MAC before asking BleManager to forget the
     * device; disconnect alone keeps both.
     */
    public void removeDevice(String deviceMac) {
        cacheKn550ltCommand.remove(deviceMac);
        cacheDeviceCallback.remove(deviceMac);
        BleManager.getInstance().removeBleDevice(deviceMac);
    }

    public void addDeviceCallback(String deviceMac, DeviceCallback deviceCallback) {
        cacheDeviceCallback.put(deviceMac, deviceCallback);
    }

    /**
     * Every request method follows this pattern: look up the MAC's command, and do nothing if
     * identify has not run or removeDevice has run since.
     */
    public void getIdps(String deviceMac) {
        Kn550LtCommand command = cacheKn550ltCommand.get(deviceMac);
        if (command != null) {
            command.getIdps();
        }
    }

    public void getBattery(String deviceMac) {
        Kn550LtCommand command = cacheKn550ltCommand.get(deviceMac);
        if (command != null) {
            command.getBattery();
        }
    }

    public void getFunctionInfo(String deviceMac) {
        Kn550LtCommand command = cacheKn550ltCommand.get(deviceMac);
        if (command != null) {
            command.getFunctionInfo();
        }
    }

    public void getMemoryCount(String deviceMac) {
        Kn550LtCommand command = cacheKn550ltCommand.get(deviceMac);
        if (command != null) {
            command.getMemoryCount();
        }
    }

    public void getMemoryData(String deviceMac) {
        Kn550LtCommand command = cacheKn550ltCommand.get(deviceMac);
        if (command != null) {
            command.getMemoryData();
        }
    }

    public void deleteMemoryData(String deviceMac) {
        Kn550LtCommand command = cacheKn550ltCommand.get(deviceMac);
        if (command != null) {
            command.deleteMemoryData();
        }
    }

    public void getTime(String deviceMac) {
        Kn550LtCommand command = cacheKn550ltCommand.get(deviceMac);
        if (command != null) {
            command.getTime();
        }
    }

    /**
     * Forwards command results to the DeviceCallback added for that MAC, and drops those that have
     * no callback registered.
     */
    private final CommandCallback mCommandCallback = (deviceMac, callbackId, result) -> {
        DeviceCallback deviceCallback = cacheDeviceCallback.get(deviceMac);
        if (deviceCallback != null) {
            deviceCallback.onReceive(deviceMac, callbackId, result);
        }
    };
}
