/*
 * Drives BP-300CL blood pressure devices over BLE through one shared controller instance, in the
 * same way as the other device controllers. init registers the scan filter, initUUID sets the
 * characteristics, and identify creates a Bp300ClCommand for each MAC. Each request, such as
 * battery, IDPS or memory reads, is forwarded to that cached command, or does nothing for an
 * unknown MAC. Memory requests pass a MemoryDataGroupNumberBp300Cv group as its int value, and
 * replies are routed back by MAC to the listener from addDeviceCallback.
 */
package com.ellelor.sdk.controller.bp300cl;

import com.ellelor.sdk.ble.BleDevice;
import com.ellelor.sdk.ble.BleManager;
import com.ellelor.sdk.ble.BleScanner;
import com.ellelor.sdk.command.CommandCallback;
import com.ellelor.sdk.command.bp300cl.Bp300ClCommand;
import com.ellelor.sdk.constants.MemoryDataGroupNumberBp300Cv;
import com.ellelor.sdk.controller.BleBaseController;
import com.ellelor.sdk.controller.CommonController;
import com.ellelor.sdk.controller.DeviceCallback;

import java.util.HashMap;
import java.util.Map;

public class Bp300ClController extends BleBaseController implements CommonController{

    public static final String DeviceType = "BP-300CL";
    public static final String[] ServiceUUID = new String[]{"636f6d2e-6a69-7561-6e2e-425041563331"};
    public static final String WriteUUID = "7265632e-6a69-7561-6e2e-425041563331";
    public static final String ReceiveUUID = "7365642e-6a69-7561-6e2e-425041563331";

    /**
     * Commands created by identify, keyed by MAC; identify for a MAC that is already present
     * overwrites the entry.
     */
    private Map<String, Bp300ClCommand> cacheBp300ClCommand = new HashMap<>();

    /**
     * Reply listeners keyed by MAC, read by mCommandCallback.
     */
    private Map<String, DeviceCallback> cacheDeviceCallback = new HashMap<>();
    
    /**
     * Lazily built singleton; the holder class is initialised once, on the first call.
     */
    public static Bp300ClController getInstance(){
        return DeviceControllerHolder.manager;
    }

    private static class DeviceControllerHolder{
        private static final Bp300ClController manager = new Bp300ClController();
    }

    @Override
    public void init() {
        // Registers this device type with the scanner, using the type as both of its first two
        // arguments.
        BleScanner.getInstance().addDeviceFilter(DeviceType, DeviceType, ServiceUUID);
    }

    @Override
    public void initUUID(BleDevice bleDevice) {
        bleDevice.initUUID(ServiceUUID[0],WriteUUID, ReceiveUUID);
    }

    @Override
    public void identify(String mac, BleDevice bleDevice) {
        // The shared mCommandCallback is handed to every command, so one lookup serves all
        // devices.
        Bp300ClCommand cBp300ClCommand = new Bp300ClCommand(mCommandCallback);
        cBp300ClCommand.identify(bleDevice);
        cacheBp300ClCommand.put(mac,cBp300ClCommand);
    }


    @Override
    public void disconnect(String mac) {
        super.disconnect(mac);
    }

    /**
     * Removes the command and the listener before asking BleManager to drop the device, so later
     * calls for this MAC do nothing.
     */
    public void removeDevice(String mac) {
        cacheBp300ClCommand.remove(mac);
        cacheDeviceCallback.remove(mac);
        BleManager.getInstance().removeBleDevice(mac);
    }

    public void addDeviceCallback(String mac,DeviceCallback cr) {
        cacheDeviceCallback.put(mac,cr);
    }

    public void getFunctionInfo(String mac) {
        Bp300ClCommand bp300ClCommand = cacheBp300ClCommand.get(mac);
        if (bp300ClCommand != null) {
            bp300ClCommand.getFunctionInfo();
        }
    }

    public void getBattery(String mac) {
        Bp300ClCommand bp300ClCommand = cacheBp300ClCommand.get(mac);
        if (bp300ClCommand != null) {
            bp300ClCommand.getBattery();
        }
    }

    public void getIdps(String mac) {
        Bp300ClCommand bp300ClCommand = cacheBp300ClCommand.get(mac);
        if (bp300ClCommand != null) {
            bp300ClCommand.getIdps();
        }
    }

    /**
     * The group is converted with getValue only after the command is found, so a null group throws
     * only for a known MAC.
     */
    public void getMemoryCountWithUserID(String mac, MemoryDataGroupNumberBp300Cv data) {
        Bp300ClCommand bp300ClCommand = cacheBp300ClCommand.get(mac);
        if (bp300ClCommand != null) {
            bp300ClCommand.getMemoryCountWithUserID(data.getValue());
        }
    }

    public void getMemoryData(String mac, MemoryDataGroupNumberBp300Cv data) {
        Bp300ClCommand bp300ClCommand = cacheBp300ClCommand.get(mac);
        if (bp300ClCommand != null) {
            bp300ClCommand.getMemoryData(data.getValue());
        }
    }

    public void getLatestMemoryData(String mac) {
        Bp300ClCommand bp300ClCommand = cacheBp300ClCommand.get(mac);
        if (bp300ClCommand != null) {
            bp300ClCommand.getLatestMemoryData();
        }
    }

    /**
     * Takes a group in the same way as getMemoryData and getMemoryCountWithUserID.
     */
    public void finishGetMemoryData(String mac, MemoryDataGroupNumberBp300Cv data) {
        Bp300ClCommand bp300ClCommand = cacheBp300ClCommand.get(mac);
        if (bp300ClCommand != null) {
            bp300ClCommand.finishGetMemoryData(data.getValue());
        }
    }


    /**
     * Delivers each reply to the listener registered for deviceMac; without one, the reply is
     * silently dropped.
     */
    private final CommandCallback mCommandCallback = (deviceMac, messageId, message) -> {
        DeviceCallback deviceCallback = cacheDeviceCallback.get(deviceMac);
        if (deviceCallback != null) {
            deviceCallback.onReceive(deviceMac,messageId,message);
        }
    };

}
