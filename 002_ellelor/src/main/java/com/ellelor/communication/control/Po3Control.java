/*
 * Exposes one device's commands by wrapping an AcInsSet and sending each command through a
 * CommandCacheControl, together with the action names whose arrival ends the wait. The constructor
 * builds both objects and registers the cache in the shared iHealthDevicesManager map under the
 * device's MAC, and init starts the identify handshake. Most commands wait up to 4500 ms, while
 * starting a firmware upgrade is sent without that limit. Once destroy has cleared the instruction
 * set, each guarded command sends error 101 through the callback instead of running. getDeviceInfo
 * also checks the accessory firmware version before sending anything.
 */
package com.ellelor.communication.control;

import android.content.Context;
import android.text.TextUtils;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.commandcache.CommandCacheInterface;
import com.ellelor.communication.ins.AcInsSet;
import com.ellelor.communication.ins.DeviceInfoCallback;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.manager.iHealthDevicesUpgradeManager;
import com.ellelor.communication.utils.FirmWare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Po3Control implements DeviceControl {

    private final String deviceType;

    private String mac;

    private InsCallback insCallback;

    private BaseComm baseComm;

    private AcInsSet acInsSet;

    private CommandCacheControl commandCacheControl;

    public Po3Control(String username, Context context, String accessoryFirm,
                      BaseComm baseComm, String mac, String deviceType, BaseCommCallback mBaseCommCallback, InsCallback callback) {
        this.baseComm = baseComm;
        this.mac = mac;
        this.deviceType = deviceType;
        this.insCallback = callback;
        acInsSet = new AcInsSet(username, context, this.baseComm, mac, accessoryFirm, deviceType, mBaseCommCallback, callback);
        // The cache is built with "error_po", the same action name that notifyInvalidState and
        // notifyError use for their messages to the callback.
        commandCacheControl = new CommandCacheControl(mac, deviceType, "error_po");
        // The cache is stored in the manager's map under the MAC, so code outside this class can
        // reach this device's command cache.
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(mac, commandCacheControl);
    }

    @Override
    public void init() {
        acInsSet.identify();
    }

    @Override
    public void disconnect() {
        // While an upgrade is running for this MAC and type, a disconnect stops the upgrade
        // instead of closing the link through baseComm.
        if (iHealthDevicesUpgradeManager.getInstance().isUpgradeState(mac, deviceType)) {
            iHealthDevicesUpgradeManager.getInstance().stopUpgrade(mac, deviceType);
        } else {
            baseComm.disconnect(mac);
        }
    }

    /**
     * @see AcInsSet#c1Ins()
     */
    public void getBattery() {
        if (acInsSet != null) {
            // The wait ends when "battery_po" or "error_po" arrives, or after the 4500 ms limit.
            executeWithTimeout(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    acInsSet.c1Ins();
                }
            }, "battery_po", "error_po");
        } else {
            notifyInvalidState();
        }
    }

    /**
     * @see AcInsSet#a5Ins()
     */
    public void startMeasure() {
        if (acInsSet != null) {
            // The action list becomes ready_measure_po, resultData_po, error_po, so the wait also
            // ends on a result even if the ready action is missed.
            executeWithTimeout(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    acInsSet.a5Ins();
                }
            }, "ready_measure_po", "resultData_po", "error_po");
        } else {
            notifyInvalidState();
        }
    }

    /**
     * @see AcInsSet#a9Ins()
     */
    public void getHistoryData() {
        if (acInsSet != null) {
            // Either offline data or the no-offline-data action ends the wait, because a device
            // with no stored records answers with the second action.
            executeWithTimeout(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    acInsSet.a9Ins();
                }
            }, "offlineData_po", "noOfflineData_po", "error_po");
        } else {
            notifyInvalidState();
        }
    }

    /**
     * @see AcInsSet#c4Ins(int, int, int)
     */
    public void stopMeasurement(final int po2, final int pr, final int pulse_strength) {
        if (acInsSet != null) {
            // The same action name is passed as both success and error, so the list holds it
            // twice.
            executeWithTimeout(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    acInsSet.c4Ins(po2, pr, pulse_strength);
                }
            }, "action_stop_measurement", "action_stop_measurement", "error_po");
        } else {
            notifyInvalidState();
        }
    }

    /**
     * @see AcInsSet#c5Ins()
     */
    public void closeBluetooth() {
        if (acInsSet != null) {
            executeWithTimeout(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    acInsSet.c5Ins();
                }
            }, "action_close_bluetooth", "action_close_bluetooth", "error_po");
        } else {
            notifyInvalidState();
        }
    }

    /**
     * @see AcInsSet#c6Ins()
     */
    public void getDeviceInfo() {
        // The IDPS record for this MAC is used without a null check.
        String accessoryFirmwareVersion = iHealthDevicesManager.getInstance().getIdps(mac).getAccessoryFirmwareVersion();
        if (!TextUtils.isEmpty(accessoryFirmwareVersion)) {
            // For example, "3.1.0" gives 310, which is below 311, so error 403 is sent and c6Ins
            // is never queued, while "3.1.1" passes.
            if (compareVersion(accessoryFirmwareVersion) < 0) {
                notifyError(403, "Unsupported");
                return;
            }
        } else {
            notifyError(403, "Unsupported");
            return;
        }
        if (acInsSet != null) {
            executeWithTimeout(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    acInsSet.c6Ins();
                }
            }, "action_get_device_info", "error_po");
        } else {
            notifyInvalidState();
        }
    }


    /**
     * Checks whether the firmware version reaches 311 when its three parts are weighted as hundreds, tens and units.
     *
     * @param version
     * @return -1 if the version is lower or cannot be parsed, 1 otherwise
     */

    private int compareVersion(String version) {
        // ver stays -1 when nothing matches, so a string that cannot be parsed is rejected in the
        // same way as an old version.
        int ver = -1;
        Pattern pattern = Pattern.compile("\\d\\.\\d\\.\\d");
        Matcher matcher = pattern.matcher(version);
        // find only needs a single-digit d.d.d run somewhere in the string, so "3.10.1" has no
        // match and returns -1.
        boolean result = matcher.find();
        if (result) {
            String[] str = version.split("\\.");
            // The split uses the whole string, so in "v3.2.0" the part "v3" would throw
            // NumberFormatException, and "3.2.0" gives 300+20+0=320, so ver is 9 and the method
            // returns 1.
            int temp = Integer.parseInt(str[0]) * 100
                    + Integer.parseInt(str[1]) * 10
                    + Integer.parseInt(str[2]);
            ver = temp - 311;
        }
        if (ver < 0) {
            return -1;
        }
        return 1;
    }

    /**
     * Upgrade related interface
     */
    private UpDeviceControl upDeviceControl = new UpDeviceControl() {

        // The value is only stored and returned here, and is kept apart from the outer class's mac
        // field.
        private String currentMac;

        @Override
        public void setInformation(List<Byte> list) {
            // Upgrade information and firmware data go straight to the instruction set without
            // being queued through the command cache.
            if (acInsSet != null) {
                acInsSet.setInfo(list);
            } else {
                notifyInvalidState();
            }
        }

        @Override
        public void setData(FirmWare firmWare, List<byte[]> list) {
            if (acInsSet != null) {
                acInsSet.setFirmWare(firmWare, list);
            } else {
                notifyInvalidState();
            }
        }

        @Override
        public void startUpgrade() {
            if (acInsSet != null) {
                // The wait has no 4500 ms limit and ends only on the finish, stop or device-error
                // action.
                executeWithoutTimeout(new CommandCacheInterface() {
                    @Override
                    public void commandListener() {
                        acInsSet.startUpdate();
                    }
                }, "action.up.device.finish.up", "action.up.device.stop.up", "action.device.error");
            } else {
                notifyInvalidState();
            }

        }

        @Override
        public void stopUpgrade() {
            if (acInsSet != null) {
                // stopUpgrade calls the instruction set directly rather than through the cache, so
                // it does not queue behind the pending startUpgrade entry.
                acInsSet.stopUpdate();
            } else {
                notifyInvalidState();
            }

        }

        @Override
        public void setCurrentState(boolean isUpgrade) {
            if (acInsSet != null) {
                acInsSet.setCurrentState(mac, isUpgrade);
            } else {
                notifyInvalidState();
            }
        }

        @Override
        public void judgeUpgrade(final DeviceInfoCallback deviceInfoCallback) {
            if (acInsSet != null) {
                executeWithTimeout(new CommandCacheInterface() {
                    @Override
                    public void commandListener() {
                        acInsSet.queryInformation(deviceInfoCallback);
                    }
                }, "action.up.device.up.info", "action.device.error");
            } else {
                notifyInvalidState();
            }
        }

        @Override
        public boolean isUpgradeState() {
            // The method returns false once destroy has cleared acInsSet.
            return acInsSet != null && acInsSet.getCurrentState(mac);
        }

        @Override
        public void setCurrentMac(String mac) {
            currentMac = mac;
        }

        @Override
        public String getCurrentMac() {
            return currentMac;
        }

    };

    @Deprecated
    @Override
    public void destroy() {
        // After this step, every guarded command and upgrade call sends error 101, but disconnect
        // still works because it uses only baseComm and the upgrade manager.
        if (acInsSet != null) {
            acInsSet.destroy();
            acInsSet = null;
        }
    }

    /**
     * @return Upgrade related interface.
     * @see UpDeviceControl
     */
    public UpDeviceControl getUpDeviceControl() {
        return upDeviceControl;
    }

    private void executeWithTimeout(CommandCacheInterface cacheInterface, String success, String... error) {
        // The success action is always placed first, followed by the error actions in the order
        // they were given.
        List<String> actionList = new ArrayList<>(1);
        actionList.add(success);
        actionList.addAll(Arrays.asList(error));
        // 4500L is the wait limit in milliseconds that every timed command in this class shares.
        commandCacheControl.commandExecuteInsSet(actionList, 4500L, cacheInterface);
    }

    private void executeWithoutTimeout(CommandCacheInterface cacheInterface, String success, String... error) {
        List<String> actionList = new ArrayList<>(1);
        actionList.add(success);
        actionList.addAll(Arrays.asList(error));
        // -1L is passed where executeWithTimeout passes 4500L, marking a wait with no time limit.
        commandCacheControl.commandExecuteInsSet(actionList, -1L, cacheInterface);
    }

    private void notifyInvalidState() {
        JSONObject jsonObject = new JSONObject();
        try {
            // The callback receives {"error_num":101,"description":"Invalid state."} as a JSON
            // string.
            jsonObject.put("error_num", 101);
            jsonObject.put("description", "Invalid state.");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        insCallback.onNotify(mac, deviceType, "error_po", jsonObject.toString());
    }

    private void notifyError(int errorNum, String error) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("error_num", errorNum);
            jsonObject.put("description", error);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Version-gate failures use this method with 403 and "Unsupported", reaching the listener
        // under the same "error_po" action as the invalid-state error.
        insCallback.onNotify(mac, deviceType, "error_po", jsonObject.toString());
    }
}
