/*
 * Manages BG5A devices through a single controller instance. init registers the model with the
 * scanner by its service UUID, and initUUID binds a BleDevice to that service's write and receive
 * characteristics. identify creates one Bg5aCommand for each MAC address and stores it. Each
 * public device method looks up that command by MAC and forwards to it, and does nothing when no
 * command is stored. Replies from every command come back through one shared CommandCallback,
 * which routes them by MAC to the listener set with addDeviceCallback, so a listener can be added
 * before or after identify.
 */
package com.ellelor.sdk.controller.bg5a;

import com.ellelor.sdk.ble.BleDevice;
import com.ellelor.sdk.ble.BleManager;
import com.ellelor.sdk.ble.BleScanner;
import com.ellelor.sdk.command.CommandCallback;
import com.ellelor.sdk.command.bg5a.Bg5aCommand;
import com.ellelor.sdk.controller.BleBaseController;
import com.ellelor.sdk.controller.CommonController;
import com.ellelor.sdk.controller.DeviceCallback;

import java.util.HashMap;
import java.util.Map;

public class Bg5aController extends BleBaseController implements CommonController {

    public static final String DeviceType = "BG5A";
    /**
     * Kept as an array to match addDeviceFilter's parameter; initUUID binds element 0 as the
     * service.
     */
    public static final String[] ServiceUUID = {"636f6d2e-6a69-7561-6e2e-424756343500"};
    public static final String WriteUUID = "7265632e-6a69-7561-6e2e-424756343500";
    public static final String ReceiveUUID = "7365642e-6a69-7561-6e2e-424756343500";

    /**
     * JVM class initialization creates the instance lazily, on the first getInstance call, and
     * exactly once.
     */
    private abstract static class InstanceHolder {
        private static final Bg5aController instance = new Bg5aController();
    }

    public static Bg5aController getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Maps a MAC address to the Bg5aCommand built in identify; identifying the same MAC again
     * replaces the earlier command.
     */
    private Map commands = new HashMap();
    /**
     * Maps a MAC address to its DeviceCallback; adding a second listener for the same MAC replaces
     * the first.
     */
    private Map callbacks = new HashMap();
    /**
     * Shared by every command this controller creates. It forwards each reply (MAC, function name,
     * params) to that MAC's listener and drops the reply when none is registered.
     */
    private final CommandCallback commandCallback = (deviceMac, funName, params) -> {
        DeviceCallback deviceCallback = (DeviceCallback) callbacks.get(deviceMac);
        if (deviceCallback != null) {
            deviceCallback.onReceive(deviceMac, funName, params);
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
    public void identify(String macAddress, BleDevice bleDevice) {
        // The command runs its own identify on the device before it is stored, so no forwarding
        // method can reach it earlier.
        Bg5aCommand command = new Bg5aCommand(commandCallback);
        command.identify(bleDevice);
        commands.put(macAddress, command);
    }

    @Override
    public void disconnect(String macAddress) {
        // Only delegates to the base class; the command and listener stay in the maps until
        // removeDevice is called.
        super.disconnect(macAddress);
    }

    /**
     * After this, forwarding calls for this MAC do nothing, and commandCallback drops any late
     * reply because the listener is gone.
     */
    public void removeDevice(String macAddress) {
        commands.remove(macAddress);
        callbacks.remove(macAddress);
        BleManager.getInstance().removeBleDevice(macAddress);
    }

    public void addDeviceCallback(String macAddress, DeviceCallback deviceCallback) {
        callbacks.put(macAddress, deviceCallback);
    }

    /**
     * 开启或关闭离线测量
     * @param macAddress
     * @param value
     */
    public void enableOfflineMeasure(String macAddress, int value){
        // Null when identify never ran for this MAC or removeDevice cleared it; the request is
        // then skipped with no error and no callback.
        Bg5aCommand command = (Bg5aCommand) commands.get(macAddress);
        if(command != null){
            command.enableOfflineMeasure(value);
        }
    }

    /**
     * 开关屏
     * @param macAddress
     * @param value
     */
    public void enableDisplayMode(String macAddress, int value){
        Bg5aCommand command = (Bg5aCommand) commands.get(macAddress);
        if(command != null){
            command.enableDisplayMode(value);
        }
    }

    /**
     * 获取设备信息
     * @param macAddress
     */
    public void getDeviceInfo(String macAddress){
        Bg5aCommand command = (Bg5aCommand) commands.get(macAddress);
        if(command != null) {
            command.getDeviceInfo();
        }
    }

    /**
     * 关闭蓝牙
     * @param macAddress
     */
    public void closeBluetooth(String macAddress){
        Bg5aCommand command = (Bg5aCommand) commands.get(macAddress);
        if(command != null) {
            command.closeBluetooth();
        }
    }

    /**
     * 设置测量类型
     * @param macAddress
     * @param value
     */
    public void setMeasureType(String macAddress, int value){
        Bg5aCommand command = (Bg5aCommand) commands.get(macAddress);
        if(command != null){
            // The public name says type, but this calls setMeasureMode on the command.
            command.setMeasureMode(value);
        }
    }


    /**
     * 设置时间
     * @param macAddress
     * @param timestamp
     * @param timeZone 时区
     */
    public void setTime(String macAddress, long timestamp, float timeZone){
        Bg5aCommand command = (Bg5aCommand) commands.get(macAddress);
        if(command != null){
            // Both timestamp and timeZone pass through unchanged; this controller does no
            // conversion or range check.
            command.setTime(timestamp, timeZone);
        }
    }

    /**
     * 设置单位
     * @param macAddress
     * @param value
     */
    public void setMeasureUnit(String macAddress, int value){
        Bg5aCommand command = (Bg5aCommand) commands.get(macAddress);
        if(command != null){
            command.setMeasureUnit(value);
        }
    }

    /**
     * 删除历史数据
     * @param macAddress
     */
    public void deleteHistoryData(String macAddress){
        Bg5aCommand command = (Bg5aCommand) this.commands.get(macAddress);
        if(command != null){
            command.deleteHistoryData();
        }
    }

    /**
     * 获取历史数据
     * @param macAddress
     * @param sequence
     */
    public void getHistoryData(String macAddress, int sequence){
        Bg5aCommand command = (Bg5aCommand) commands.get(macAddress);
        if(command != null){
            // sequence is forwarded as given, with no range check here.
            command.getHistoryData(sequence);
        }
    }


}
