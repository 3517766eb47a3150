/*
 * Routes app requests for KD-5811BT devices to a per-device Kd5811BtCommand, and routes each
 * command's results back to the DeviceCallback registered for the same MAC. init registers a scan
 * filter, initUUID picks the channels on a found device, and identify creates and caches the
 * command. The request methods only act after identify, since each looks up the cached command and
 * silently returns when there is none. Both maps are keyed by the MAC string, and removeDevice
 * clears them together.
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
     * Advertised service used only to match devices while scanning; communication goes through
     * IhealthServiceUUID instead, see initUUID.
     */
    public static final String[] ServiceUUID = new String[]{"00001810-0000-1000-8000-00805f9b34fb"};
    public static final String[] IhealthServiceUUID = new String[]{"636f6d2e-6a69-7561-6e2e-534947425000"};
    public static final String WriteUUID = "7265632e-6a69-7561-6e2e-534947425000";
    public static final String ReceiveUUID = "7365642e-6a69-7561-6e2e-534947425000";

    /**
     * Holds one command object per MAC; a second identify for the same MAC replaces the earlier
     * entry.
     */
    private Map<String, Kd5811BtCommand> cacheKd5811BtCommand = new HashMap<>();
    private Map<String, DeviceCallback> cacheDeviceCallback = new HashMap<>();

    /**
     * Holder idiom: the JVM creates the single instance when DeviceControllerHolder is first
     * loaded, which happens on the first call here.
     */
    public static Kd5811BtController getInstance() {
        return DeviceControllerHolder.manager;
    }

    private static class DeviceControllerHolder {
        private static final Kd5811BtController manager = new Kd5811BtController();
    }

    @Override
    public void init() {
        BleScanner.getInstance().addDeviceFilter(DeviceType, DeviceType, ServiceUUID);
    }

    @Override
    public void initUUID(BleDevice bleDevice) {
        // Only the first entry of IhealthServiceUUID is used, paired with the write and receive
        // characteristics.
        bleDevice.initUUID(IhealthServiceUUID[0], WriteUUID, ReceiveUUID);
    }

    @Override
    public void identify(String deviceMac, BleDevice bleDevice) {
        Kd5811BtCommand kd5811BtCommand = new Kd5811BtCommand(mCommandCallback);
        kd5811BtCommand.identify(bleDevice);
        cacheKd5811BtCommand.put(deviceMac, kd5811BtCommand);
        bleDevice.onConnected();
    }

    @Override
    public void disconnect(String deviceMac) {
        super.disconnect(deviceMac);
    }

    public void removeDevice(String deviceMac) {
        cacheKd5811BtCommand.remove(deviceMac);
        cacheDeviceCallback.remove(deviceMac);
        BleManager.getInstance().removeBleDevice(deviceMac);
    }

    public void addDeviceCallback(String deviceMac, DeviceCallback deviceCallback) {
        cacheDeviceCallback.put(deviceMac, deviceCallback);
    }

    public void getFunctionInfo(String deviceMac) {
        Kd5811BtCommand command = cacheKd5811BtCommand.get(deviceMac);
        if (command != null) {
            command.getFunctionInfo();
        }
    }

    public void setTime(String deviceMac, boolean is24) {
        Kd5811BtCommand command = cacheKd5811BtCommand.get(deviceMac);
        if (command != null) {
            command.setTime(is24);
        }
    }

    /**
     * The MAC lookup comes first, so when no command is cached the group argument is never read.
     */
    public void getMemoryCountWithUserID(String deviceMac, MemoryDataGroupNumber memoryDataGroupNumber) {
        Kd5811BtCommand command = cacheKd5811BtCommand.get(deviceMac);
        if (command != null) {
            command.getMemoryCountWithUserID(memoryDataGroupNumber.getValue());
        }
    }

    public void getMemoryDataWithUserID(String deviceMac, MemoryDataGroupNumber memoryDataGroupNumber) {
        Kd5811BtCommand command = cacheKd5811BtCommand.get(deviceMac);
        if (command != null) {
            command.getMemoryDataWithUserID(memoryDataGroupNumber.getValue());
        }
    }

    public void deleteMemoryData(String deviceMac, MemoryDataGroupNumber memoryDataGroupNumber) {
        Kd5811BtCommand command = cacheKd5811BtCommand.get(deviceMac);
        if (command != null) {
            command.deleteMemoryData(memoryDataGroupNumber.getValue());
        }
    }

    /**
     * Shared by every command this controller creates. A result is dropped when no callback was
     * added for its MAC, for example one arriving before addDeviceCallback.
     */
    private final CommandCallback mCommandCallback = (deviceMac, callbackId, result) -> {
        DeviceCallback deviceCallback = cacheDeviceCallback.get(deviceMac);
        if (deviceCallback != null) {
            deviceCallback.onReceive(deviceMac, callbackId, result);
        }
    };
}
