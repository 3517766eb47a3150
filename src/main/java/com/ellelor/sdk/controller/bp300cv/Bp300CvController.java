/*
 * Drives BP-300CV blood pressure devices over BLE through a single shared controller. init adds a
 * scan filter for the device type, initUUID sets the service, write and receive characteristics,
 * and identify creates a Bp300CvCommand that is cached by MAC. Each request, such as settings,
 * battery, IDPS or memory by user group, looks up that command and forwards to it, and is ignored
 * when no command exists for the MAC. Every command reports back through one CommandCallback,
 * which dispatches by MAC to the listener stored by addDeviceCallback.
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
    public static final String[] ServiceUUID = new String[]{"636f6d2e-6a69-7561-6e2e-425041563330"};
    public static final String WriteUUID = "7265632e-6a69-7561-6e2e-425041563330";
    public static final String ReceiveUUID = "7365642e-6a69-7561-6e2e-425041563330";

    /**
     * Commands keyed by MAC, filled by identify and emptied by removeDevice; every request method
     * reads from it.
     */
    private Map<String, Bp300CvCommand> cacheBp300CvCommand = new HashMap<>();

    /**
     * Reply listeners keyed by MAC; entries may be added before or after identify.
     */
    private Map<String, DeviceCallback> cacheDeviceCallback = new HashMap<>();

    /**
     * The holder class gives one lazily created instance, built when getInstance is first called.
     */
    public static Bp300CvController getInstance(){
        return DeviceControllerHolder.manager;
    }

    private static class DeviceControllerHolder{
        private static final Bp300CvController manager = new Bp300CvController();
    }

    @Override
    public void init() {
        // Adds a scanner filter that uses the device type as both of its first two arguments.
        BleScanner.getInstance().addDeviceFilter(DeviceType, DeviceType, ServiceUUID);
    }

    @Override
    public void initUUID(BleDevice bleDevice) {
        bleDevice.initUUID(ServiceUUID[0],WriteUUID, ReceiveUUID);
    }

    @Override
    public void identify(String mac, BleDevice bleDevice) {
        // All commands share one callback, so replies from every device go through the same MAC
        // lookup.
        Bp300CvCommand bp300CvCommand = new Bp300CvCommand(mCommandCallback);
        bp300CvCommand.identify(bleDevice);
        cacheBp300CvCommand.put(mac,bp300CvCommand);
    }


    @Override
    public void disconnect(String mac) {
        super.disconnect(mac);
    }

    /**
     * Drops both MAC entries before asking BleManager to remove the device, so later requests and
     * replies for this MAC go nowhere.
     */
    public void removeDevice(String mac) {
        cacheBp300CvCommand.remove(mac);
        cacheDeviceCallback.remove(mac);
        BleManager.getInstance().removeBleDevice(mac);
    }

    public void addDeviceCallback(String mac,DeviceCallback cr) {
        cacheDeviceCallback.put(mac,cr);
    }

    public void getIdps(String mac) {
        Bp300CvCommand bp300CvCommand = cacheBp300CvCommand.get(mac);
        if (bp300CvCommand != null){
            bp300CvCommand.getIdps();
        }
    }

    public void getBattery(String mac) {
        Bp300CvCommand bp300CvCommand = cacheBp300CvCommand.get(mac);
        if (bp300CvCommand != null){
            bp300CvCommand.getBattery();
        }
    }

    public void getFunctionInfo(String mac) {
        Bp300CvCommand bp300CvCommand = cacheBp300CvCommand.get(mac);
        if (bp300CvCommand != null){
            bp300CvCommand.getFunctionInfo();
        }
    }

    public void getThreeMeasurementInterval(String mac) {
        Bp300CvCommand bp300CvCommand = cacheBp300CvCommand.get(mac);
        if (bp300CvCommand != null){
            bp300CvCommand.getThreeMeasurementInterval();
        }
    }

    /**
     * The interval is forwarded unchanged; no range check is made at this level.
     */
    public void setThreeMeasurementInterval(String mac,int time) {
        Bp300CvCommand bp300CvCommand = cacheBp300CvCommand.get(mac);
        if (bp300CvCommand != null){
            bp300CvCommand.setThreeMeasurementInterval(time);
        }
    }

    /**
     * The group's getValue is read only when a command exists, so a null group throws only for a
     * known MAC.
     */
    public void getMemoryCountWithUserID(String mac, MemoryDataGroupNumberBp300Cv data) {
        Bp300CvCommand bp300CvCommand = cacheBp300CvCommand.get(mac);
        if (bp300CvCommand != null){
            bp300CvCommand.getMemoryCountWithUserID(data.getValue());
        }
    }

    public void getMemoryDataWithUserID(String mac, MemoryDataGroupNumberBp300Cv data) {
        Bp300CvCommand bp300CvCommand = cacheBp300CvCommand.get(mac);
        if (bp300CvCommand != null){
            bp300CvCommand.getMemoryDataWithUserID(data.getValue());
        }
    }

    /**
     * Forwards to deleteMemoryDataWithUserID with the group's int value.
     */
    public void deleteMemoryData(String mac, MemoryDataGroupNumberBp300Cv data) {
        Bp300CvCommand bp300CvCommand = cacheBp300CvCommand.get(mac);
        if (bp300CvCommand != null){
            bp300CvCommand.deleteMemoryDataWithUserID(data.getValue());
        }
    }

    public void getLanAndVolume(String mac) {
        Bp300CvCommand bp300CvCommand = cacheBp300CvCommand.get(mac);
        if (bp300CvCommand != null){
            bp300CvCommand.getLanAndVolume();
        }
    }

    /**
     * Both values are passed through unchanged in one call, so language and volume are set
     * together.
     */
    public void setLanAndVolume(String mac,int lan,int volume) {
        Bp300CvCommand bp300CvCommand = cacheBp300CvCommand.get(mac);
        if (bp300CvCommand != null){
            bp300CvCommand.setLanAndVolume(lan,volume);
        }
    }


    /**
     * Looks up the listener for the reply's MAC; a reply with no registered listener is discarded.
     */
    private final CommandCallback mCommandCallback = (deviceMac, messageId, message) -> {
        DeviceCallback deviceCallback = cacheDeviceCallback.get(deviceMac);
        if (deviceCallback != null) {
            deviceCallback.onReceive(deviceMac,messageId,message);
        }
    };

}
