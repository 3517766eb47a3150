/*
 * Per-device control of AM6 units. init registers a scan filter for the AM6 type and service UUID,
 * initUUID binds a BleDevice to the service, write and receive characteristics, and identify
 * creates an Am6Command for that MAC and stores it. Every later request looks up the stored
 * command by MAC and forwards to it, doing nothing when no command is registered. Replies from all
 * commands pass through one shared CommandCallback, which routes each message to the
 * DeviceCallback registered for the sender's MAC. removeDevice drops both map entries and the
 * BleManager record for the MAC.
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

public class Am6Controller extends BleBaseController implements CommonController {

    /**
     * DeviceController uses this as a switch case label, so it must remain a compile-time constant
     * string.
     */
    public static final String DeviceType = "AM6";

    /**
     * initUUID binds only the first entry, while the scanner filter receives the whole array.
     */
    public static final String[] ServiceUUID = {
            "636f6d2e-6a69-7561-6e2e-414d36563130"
    };

    /**
     * These characteristic UUIDs sit under ServiceUUID[0] and are passed to BleDevice.initUUID as
     * the write and receive targets.
     */
    public static final String WriteUUID = "7265632e-6a69-7561-6e2e-414d36563130";
    public static final String ReceiveUUID = "7365642e-6a69-7561-6e2e-414d36563130";

    /**
     * Both maps are keyed by device MAC and hold plain Object values, so every lookup casts to
     * Am6Command or DeviceCallback. They are independent: a callback can be added before identify
     * or without it, and removeDevice clears both.
     */
    private Map commands = new HashMap();
    private Map callbacks = new HashMap();

    /**
     * Every Am6Command this controller creates shares this one instance. It looks the callback up
     * at delivery time, so a callback added after identify still gets later messages, and messages
     * for a MAC with no callback are dropped.
     */
    private final CommandCallback commandCallback = (deviceMac, messageId, message) -> {
        DeviceCallback callback = (DeviceCallback) callbacks.get(deviceMac);
        if (callback != null) {
            callback.onReceive(deviceMac, messageId, message);
        }
    };

    public static Am6Controller getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public void init() {
        // The literal "AM6" and DeviceType, also "AM6", are passed together with every service
        // UUID to the scanner's filter list.
        BleScanner.getInstance().addDeviceFilter("AM6", DeviceType, ServiceUUID);
    }

    @Override
    public void initUUID(final BleDevice bleDevice) {
        // The device is bound to the first service UUID plus the write and receive characteristics
        // declared above.
        bleDevice.initUUID(ServiceUUID[0], WriteUUID, ReceiveUUID);
    }

    @Override
    public void identify(String deviceMac, BleDevice bleDevice) {
        // Each call makes a new command, so identifying the same MAC again replaces the stored
        // one, and values cached on the old command, such as battery or versions, no longer reach
        // the getters.
        Am6Command command = new Am6Command(commandCallback);
        command.identify(bleDevice);
        // The command is stored only after identify(bleDevice) returns, so if that call throws,
        // nothing is registered for the MAC.
        commands.put(deviceMac, command);
    }

    @Override
    public void disconnect(final String deviceMac) {
        // This adds nothing to the base behaviour. The MAC stays in both maps, so requests still
        // find the command after a disconnect until removeDevice runs.
        super.disconnect(deviceMac);
    }

    public void removeDevice(String deviceMac) {
        // The command and callback are removed before the BleManager entry. Afterwards, request
        // methods for this MAC do nothing and the getters fall back to 0 or an empty string.
        commands.remove(deviceMac);
        callbacks.remove(deviceMac);
        BleManager.getInstance().removeBleDevice(deviceMac);
    }

    /**
     * Any earlier callback for the same MAC is replaced, so only one callback per device receives
     * messages.
     */
    public void addDeviceCallback(String deviceMac, DeviceCallback callback) {
        callbacks.put(deviceMac, callback);
    }

    /**
     * This returns the value last cached on the command. It gives 0 both for an unknown MAC and
     * for a cached 0, so callers cannot tell the two apart.
     */
    public int getBattery(String deviceMac) {
        Am6Command command = (Am6Command) commands.get(deviceMac);
        if (command != null) {
            return command.battery;
        }
        return 0;
    }

    /**
     * An empty string is returned when the MAC has not been identified; the same fallback applies
     * to the SDK and firmware versions below.
     */
    public String getHardwareVersion(String deviceMac) {
        Am6Command command = (Am6Command) commands.get(deviceMac);
        if (command != null) {
            return command.hardwareVersion;
        }
        return "";
    }

    public String getSdkVersion(String deviceMac) {
        Am6Command command = (Am6Command) commands.get(deviceMac);
        if (command != null) {
            return command.sdkVersion;
        }
        return "";
    }

    public String getFirmwareVersion(String deviceMac) {
        Am6Command command = (Am6Command) commands.get(deviceMac);
        if (command != null) {
            return command.firmwareVersion;
        }
        return "";
    }

    /**
     * This uses the same fallback as getBattery: 0 for an unknown MAC.
     */
    public int getBindStatus(String deviceMac) {
        Am6Command command = (Am6Command) commands.get(deviceMac);
        if (command != null) {
            return command.bindStatus;
        }
        return 0;
    }

    /**
     * The result is an int, not a boolean, copied from the command's isCharged field, with 0 for
     * an unknown MAC.
     */
    public int isCharged(String deviceMac) {
        Am6Command command = (Am6Command) commands.get(deviceMac);
        if (command != null) {
            return command.isCharged;
        }
        return 0;
    }

    /**
     * Like every request method below, this silently does nothing when identify has not run for
     * the MAC, and no error or callback reports the skipped request.
     */
    public void getDeviceInfoAndSyncTime(final String deviceMac, boolean is24Hour) {
        Am6Command command = (Am6Command) commands.get(deviceMac);
        if (command != null) {
            command.getDeviceInfoAndSyncTime(is24Hour);
        }
    }

    public void setPlatform(final String deviceMac) {
        Am6Command command = (Am6Command) commands.get(deviceMac);
        if (command != null) {
            // The platform value is fixed at 1, and callers cannot choose another.
            command.setPlatform(1);
        }
    }

    /**
     * All arguments go to the command unchanged; this method checks none of them.
     */
    public void setUserInfo(String deviceMac, byte[] userIds, int gender, int age, int height, float weight) {
        Am6Command command = (Am6Command) commands.get(deviceMac);
        if (command != null) {
            command.setUserInfo(userIds, gender, age, height, weight);
        }
    }

    public void notifyMessage(final String deviceMac, long date, int status, int type, byte[] title, byte[] content) {
        Am6Command command = (Am6Command) commands.get(deviceMac);
        if (command != null) {
            command.notifyMessage(date, status, type, title, content);
        }
    }

    public void findDevice(final String deviceMac, final int start) {
        Am6Command command = (Am6Command) commands.get(deviceMac);
        if (command != null) {
            command.findDevice(start);
        }
    }

    public void rebootDevice(final String deviceMac) {
        Am6Command command = (Am6Command) commands.get(deviceMac);
        if (command != null) {
            command.rebootDevice();
        }
    }

    public void getTime(final String deviceMac) {
        Am6Command command = (Am6Command) commands.get(deviceMac);
        if (command != null) {
            command.getTime();
        }
    }

    public void appExitBackground(final String deviceMac) {
        Am6Command command = (Am6Command) commands.get(deviceMac);
        if (command != null) {
            command.appExitBackground();
        }
    }

    public void setTargetRemind(String deviceMac, boolean isEnable, int calorie, int step) {
        Am6Command command = (Am6Command) commands.get(deviceMac);
        if (command != null) {
            command.setTargetRemind(isEnable, calorie, step);
        }
    }

    public void getTargetRemind(final String deviceMac) {
        Am6Command command = (Am6Command) commands.get(deviceMac);
        if (command != null) {
            command.getTargetRemind();
        }
    }

    public void setSedentaryRemind(final String deviceMac, int enable, int start, int end) {
        Am6Command command = (Am6Command) commands.get(deviceMac);
        if (command != null) {
            command.setSedentaryRemind(enable, start, end);
        }
    }

    public void getSedentaryRemind(final String deviceMac) {
        Am6Command command = (Am6Command) commands.get(deviceMac);
        if (command != null) {
            command.getSedentaryRemind();
        }
    }

    public void setRaiseToLightRemind(final String deviceMac, int enable, int start, int end) {
        Am6Command command = (Am6Command) commands.get(deviceMac);
        if (command != null) {
            command.setRaiseToLight(enable, start, end);
        }
    }

    public void getRaiseToLightRemind(final String deviceMac) {
        Am6Command command = (Am6Command) commands.get(deviceMac);
        if (command != null) {
            command.getRaiseToLight();
        }
    }

    public void setDoNotDisturbMode(final String deviceMac, int enable, int start, int end) {
        Am6Command command = (Am6Command) commands.get(deviceMac);
        if (command != null) {
            command.setDoNotDisturbMode(enable, start, end);
        }
    }

    public void getDoNotDisturbMode(final String deviceMac) {
        Am6Command command = (Am6Command) commands.get(deviceMac);
        if (command != null) {
            command.getDoNotDisturbMode();
        }
    }

    public void setWearHand(final String deviceMac, int type) {
        Am6Command command = (Am6Command) commands.get(deviceMac);
        if (command != null) {
            command.setWearHand(type);
        }
    }

    public void getWearHand(final String deviceMac) {
        Am6Command command = (Am6Command) commands.get(deviceMac);
        if (command != null) {
            command.getWearHand();
        }
    }

    /**
     * Because this is varargs, a call with no clocks passes an empty array to the command.
     */
    public void setAlarmClockList(final String deviceMac, Am6Command.AlarmClockInfo... clockInfoList) {
        Am6Command command = (Am6Command) commands.get(deviceMac);
        if (command != null) {
            command.setAlarmClockList(clockInfoList);
        }
    }

    public void getAlarmClockList(final String deviceMac) {
        Am6Command command = (Am6Command) commands.get(deviceMac);
        if (command != null) {
            command.getAlarmClockList();
        }
    }

    public void startBind(final String deviceMac) {
        Am6Command command = (Am6Command) commands.get(deviceMac);
        if (command != null) {
            command.startBind();
        }
    }

    public void bindUserSuccess(String deviceMac, byte[] userIds) {
        Am6Command command = (Am6Command) commands.get(deviceMac);
        if (command != null) {
            command.bindUserSuccess(userIds);
        }
    }

    public void bindUserFail(final String deviceMac) {
        Am6Command command = (Am6Command) commands.get(deviceMac);
        if (command != null) {
            command.bindUserFail();
        }
    }

    public void unBindUser(final String deviceMac, byte[] userIds) {
        Am6Command command = (Am6Command) commands.get(deviceMac);
        if (command != null) {
            command.unBindUser(userIds);
        }
    }

    public void readySyncData(final String deviceMac) {
        Am6Command command = (Am6Command) commands.get(deviceMac);
        if (command != null) {
            command.readySyncData();
        }
    }

    public void getDailyData(final String deviceMac){
        Am6Command command = (Am6Command) commands.get(deviceMac);
        if (command != null) {
            command.getDailyData();
        }
    }

    public void getStepData(final String deviceMac){
        Am6Command command = (Am6Command) commands.get(deviceMac);
        if (command != null) {
            command.getStepData();
        }
    }

    public void getSleepData(final String deviceMac){
        Am6Command command = (Am6Command) commands.get(deviceMac);
        if (command != null) {
            command.getSleepData();
        }
    }

    public void getHeartRateData(final String deviceMac) {
        Am6Command command = (Am6Command) commands.get(deviceMac);
        if (command != null) {
            command.getHeartRateData();
        }
    }

    public void getBloodOxygenData(final String deviceMac) {
        Am6Command command = (Am6Command) commands.get(deviceMac);
        if (command != null) {
            command.getBloodOxygenData();
        }
    }

    public void getActivityData(final String deviceMac) {
        Am6Command command = (Am6Command) commands.get(deviceMac);
        if (command != null) {
            command.getActivityData();
        }
    }

    /**
     * num is forwarded to the command without any check.
     */
    public void deleteData(final String deviceMac, int num) {
        Am6Command command = (Am6Command) commands.get(deviceMac);
        if (command != null) {
            command.deleteData(num);
        }
    }

    /**
     * The JVM creates the instance when InstanceHolder is first loaded, on the first getInstance
     * call, and class initialization ensures it is created exactly once even with concurrent
     * callers.
     */
    private static abstract class InstanceHolder {
        private static final Am6Controller instance = new Am6Controller();
    }
}
