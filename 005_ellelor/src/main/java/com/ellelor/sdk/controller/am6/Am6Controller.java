/*
 * Routes app requests to AM6 devices, with one Am6Command per MAC address. init adds a scan filter
 * for the AM6 service UUID. initUUID gives a connected BleDevice its service, write and receive
 * UUIDs, and identify builds the device's Am6Command and caches it. Each later call looks up that
 * command by MAC and forwards to it. When identify has not run, or removeDevice has cleared the
 * entry, the call does nothing or returns 0 or an empty string. Replies from every command come
 * back through one shared callback, which hands them to the DeviceCallback registered for that
 * MAC.
 */
package com.ellelor.sdk.controller.am6;

import com.ellelor.sdk.ble.BleDevice;
import com.ellelor.sdk.ble.BleManager;
import com.ellelor.sdk.ble.BleScanner;
import com.ellelor.sdk.command.CommandCallback;
import com.ellelor.sdk.command.am6.Am6Command;
import com.ellelor.sdk.controller.BleBaseController;
import com.ellelor.sdk.controller.CommonController;
import com.ellelor.sdk.controller.DeviceCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * AM6
 *
 */

public class Am6Controller extends BleBaseController implements CommonController {
    /**
     * 设备标识
     */
    public static final String DeviceType = "AM6";

    /**
     * 服务UUID
     */
    public static final String[] ServiceUUID = {
            "636f6d2e-6a69-7561-6e2e-414d36563130"
    };

    /**
     * Characteristic that initUUID sets on the device as its write channel.
     */
    public static final String WriteUUID = "7265632e-6a69-7561-6e2e-414d36563130";

    /**
     * Characteristic that initUUID sets on the device for incoming replies.
     */
    public static final String ReceiveUUID = "7365642e-6a69-7561-6e2e-414d36563130";

    /**
     * Commands keyed by MAC: identify adds or replaces an entry, removeDevice deletes it, and
     * every forwarding method reads it.
     */
    private Map<String, Am6Command> cacheAm6Command = new HashMap<>();
    /**
     * Consumers keyed by MAC; only addDeviceCallback fills it, and mCommandCallback reads it for
     * each incoming message.
     */
    private Map<String, DeviceCallback> cacheDeviceCallback = new HashMap<>();


    /**
     * Holder idiom: the instance is built when getInstance first loads this class, and JVM class
     * initialization makes sure only one is ever built.
     */
    private static class DeviceControllerHolder {
        private static final Am6Controller manager = new Am6Controller();
    }

    public static Am6Controller getInstance() {
        return DeviceControllerHolder.manager;
    }

    /**
     * 初始化
     */
    @Override
    public void init() {
        // 添加蓝牙扫描过滤器
        BleScanner.getInstance().addDeviceFilter(DeviceType, DeviceType, ServiceUUID);

    }

    /**
     * Only the first entry of ServiceUUID is used here, so more entries would widen the scan
     * filter but not the connection setup.
     */
    @Override
    public void initUUID(BleDevice device) {
        device.initUUID(ServiceUUID[0], WriteUUID, ReceiveUUID);
    }

    @Override
    public void identify(String deviceMac, BleDevice device) {
        // Every command shares mCommandCallback, which is already set because instance fields are
        // initialized in the constructor before any method call.
        Am6Command command = new Am6Command(mCommandCallback);
        command.identify(device);
        // Identifying the same MAC again puts the new command in place of the old one, so values
        // cached on the earlier command are no longer returned by the getters.
        cacheAm6Command.put(deviceMac, command);
    }

    @Override
    public void disconnect(String deviceMac) {
        // Only the link is closed; both caches keep their entries, so the getters still return the
        // last known values until removeDevice runs.
        super.disconnect(deviceMac);
    }

    /**
     * Clears the command and callback for this MAC and drops the device from BleManager;
     * afterwards every per-device method here is a no-op for that MAC.
     */
    public void removeDevice(String deviceMac) {
        cacheAm6Command.remove(deviceMac);
        cacheDeviceCallback.remove(deviceMac);
        BleManager.getInstance().removeBleDevice(deviceMac);
    }


    public void addDeviceCallback(String deviceMac, DeviceCallback callback) {
        cacheDeviceCallback.put(deviceMac, callback);
    }

    /**
     * Reads the value last stored on the command and sends nothing to the device; an unknown MAC
     * also yields 0, so the two cases look the same to the caller.
     */
    public int getBattery(String deviceMac) {
        Am6Command command = cacheAm6Command.get(deviceMac);
        if (command != null) {
            return command.battery;
        }
        return 0;
    }

    /**
     * Same lookup as getBattery; an unknown MAC yields an empty string.
     */
    public String getHardwareVersion(String deviceMac) {
        Am6Command command = cacheAm6Command.get(deviceMac);
        if (command != null) {
            return command.hardwareVersion;
        }
        return "";
    }

    public String getSdkVersion(String deviceMac) {
        Am6Command command = cacheAm6Command.get(deviceMac);
        if (command != null) {
            return command.sdkVersion;
        }
        return "";
    }

    public String getFirmwareVersion(String deviceMac) {
        Am6Command command = cacheAm6Command.get(deviceMac);
        if (command != null) {
            return command.firmwareVersion;
        }
        return "";
    }

    /**
     * 0 comes back both for an unknown MAC and when the command holds 0.
     */
    public int getBindStatus(String deviceMac) {
        Am6Command command = cacheAm6Command.get(deviceMac);
        if (command != null) {
            return command.bindStatus;
        }
        return 0;
    }

    public int isCharged(String deviceMac) {
        Am6Command command = cacheAm6Command.get(deviceMac);
        if (command != null) {
            return command.isCharged;
        }
        return 0;
    }

    /**
     * Sends a request only; the results reach the app later through the DeviceCallback registered
     * for this MAC.
     */
    public void getDeviceInfoAndSyncTime(String deviceMac, boolean time24HourRule) {
        Am6Command command = cacheAm6Command.get(deviceMac);
        if (command != null) {
            command.getDeviceInfoAndSyncTime(time24HourRule);
        }
    }

    /**
     * The platform code is fixed at 1 here; callers cannot pass another.
     */
    public void setPlatform(String deviceMac) {
        Am6Command command = cacheAm6Command.get(deviceMac);
        if (command != null) {
            command.setPlatform(1);
        }
    }

    public void setUserInfo(String deviceMac, byte[] userIds, int gender, int age, int height, float weight) {
        Am6Command command = cacheAm6Command.get(deviceMac);
        if (command != null) {
            command.setUserInfo(userIds, gender, age, height, weight);
        }
    }

    /**
     * All values pass through unchanged, so the caller must already have encoded title and message
     * as bytes.
     */
    public void notifyMessage(String deviceMac, long time, int status, int type, byte[] title,
                              byte[] message) {
        Am6Command command = cacheAm6Command.get(deviceMac);
        if (command != null) {
            command.notifyMessage(time, status, type, title, message);
        }
    }

    public void findDevice(String deviceMac, int opc) {
        Am6Command command = cacheAm6Command.get(deviceMac);
        if (command != null) {
            command.findDevice(opc);
        }
    }

    public void rebootDevice(String deviceMac) {
        Am6Command command = cacheAm6Command.get(deviceMac);
        if (command != null) {
            command.rebootDevice();
        }
    }

    public void getTime(String deviceMac) {
        Am6Command command = cacheAm6Command.get(deviceMac);
        if (command != null) {
            command.getTime();
        }
    }

    public void appExitBackground(String deviceMac) {
        Am6Command command = cacheAm6Command.get(deviceMac);
        if (command != null) {
            command.appExitBackground();

        }
    }

    public void setTargetRemind(String deviceMac, boolean isOpen, int calories, int step) {
        Am6Command command = cacheAm6Command.get(deviceMac);
        if (command != null) {
            command.setTargetRemind(isOpen, calories, step);
        }
    }

    public void getTargetRemind(String deviceMac) {
        Am6Command command = cacheAm6Command.get(deviceMac);
        if (command != null) {
            command.getTargetRemind();
        }
    }

    public void setSedentaryRemind(String deviceMac, int enable, int start, int end) {
        Am6Command command = cacheAm6Command.get(deviceMac);
        if (command != null) {
            command.setSedentaryRemind(enable, start, end);
        }
    }

    public void getSedentaryRemind(String deviceMac) {
        Am6Command command = cacheAm6Command.get(deviceMac);
        if (command != null) {
            command.getSedentaryRemind();
        }
    }

    public void setRaiseToLightRemind(String deviceMac, int enable, int start, int end) {
        Am6Command command = cacheAm6Command.get(deviceMac);
        if (command != null) {
            command.setRaiseToLight(enable, start, end);
        }
    }

    public void getRaiseToLightRemind(String deviceMac) {
        Am6Command command = cacheAm6Command.get(deviceMac);
        if (command != null) {
            command.getRaiseToLight();
        }
    }

    public void setDoNotDisturbMode(String deviceMac, int enable, int start, int end) {
        Am6Command command = cacheAm6Command.get(deviceMac);
        if (command != null) {
            command.setDoNotDisturbMode(enable, start, end);
        }
    }

    public void getDoNotDisturbMode(String deviceMac) {
        Am6Command command = cacheAm6Command.get(deviceMac);
        if (command != null) {
            command.getDoNotDisturbMode();
        }
    }

    public void setWearHand(String deviceMac, int wearHand) {
        Am6Command command = cacheAm6Command.get(deviceMac);
        if (command != null) {
            command.setWearHand(wearHand);
        }
    }

    public void getWearHand(String deviceMac) {
        Am6Command command = cacheAm6Command.get(deviceMac);
        if (command != null) {
            command.getWearHand();
        }
    }

    /**
     * The varargs arrive as one array; a call with no alarms forwards an empty array.
     */
    public void setAlarmClockList(String deviceMac, Am6Command.AlarmClockInfo... alarmClocks) {
        Am6Command command = cacheAm6Command.get(deviceMac);
        if (command != null) {
            command.setAlarmClockList(alarmClocks);
        }
    }

    public void getAlarmClockList(String deviceMac) {
        Am6Command command = cacheAm6Command.get(deviceMac);
        if (command != null) {
            command.getAlarmClockList();
        }
    }

    public void startBind(String deviceMac) {
        Am6Command command = cacheAm6Command.get(deviceMac);
        if (command != null) {
            command.startBind();
        }
    }

    public void bindUserSuccess(String deviceMac, byte[] userId) {
        Am6Command command = cacheAm6Command.get(deviceMac);
        if (command != null) {
            command.bindUserSuccess(userId);
        }
    }

    public void bindUserFail(String deviceMac) {
        Am6Command command = cacheAm6Command.get(deviceMac);
        if (command != null) {
            command.bindUserFail();
        }
    }

    public void unBindUser(String deviceMac, byte[] userId) {
        Am6Command command = cacheAm6Command.get(deviceMac);
        if (command != null) {
            command.unBindUser(userId);
        }
    }

    public void readySyncData(String deviceMac) {
        Am6Command command = cacheAm6Command.get(deviceMac);
        if (command != null) {
            command.readySyncData();
        }
    }

    public void getDailyData(String deviceMac) {
        Am6Command command = cacheAm6Command.get(deviceMac);
        if (command != null) {
            command.getDailyData();
        }
    }

    public void getStepData(String deviceMac) {
        Am6Command command = cacheAm6Command.get(deviceMac);
        if (command != null) {
            command.getStepData();
        }
    }

    public void getSleepData(String deviceMac) {
        Am6Command command = cacheAm6Command.get(deviceMac);
        if (command != null) {
            command.getSleepData();
        }
    }

    public void getHeartRateData(String deviceMac) {
        Am6Command command = cacheAm6Command.get(deviceMac);
        if (command != null) {
            command.getHeartRateData();
        }
    }

    public void getBloodOxygenData(String deviceMac) {
        Am6Command command = cacheAm6Command.get(deviceMac);
        if (command != null) {
            command.getBloodOxygenData();
        }
    }

    public void getActivityData(String deviceMac) {
        Am6Command command = cacheAm6Command.get(deviceMac);
        if (command != null) {
            command.getActivityData();
        }
    }

    /**
     * deleteCount is forwarded as given, with no range check in this class.
     */
    public void deleteData(String deviceMac, int deleteCount) {
        Am6Command command = cacheAm6Command.get(deviceMac);
        if (command != null) {
            command.deleteData(deleteCount);
        }
    }


    /**
     * Shared by every command, and the MAC it receives selects the consumer. A callback therefore
     * works whether it is registered before or after identify. Messages for a MAC with no
     * registered callback are dropped.
     */
    private final CommandCallback mCommandCallback = (deviceMac, messageId, message) -> {
        DeviceCallback callback = cacheDeviceCallback.get(deviceMac);
        if (callback != null) {
            callback.onReceive(deviceMac, messageId, message);
        }
    };


}
