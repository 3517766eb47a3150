/*
 * Drives one scale-type device through an A6InsSet. Every request goes through a per-device
 * CommandCacheControl, which is registered in the manager's map under the MAC. A request builds a
 * list of notify types: the operation's own type first, then alternatives such as "error_hs". It
 * passes that list to the cache with a 4500 ms timeout, or -1 for none, and a listener that sends
 * the real instruction when the cache runs it. Once destroy has cleared insSet, guarded requests
 * report error 101 through the InsCallback instead. A nested UpDeviceControl handles firmware
 * upgrade against the same insSet and cache.
 */
package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.commandcache.CommandCacheInterface;
import com.ellelor.communication.ins.A6InsSet;
import com.ellelor.communication.ins.DeviceInfoCallback;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.manager.iHealthDevicesUpgradeManager;
import com.ellelor.communication.utils.FirmWare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Hs2Control implements DeviceControl {

    private final String deviceType;
    /**
     * Package-visible so the nested upgrade control can reach it. It is set to null by destroy,
     * and the guarded methods test it before each use.
     */
    A6InsSet insSet;

    private CommandCacheControl commandCache;
    private BaseComm comm;
    private InsCallback callback;
    String mac;

    public Hs2Control(String userName,
                      Context context,
                      BaseComm comm,
                      String mac,
                      String deviceType,
                      BaseCommCallback mCommunicationCallback,
                      InsCallback callback) {
        this.comm = comm;
        this.mac = mac;
        this.deviceType = deviceType;
        this.callback = callback;
        this.insSet = new A6InsSet(userName, context, comm, mac, deviceType, mCommunicationCallback, callback);
        this.commandCache = new CommandCacheControl(mac, deviceType, "error_hs");
        // Registered in the manager's map, keyed by this device's MAC.
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(mac, commandCache);
    }

    /**
     * Builds the notify list from the first type plus the varargs. For getBattery the list is
     * ["battery_hs", "error_hs"], sent with a 4500 ms timeout. The initial capacity of 1 only
     * sizes the list at the start; addAll grows it as needed.
     */
    private void executeCommand(CommandCacheInterface commandListener, String notifyType, String... other) {
        List<String> data = new ArrayList<>(1);
        data.add(notifyType);
        data.addAll(Arrays.asList(other));
        commandCache.commandExecuteInsSet(data, 4500L, commandListener);
    }

    /**
     * Same list building as executeCommand, but it passes -1 as the timeout. startUpgrade is the
     * caller in this file.
     */
    final void executeCommandNoTimeout(CommandCacheInterface commandListener, String notifyType, String... other) {
        List<String> data = new ArrayList<>(1);
        data.add(notifyType);
        data.addAll(Arrays.asList(other));
        commandCache.commandExecuteInsSet(data, -1L, commandListener);
    }

    /**
     * Reports error 101, "Invalid state.", under the "error_hs" type for this MAC and device type.
     * It is the fallback for every guarded method once insSet is null.
     */
    private void notifyInvalidState() {
        JSONObject object = new JSONObject();
        try {
            object.put("error_num", 101);
            object.put("error_description", "Invalid state.");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callback.onNotify(mac, deviceType, "error_hs", object.toString());
    }

    public void getBattery() {
        if (null != insSet) {
            executeCommand(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.getBattery();
                }
            }, "battery_hs", "error_hs");
        } else {
            notifyInvalidState();
        }
    }

    public void getOfflineData() {
        if (null != insSet) {
            executeCommand(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    // The offline-data request is sent as stopLink(2). Its command ends on a
                    // complete notice, a no-history notice or "error_hs".
                    insSet.stopLink(2);
                }
            }, "action_historical_data_complete_hs", "action_no_historical_data", "error_hs");
        } else {
            notifyInvalidState();
        }
    }

    public void measureOnline(final int unit, final int userId) {
        if (null != insSet) {
            executeCommand(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    // Unit and user id are stored on insSet inside the listener, just before
                    // stopLink(1). Both therefore happen only when the cache runs the command, not
                    // when measureOnline is called.
                    insSet.setUnitAndUserId(unit, userId);
                    insSet.stopLink(1);
                }
            }, "ready_measure_hs", "online_result_hs", "error_hs");
        } else {
            notifyInvalidState();
        }
    }

    @Override
    public void init() {
        insSet.identify();
    }

    @Override
    public void disconnect() {
        // If an upgrade is in progress for this MAC and device type, the upgrade is stopped and
        // the link is not disconnected here.
        if (iHealthDevicesUpgradeManager.getInstance().isUpgradeState(mac, deviceType)) {
            iHealthDevicesUpgradeManager.getInstance().stopUpgrade(mac, deviceType);
        } else {
            comm.disconnect(mac);
        }
    }

    /**
     * Field initializers run before the constructor body, so UpgradeControl2 is built while insSet
     * is still null. It reads insSet only when its methods are called later.
     */
    private UpDeviceControl upDeviceControl = new UpgradeControl2(this);

    public UpDeviceControl getUpDeviceControl() {
        return upDeviceControl;
    }

    /**
     * Holds an explicit reference to the outer control. Each method except the MAC accessors
     * checks control.insSet and otherwise falls back to notifyInvalidState.
     */
    static class UpgradeControl2 implements UpDeviceControl {

        final Hs2Control control;
        /**
         * This nested object's own MAC field, set only by setCurrentMac. setCurrentState and
         * isUpgradeState use control.mac instead.
         */
        String mac;

        UpgradeControl2(Hs2Control control) {
            this.control = control;
        }

        @Override
        public void setInformation(List info) {
            if (null != control.insSet) {
                control.insSet.setInfo(info);
            } else {
                control.notifyInvalidState();
            }
        }

        @Override
        public void setData(FirmWare firmWare, List data) {
            if (null != control.insSet) {
                control.insSet.setFirmWare(firmWare, data);
            } else {
                control.notifyInvalidState();
            }
        }

        @Override
        public void startUpgrade() {
            if (null != control.insSet) {
                // Runs with no timeout. The command ends on the finish, stop or device-error
                // notify type.
                control.executeCommandNoTimeout(new StartUpgradeCommand(this), "action.up.device.finish.up",
                        "action.up.device.stop.up", "action.device.error");
            } else {
                control.notifyInvalidState();
            }
        }

        static class StartUpgradeCommand implements CommandCacheInterface {

            final UpgradeControl2 upgradeControl;

            StartUpgradeCommand(UpgradeControl2 upgradeControl) {
                this.upgradeControl = upgradeControl;
            }

            @Override
            public void commandListener() {
                // Runs when the cache dispatches the command, which can be after the null check in
                // startUpgrade was made.
                upgradeControl.control.insSet.startUpdate();
            }
        }

        @Override
        public void stopUpgrade() {
            if (null != control.insSet) {
                control.insSet.stopUpdate();
            } else {
                control.notifyInvalidState();
            }
        }

        @Override
        public void setCurrentState(boolean state) {
            if (null != control.insSet) {
                control.insSet.setCurrentState(control.mac, state);
            } else {
                control.notifyInvalidState();
            }
        }

        @Override
        public void judgeUpgrade(DeviceInfoCallback callback) {
            if (null != control.insSet) {
                // The information query uses the normal 4500 ms timeout and ends on the up-info or
                // device-error type.
                control.executeCommand(new QueryInfoCommand(this, callback), "action.up.device.up.info", "action.device.error");
            } else {
                control.notifyInvalidState();
            }
        }

        static class QueryInfoCommand implements CommandCacheInterface {

            final UpgradeControl2 upgradeControl;
            final DeviceInfoCallback callback;

            QueryInfoCommand(UpgradeControl2 upgradeControl, DeviceInfoCallback callback) {
                this.upgradeControl = upgradeControl;
                this.callback = callback;
            }

            @Override
            public void commandListener() {
                upgradeControl.control.insSet.queryInformation(callback);
            }
        }

        @Override
        public boolean isUpgradeState() {
            // The short-circuit returns false after destroy instead of reading state from a null
            // insSet.
            return null != control.insSet && control.insSet.getCurrentState(control.mac);
        }

        @Override
        public void setCurrentMac(String mac) {
            this.mac = mac;
        }

        @Override
        public String getCurrentMac() {
            return mac;
        }
    }

    @Deprecated
    @Override
    public void destroy() {
        // Guarded, so a second call does nothing. After this the guarded request methods report
        // error 101.
        if (null != insSet) {
            insSet.destroy();
            insSet = null;
        }
    }
}
