/*
 * Drives one BLE device type: init registers a scan filter, initUUID wires the service, write and
 * receive characteristics onto each device, and identify creates a per-MAC command object. Query
 * and setting methods look that command up by MAC address and do nothing, or return an empty
 * string, when identify has not run for it. Replies from every command go through the shared
 * commandCallback, which forwards them to whatever listener the caller registered for that MAC
 * with addDeviceCallback.
 */
package com.ellelor.sdk.controller.smartCockpit;

import com.ellelor.communication.control.SmartCockpitProfile;
import com.ellelor.sdk.ble.BleDevice;
import com.ellelor.sdk.ble.BleManager;
import com.ellelor.sdk.ble.BleScanner;
import com.ellelor.sdk.command.CommandCallback;
import com.ellelor.sdk.command.smartCockpit.SmartCockpitCommand;
import com.ellelor.sdk.controller.BleBaseController;
import com.ellelor.sdk.controller.CommonController;
import com.ellelor.sdk.controller.DeviceCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * SmartCockpitController are for SmartCockpit only
 */
public class SmartCockpitController extends BleBaseController implements CommonController {

    public static final String DeviceType = "SmartCockpit";

    /**
     * Kept as an array because addDeviceFilter takes the whole set, while initUUID uses only its
     * first element.
     */
    public static final String[] ServiceUUID = new String[] {"636f6d2e-6a69-7561-6e2e-534356313000"};
    public static final String WriteUUID = "7265632e-6a69-7561-6e2e-534356313000";
    public static final String ReceiveUUID = "7365642e-6a69-7561-6e2e-534356313000";

    /**
     * Entries are added only by identify and removed only by removeDevice; every query and setting
     * method depends on an entry here.
     */
    private Map<String, SmartCockpitCommand> commandMap = new HashMap<>();
    /**
     * Independent of commandMap, so a listener may be added before or after identify; replies for
     * a MAC with no listener are dropped.
     */
    private Map<String, DeviceCallback> callbackMap = new HashMap<>();

    public static SmartCockpitController getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Holder idiom: the single instance is created when getInstance first touches this class.
     */
    private static class SingletonHolder {
        private static final SmartCockpitController instance = new SmartCockpitController();
    }

    @Override
    public void init() {
        BleScanner.getInstance().addDeviceFilter(DeviceType, "SC", ServiceUUID);
    }

    @Override
    public void initUUID(BleDevice bleDevice) {
        bleDevice.initUUID(ServiceUUID[0], WriteUUID, ReceiveUUID);
    }

    @Override
    public void identify(String mac, BleDevice device) {
        // put replaces any earlier command for the same MAC, and every command reports through the
        // same commandCallback.
        SmartCockpitCommand command = new SmartCockpitCommand(commandCallback);
        command.identify(device);
        commandMap.put(mac, command);
    }

    @Override
    public void disconnect(String mac) {
        // Leaves both maps untouched, so version getters still answer after a disconnect until
        // removeDevice runs.
        super.disconnect(mac);
    }

    public void removeDevice(String mac) {
        commandMap.remove(mac);
        callbackMap.remove(mac);
        BleManager.getInstance().removeBleDevice(mac);
    }

    public void addDeviceCallback(String mac, DeviceCallback callback) {
        callbackMap.put(mac, callback);
    }

    public String getHardwareVersion(String mac) {
        SmartCockpitCommand command = commandMap.get(mac);
        if (command != null) {
            return command.hardwareVersion;
        } else {
            // Empty string marks an unidentified MAC rather than null.
            return "";
        }
    }

    public String getSdkVersion(String mac) {
        SmartCockpitCommand command = commandMap.get(mac);
        if (command != null) {
            return command.sdkVersion;
        } else {
            return "";
        }
    }

    public String getFirmwareVersion(String mac) {
        SmartCockpitCommand command = commandMap.get(mac);
        if (command != null) {
            return command.firmwareVersion;
        } else {
            return "";
        }
    }

    /**
     * Silently ignored for a MAC that has no command yet.
     */
    public void setMeasureMode(String mac, SmartCockpitProfile.MEASURE_MODE para) {
        SmartCockpitCommand command = commandMap.get(mac);
        if (command != null) {
            command.setMeasureMode(para);
        }
    }

    public void getMeasureMode(String mac) {
        SmartCockpitCommand command = commandMap.get(mac);
        if (command != null) {
            command.getMeasureMode();
        }
    }

    public void getDeviceStatus(String mac) {
        SmartCockpitCommand command = commandMap.get(mac);
        if (command != null) {
            command.getDeviceStatus();
        }
    }

    public void getDeviceBattery(String mac) {
        SmartCockpitCommand command = commandMap.get(mac);
        if (command != null) {
            command.getDeviceBattery();
        }
    }

    /**
     * callbackMap is read when each reply arrives, not when the command is built, so a listener
     * added after identify still receives replies.
     */
    private final CommandCallback commandCallback = (mac, action, para) -> {

        DeviceCallback callback = callbackMap.get(mac);
        if (callback != null) {
            callback.onReceive(mac, action, para);
        }
    };
}
