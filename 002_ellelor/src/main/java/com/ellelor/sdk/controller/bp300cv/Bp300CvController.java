/*
 * Manages BP-300CV devices. init registers the model's service UUID with the scanner, initUUID
 * binds each BleDevice to the service's write and receive characteristics, and identify builds and
 * stores one Bp300CvCommand for each MAC address. Every request method looks up that command and
 * forwards to it, and skips the request when the MAC has no command. The group-based memory
 * methods convert MemoryDataGroupNumberBp300Cv with getValue() first. Replies from all commands
 * pass through one shared CommandCallback and reach the listener registered for the same MAC with
 * addDeviceCallback.
 */
package com.ellelor.sdk.controller.bp300cv;

import com.ellelor.sdk.ble.BleDevice;
import com.ellelor.sdk.ble.BleManager;
import com.ellelor.sdk.ble.BleScanner;
import com.ellelor.sdk.command.CommandCallback;
import com.ellelor.sdk.command.bp300cv.Bp300CvCommand;
import com.ellelor.sdk.constants.MemoryDataGroupNumberBp300Cv;
import com.ellelor.sdk.controller.BleBaseController;
import com.ellelor.sdk.controller.CommonController;
import com.ellelor.sdk.controller.DeviceCallback;

import java.util.HashMap;
import java.util.Map;

public class Bp300CvController extends BleBaseController implements CommonController {

    public static final String DeviceType = "BP-300CV";
    /**
     * Element 0 is the service that initUUID binds; the whole array goes to the scanner filter.
     */
    public static final String[] ServiceUUID = {"636f6d2e-6a69-7561-6e2e-425041563330"};
    public static final String WriteUUID = "7265632e-6a69-7561-6e2e-425041563330";
    public static final String ReceiveUUID = "7365642e-6a69-7561-6e2e-425041563330";

    /**
     * Maps a MAC address to its command, which is set in identify and cleared in removeDevice.
     */
    private Map commands = new HashMap();
    private Map callbacks = new HashMap();
    /**
     * Shared by all commands from this controller. It looks up the listener by the reply's MAC and
     * drops the reply when none is registered, for example after removeDevice.
     */
    private final CommandCallback commandCallback = (deviceMac, funName, params) -> {
        DeviceCallback deviceCallback = (DeviceCallback) callbacks.get(deviceMac);
        if (deviceCallback != null) {
            deviceCallback.onReceive(deviceMac, funName, params);
        }
    };

    /**
     * Class initialization of the holder creates the instance on the first getInstance call, and
     * only once.
     */
    private abstract static class InstanceHolder {
        private static final Bp300CvController instance = new Bp300CvController();
    }

    public static Bp300CvController getInstance() {
        return Bp300CvController.InstanceHolder.instance;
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
        Bp300CvCommand command = new Bp300CvCommand(commandCallback);
        // Runs identification before storing the command, so request methods see only commands
        // that have already been identified.
        command.identify(bleDevice);
        commands.put(deviceMac, command);
    }

    @Override
    public void disconnect(String deviceMac) {
        // Does not clear commands or callbacks; call removeDevice to stop forwarding for this MAC.
        super.disconnect(deviceMac);
    }

    /**
     * Removing both map entries makes later requests for this MAC no-ops, and late replies are
     * then dropped.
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
     * 获取IDPS
     * @param deviceMac
     */
    public void getIdps(String deviceMac){
        // Null for an unknown or removed MAC; the request is then skipped without error or
        // callback.
        Bp300CvCommand command = (Bp300CvCommand) commands.get(deviceMac);
        if(command != null){
            command.getIdps();
        }
    }

    /**
     * 获取电量
     * @param deviceMac
     */
    public void getBattery(String deviceMac){
        Bp300CvCommand command = (Bp300CvCommand) commands.get(deviceMac);
        if(command != null){
            command.getBattery();
        }
    }

    /**
     * 获取功能信息
     * @param deviceMac
     */
    public void getFunctionInfo(String deviceMac){
        Bp300CvCommand command = (Bp300CvCommand) commands.get(deviceMac);
        if(command != null){
            command.getFunctionInfo();
        }
    }

    /**
     * 获取三测均值的间隔时间
     * @param deviceMac
     */
    public void getThreeMeasurementInterval(String deviceMac){
        Bp300CvCommand command = (Bp300CvCommand) commands.get(deviceMac);
        if(command != null){
            command.getThreeMeasurementInterval();
        }
    }

    /**
     * 设置三测均值的间隔时间
     * @param deviceMac
     * @param minute
     */
    public void setThreeMeasurementInterval(String deviceMac, int minute){
        Bp300CvCommand command = (Bp300CvCommand) commands.get(deviceMac);
        if(command != null){
            // minute is forwarded unchanged; no range is enforced here.
            command.setThreeMeasurementInterval(minute);
        }
    }

    /**
     * 根据用户id获取组内存的条数
     * @param deviceMac
     * @param group
     */
    public void getMemoryCountWithUserID(String deviceMac, MemoryDataGroupNumberBp300Cv group){
        Bp300CvCommand command = (Bp300CvCommand) commands.get(deviceMac);
        if(command != null){
            // group.getValue() runs only after the null check, so a null group fails only when the
            // MAC has a command.
            command.getMemoryCountWithUserID(group.getValue());
        }
    }

    /**
     * 根据用户id获取组内存
     * @param deviceMac
     * @param group
     */
    public void getMemoryDataWithUserID(String deviceMac, MemoryDataGroupNumberBp300Cv group){
        Bp300CvCommand command = (Bp300CvCommand) commands.get(deviceMac);
        if(command != null){
            command.getMemoryDataWithUserID(group.getValue());
        }
    }

    /**
     * 根据用户id删除组内存
     * @param deviceMac
     * @param group
     */
    public void deleteMemoryData(String deviceMac, MemoryDataGroupNumberBp300Cv group){
        Bp300CvCommand command = (Bp300CvCommand) commands.get(deviceMac);
        if(command != null){
            // The public name drops WithUserID, but it calls deleteMemoryDataWithUserID with the
            // group's value.
            command.deleteMemoryDataWithUserID(group.getValue());
        }
    }

    /**
     * 获取语音播报
     * @param deviceMac
     */
    public void getLanAndVolume(String deviceMac){
        Bp300CvCommand command = (Bp300CvCommand) commands.get(deviceMac);
        if(command != null){
            // This only sends the request; any answer arrives later through commandCallback at the
            // MAC's listener.
            command.getLanAndVolume();
        }
    }

    /**
     * 设置语音
     * @param deviceMac
     * @param language
     * @param volume
     */
    public void setLanAndVolume(String deviceMac, int language, int volume){
        Bp300CvCommand command = (Bp300CvCommand) commands.get(deviceMac);
        if(command != null){
            // language and volume pass through as given, with no validation in this controller.
            command.setLanAndVolume(language, volume);
        }
    }
}
