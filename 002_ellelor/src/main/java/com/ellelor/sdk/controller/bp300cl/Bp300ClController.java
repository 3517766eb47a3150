/*
 * Manages BP-300CL devices with the same pattern as the other model controllers. init registers
 * the scanner filter, initUUID binds the service characteristics, and identify stores one
 * Bp300ClCommand per MAC address. Each request method forwards to that stored command, or does
 * nothing when none exists. The memory methods take a MemoryDataGroupNumberBp300Cv and pass its
 * getValue() to the command. Replies return through one shared CommandCallback, which routes them
 * by MAC to the listener registered with addDeviceCallback.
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

public class Bp300ClController extends BleBaseController implements CommonController {

    public static final String DeviceType = "BP-300CL";
    public static final String[] ServiceUUID = {"636f6d2e-6a69-7561-6e2e-425041563331"};
    public static final String WriteUUID = "7265632e-6a69-7561-6e2e-425041563331";
    public static final String ReceiveUUID = "7365642e-6a69-7561-6e2e-425041563331";

    /**
     * Maps a MAC address to the command created in identify; a repeated identify for the same MAC
     * replaces the earlier entry.
     */
    private Map commands = new HashMap();
    private Map callbacks = new HashMap();
    /**
     * One callback for all commands. It sends each reply to the listener stored for the reply's
     * MAC and discards the reply when there is none.
     */
    private final CommandCallback commandCallback = (deviceMac, funName, params) -> {
        DeviceCallback deviceCallback = (DeviceCallback) callbacks.get(deviceMac);
        if (deviceCallback != null) {
            deviceCallback.onReceive(deviceMac, funName, params);
        }
    };

    /**
     * The holder class is initialized on the first getInstance call, so the instance is built
     * lazily and only once.
     */
    private abstract static class InstanceHolder {
        private static final Bp300ClController instance = new Bp300ClController();
    }

    public static Bp300ClController getInstance() {
        return Bp300ClController.InstanceHolder.instance;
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
        Bp300ClCommand command = new Bp300ClCommand(commandCallback);
        // Identification happens before the command is stored, so no request method can use the
        // command earlier.
        command.identify(bleDevice);
        commands.put(deviceMac, command);
    }

    @Override
    public void disconnect(String deviceMac) {
        // Leaves the maps untouched, so requests for this MAC still reach the old command until
        // removeDevice runs.
        super.disconnect(deviceMac);
    }

    /**
     * Clears both maps and the manager entry; later calls for this MAC do nothing.
     */
    public void removeDevice(String deviceMac) {
        commands.remove(deviceMac);
        callbacks.remove(deviceMac);
        BleManager.getInstance().removeBleDevice(deviceMac);
    }

    public void addDeviceCallback(String deviceMac, DeviceCallback deviceCallback) {
        callbacks.put(deviceMac, deviceCallback);
    }

    /**
     * 获取功能信息
     * @param deviceMac
     */
    public void getFunctionInfo(String deviceMac){
        // A missing command, for a MAC that was never identified or was already removed, skips the
        // request without any notice.
        Bp300ClCommand command = (Bp300ClCommand) commands.get(deviceMac);
        if(command != null){
            command.getFunctionInfo();
        }
    }

    /**
     * 获取电量
     * @param deviceMac
     */
    public void getBattery(String deviceMac){
        Bp300ClCommand command = (Bp300ClCommand) commands.get(deviceMac);
        if(command != null){
            command.getBattery();
        }
    }

    /**
     * 获取idps
     * @param deviceMac
     */
    public void getIdps(String deviceMac){
        Bp300ClCommand command = (Bp300ClCommand) commands.get(deviceMac);
        if(command != null){
            command.getIdps();
        }
    }

    /**
     * 根据用户id获取组内存个数
     * @param deviceMac
     * @param groupId
     */
    public void getMemoryCountWithUserID(String deviceMac, MemoryDataGroupNumberBp300Cv groupId){
        Bp300ClCommand command = (Bp300ClCommand) commands.get(deviceMac);
        if(command != null){
            // groupId.getValue() runs only inside the null check, so a null group throws
            // NullPointerException only when the MAC has a command.
            command.getMemoryCountWithUserID(groupId.getValue());
        }
    }

    /**
     * 获取组内存数据
     * @param deviceMac
     * @param group
     */
    public void getMemoryData(String deviceMac, MemoryDataGroupNumberBp300Cv group){
        Bp300ClCommand command = (Bp300ClCommand) commands.get(deviceMac);
        if(command != null){
            command.getMemoryData(group.getValue());
        }
    }

    /**
     * 获取最新的内存数据
     * @param deviceMac
     */
    public void getLatestMemoryData(String deviceMac){
        Bp300ClCommand command = (Bp300ClCommand) commands.get(deviceMac);
        if(command != null){
            command.getLatestMemoryData();
        }
    }

    /**
     * 完成获取组内存
     * @param deviceMac
     * @param group
     */
    public void finishGetMemoryData(String deviceMac, MemoryDataGroupNumberBp300Cv group){
        Bp300ClCommand command = (Bp300ClCommand) commands.get(deviceMac);
        if(command != null){
            // Takes the same group enum as getMemoryData and passes the same getValue() mapping to
            // the command.
            command.finishGetMemoryData(group.getValue());
        }
    }

}
