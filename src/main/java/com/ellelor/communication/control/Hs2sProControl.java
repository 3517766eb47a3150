/*
 * Controls an hs2s-pro device by turning each public request into one instruction on an
 * Hs2sProInsSet, sent through a CommandCacheControl for this device. The constructor registers
 * that cache in the iHealthDevicesManager singleton under the device mac. Each request method
 * follows the same steps: an optional 32-character id check, then a null check on insSet, then
 * commandExecuteInsSet with a list of action names to wait for, a 4500L timeout and a callback.
 * That callback sends the instruction only when the cache calls it. Firmware upgrade calls go
 * through the nested UpDeviceControlImpl, which reaches back into this object's insSet,
 * commandCacheControl and mac.
 */
package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.commandcache.CommandCacheInterface;
import com.ellelor.communication.ins.DeviceInfoCallback;
import com.ellelor.communication.ins.Hs2sProInsSet;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.utils.FirmWare;
import com.ellelor.communication.utils.Log;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ihealth Control Layer class.   hs2s-pro
 */
public class Hs2sProControl implements DeviceControl {

    private static final String LOG_TAG = "Hs2sProControl";
    /**
     * Handed to the instruction set and the command cache, and put into every action_error
     * notification that checkId sends.
     */
    private final String deviceType;
    /**
     * Used only by disconnect, which closes the link for whatever mac is current at that moment.
     */
    private BaseComm baseComm;

    private Context context;
    private InsCallback insCallback;

    /**
     * Assigned once in the constructor and not reassigned in this class; the nested upgrade
     * classes read it through their control reference.
     */
    Hs2sProInsSet insSet;

    /**
     * Built with null as its third argument, unlike Hs3Control, which passes error_hs; the same
     * object is also stored in the manager's commandCacheControlMap.
     */
    CommandCacheControl commandCacheControl;

    /**
     * Current device address. setCurrentMac can change it after construction, which redirects
     * disconnect, getIDPS, checkId notifications and upgrade-state lookups, but not the command
     * cache, which keeps the constructor mac.
     */
    String mac;

    /**
     * Field initializers run before the constructor body, so insSet is still null when this is
     * built; that causes no problem because UpDeviceControlImpl reads control.insSet only when its
     * methods run.
     */
    private UpDeviceControlImpl upDeviceControl = new UpDeviceControlImpl(this);

    /****
     * Construction method
     *
     * @param context
     * @param mBaseComm
     * @param devmac
     * @param deviceType
     * @param mBaseCommCallback
     */
    public Hs2sProControl(Context context, BaseComm mBaseComm, String callbackId, String devmac, String deviceType, InsCallback insCallback, BaseCommCallback mBaseCommCallback) {

        this.deviceType = deviceType;
        this.context = context;
        this.mac = devmac;
        this.baseComm = mBaseComm;
        this.insCallback = insCallback;
        insSet = new Hs2sProInsSet(callbackId, mBaseComm, context, devmac, this.deviceType, mBaseCommCallback, insCallback);
        commandCacheControl = new CommandCacheControl(devmac, this.deviceType, null);

        // put replaces any cache already stored for the same mac, so a later control for that
        // device takes over the entry.
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(devmac, commandCacheControl);

    }
    //methodName: checkId
    //Checks the length of ID.
    //param: id
    //returns: true or false

    private boolean checkId(String id) {
        // Only the length is tested, so any 32 characters pass, and id must not be null or
        // length() throws. Example: a 31-character id sends action_error with error_num 1 to
        // insCallback and returns false, and the caller then queues nothing.
        if (id.length() != 32) {
            JSONObject json = new JSONObject();
            try {
                json.put("error_num", 1);
                json.put("describe", "Error,the length of ID must be 32.");
                insCallback.onNotify(mac, deviceType, "action_error", json.toString());
                return false;
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return true;
    }
    //Obtain basic information


    public void getDeviceInfo() {
        if (insSet == null)
            return;
        // The list names the actions the cache waits for, here the device-info reply plus the
        // shared action_error and action_communication_timeout; this method only queues the
        // request, and insSet.getDeviceInfo runs when the cache calls commandListener.
        commandCacheControl.commandExecuteInsSet(
                Arrays.asList("action_get_device_info",
                        "action_error",
                        "action_communication_timeout"),
                4500L,
                new CommandCacheInterface() {
                    @Override
                    public void commandListener() {
                        insSet.getDeviceInfo();
                    }
                });
    }
    //Battery  Level


    public void getBattery() {
        if (insSet == null)
            return;
        commandCacheControl.commandExecuteInsSet(
                Arrays.asList("battery_hs",
                        "action_error",
                        "action_communication_timeout"),
                4500L,
                new CommandCacheInterface() {
                    @Override
                    public void commandListener() {
                        insSet.getBattery();
                    }
                });
    }
    //setting units


    public void setUnit(final int unit) {
        if (insSet == null)
            return;
        // unit is passed on unchanged, with no range check in this class.
        commandCacheControl.commandExecuteInsSet(
                Arrays.asList("action_set_unit_success",
                        "action_error",
                        "action_communication_timeout"),
                4500L,
                new CommandCacheInterface() {
                    @Override
                    public void commandListener() {
                        insSet.setUnit(unit);
                    }
                });
    }
    //Set device broadcast mode


    public void setPowerSavingMode(final int mode) {
        if (insSet == null)
            return;
        commandCacheControl.commandExecuteInsSet(
                Arrays.asList("action_set_broadcast",
                        "action_error",
                        "action_communication_timeout"),
                4500L,
                new CommandCacheInterface() {
                    @Override
                    public void commandListener() {
                        // mode goes unchecked to setBroadcast, and the request waits on
                        // action_set_broadcast.
                        insSet.setBroadcast(mode);
                    }
                });
    }
    //get user info


    public void getUserInfo() {
        if (insSet == null)
            return;
        commandCacheControl.commandExecuteInsSet(
                Arrays.asList("action_get_user_info",
                        "action_error",
                        "action_communication_timeout"),
                4500L,
                new CommandCacheInterface() {
                    @Override
                    public void commandListener() {
                        insSet.getUserInfo();
                    }
                });
    }
    //create or update user information


    public void createOrUpdateUserInfo(final String id, final float weight, final int gender, final int age, final int height, final int impedance, final int bodybuilding) {
        // The id check comes before the insSet check, so a bad id reports action_error even when
        // insSet is null; weight, age, height and the other values are not validated here.
        if (!checkId(id))
            return;
        if (insSet == null)
            return;
        commandCacheControl.commandExecuteInsSet(
                Arrays.asList("action_create_or_update_user_info",
                        "action_error",
                        "action_communication_timeout"),
                4500L,
                new CommandCacheInterface() {
                    @Override
                    public void commandListener() {
                        // The trailing 1 is a fixed literal; only the other seven arguments come
                        // from the caller.
                        insSet.createOrUpdateUserInfo(id, weight, gender, age, height, impedance, bodybuilding, 1);
                    }
                });
    }
    //delete user


    public void deleteUserInfo(final String id) {
        if (!checkId(id))
            return;
        if (insSet == null)
            return;
        commandCacheControl.commandExecuteInsSet(
                Arrays.asList("action_delete_user_info",
                        "action_error",
                        "action_communication_timeout"),
                4500L,
                new CommandCacheInterface() {
                    @Override
                    public void commandListener() {
                        insSet.deleteUserInfo(id);
                    }
                });
    }
    //assign guest users


    public void specifyTouristUsers() {
        if (insSet == null)
            return;
        // Waits on the same action_specify_users as specifyOnlineUsers, so both requests end on
        // one action name.
        commandCacheControl.commandExecuteInsSet(
                Arrays.asList("action_specify_users",
                        "action_error",
                        "action_communication_timeout"),
                4500L,
                new CommandCacheInterface() {
                    @Override
                    public void commandListener() {
                        insSet.specifyTouristUsers();
                    }
                });
    }
    //assign online users


    public void specifyOnlineUsers(final String id, final float weight, final int gender, final int age, final int height, final int impedance, final int bodybuilding) {
        if (!checkId(id))
            return;
        if (insSet == null)
            return;
        commandCacheControl.commandExecuteInsSet(
                Arrays.asList("action_specify_users",
                        "action_error",
                        "action_communication_timeout"),
                4500L,
                new CommandCacheInterface() {
                    @Override
                    public void commandListener() {
                        insSet.specifyOnlineUsers(id, weight, gender, age, height, impedance, bodybuilding, 1);
                    }
                });
    }
    //view offline data Item


    public void getOfflineDataCount(final String userId) {
        if (!checkId(userId))
            return;

        if (insSet == null)
            return;
        commandCacheControl.commandExecuteInsSet(
                Arrays.asList("action_history_data_num",
                        "action_error",
                        "action_communication_timeout"),
                4500L,
                new CommandCacheInterface() {
                    @Override
                    public void commandListener() {
                        insSet.getOfflineDataCount(userId);
                    }
                });
    }
    //get offline data


    public void getOfflineData(final String id) {
        if (!checkId(id))
            return;
        if (insSet == null)
            return;
        commandCacheControl.commandExecuteInsSet(
                Arrays.asList("action_history_data",
                        "action_error",
                        "action_communication_timeout"),
                4500L,
                new CommandCacheInterface() {
                    @Override
                    public void commandListener() {
                        insSet.getOfflineData(id);
                    }
                });
    }
    //delete offline data


    public void deleteOfflineData(final String id) {
        if (!checkId(id))
            return;
        if (insSet == null)
            return;
        commandCacheControl.commandExecuteInsSet(
                Arrays.asList("action_delete_history_data",
                        "action_error",
                        "action_communication_timeout"),
                4500L,
                new CommandCacheInterface() {
                    @Override
                    public void commandListener() {
                        insSet.deleteOfflineData(id);
                    }
                });
    }
    //obtain anonymous data entries


    public void getAnonymousDataCount() {
        if (insSet == null)
            return;
        // Count, read and delete of anonymous data are three separate queued requests; nothing in
        // this class links them or enforces an order.
        commandCacheControl.commandExecuteInsSet(
                Arrays.asList("action_anonymous_data_num",
                        "action_error",
                        "action_communication_timeout"),
                4500L,
                new CommandCacheInterface() {
                    @Override
                    public void commandListener() {
                        insSet.getAnonymousDataCount();
                    }
                });
    }
    //obtain anonymous data


    public void getAnonymousData() {
        if (insSet == null)
            return;
        commandCacheControl.commandExecuteInsSet(
                Arrays.asList("action_anonymous_data",
                        "action_error",
                        "action_communication_timeout"),
                4500L,
                new CommandCacheInterface() {
                    @Override
                    public void commandListener() {
                        insSet.getAnonymousData();
                    }
                });
    }
    //delete anonymous data


    public void deleteAnonymousData() {
        if (insSet == null)
            return;
        commandCacheControl.commandExecuteInsSet(
                Arrays.asList("action_delete_anonymous_data",
                        "action_error",
                        "action_communication_timeout"),
                4500L,
                new CommandCacheInterface() {
                    @Override
                    public void commandListener() {
                        insSet.deleteAnonymousData();
                    }
                });
    }

    //start heart rate mode


    public void startHeartRateMode() {
        if (insSet == null)
            return;
        commandCacheControl.commandExecuteInsSet(
                Arrays.asList("action_start_heartrate_measure",
                        "action_error",
                        "action_communication_timeout"),
                4500L,
                new CommandCacheInterface() {
                    @Override
                    public void commandListener() {
                        insSet.startHeartRateMode();
                    }
                });
    }
    //stop the heart rate model


    public void stopHeartRateMode() {
        if (insSet == null)
            return;

        commandCacheControl.commandExecuteInsSet(
                Arrays.asList("action_stop_heartrate_measure",
                        "action_error",
                        "action_communication_timeout"),
                4500L,
                new CommandCacheInterface() {
                    @Override
                    public void commandListener() {
                        // Logged at error level when the cache dispatches the stop request, just
                        // before the instruction is sent.
                        Log.e(LOG_TAG, "stopHeartRateMode");
                        insSet.stopHeartRateMode();
                    }
                });
    }
    //device mode of light


    public void setBleLight() {
        if (insSet == null)
            return;

        commandCacheControl.commandExecuteInsSet(
                Arrays.asList("action_set_ble_light",
                        "action_error",
                        "action_communication_timeout"),
                4500L,
                new CommandCacheInterface() {
                    @Override
                    public void commandListener() {
                        insSet.setBleLight();
                    }
                });
    }

    /**
     * Queued like the other requests, with no id check and no confirmation step in this class.
     */
    public void restoreFactorySettings() {
        if (insSet == null)
            return;

        commandCacheControl.commandExecuteInsSet(
                Arrays.asList("action_restore_factory_settings",
                        "action_error",
                        "action_communication_timeout"),
                4500L,
                new CommandCacheInterface() {
                    @Override
                    public void commandListener() {
                        insSet.restoreFactorySettings();
                    }
                });
    }

    /**
     * Returns the same instance for the whole life of this control.
     */
    public UpDeviceControl getUpDeviceControl() {
        return upDeviceControl;
    }

    @Override
    public void init() {
        // Only sends identify; it does not go through the command cache.
        if (insSet != null) {
            insSet.identify();
        }
    }

    @Override
    public void disconnect() {
        // Uses the current mac, so after setCurrentMac it disconnects the new address.
        if (baseComm != null)
            baseComm.disconnect(mac);
    }

    @Override
    public void destroy() {
        // Only disconnects: the cache stays in commandCacheControlMap and insSet is kept.
        disconnect();
    }


    /**
     * Get devices IDPS
     * @return
     */
    public String getIDPS() {
        // The IDPS is looked up in the manager by the current mac; this class stores none itself.
        iHealthDevicesManager iHealthDevicesManager = com.ellelor.communication.manager.iHealthDevicesManager.getInstance();
        String idps = iHealthDevicesManager.getDevicesIDPS(mac);
        return idps;
    }

    /**
     * A static nested class with an explicit back reference, so each method reads control.insSet,
     * control.mac and control.commandCacheControl at the time it is called.
     */
    static class UpDeviceControlImpl implements UpDeviceControl {
        final Hs2sProControl control;

        UpDeviceControlImpl(Hs2sProControl control) {
            this.control = control;
        }

        /**
         * Set upgrade information
         *
         * @param info
         */

        @Override
        public void setInformation(List info) {
            // Set directly on the instruction set without the command cache, as are setData,
            // stopUpgrade and setCurrentState.
            control.insSet.setInfo(info);
        }

        /**
         * Set the firmware
         *
         * @param data
         * @param listData
         */

        @Override
        public void setData(FirmWare data, List listData) {
            control.insSet.setFirmWare(data, listData);
        }

        /**
         * start upgrade
         */

        @Override
        public void startUpgrade() {
            // Waits on four actions with a timeout of -1L instead of the 4500L used by the
            // requests above; StartUpgradeCallback sends startUpdate when the cache dispatches it.
            control.commandCacheControl.commandExecuteInsSet(Arrays.asList(
                    "action.up.device.finish.up", "action.up.device.stop.up",
                    "action.device.error", "error_bp")
                    , -1L, new StartUpgradeCallback(this));

        }

        /**
         * stop upgrade
         */
        @Override
        public void stopUpgrade() {
            // Sent directly rather than queued, so it does not wait behind the startUpgrade
            // request in the cache.
            control.insSet.stopUpdate();
        }

        /**
         * Set the upgrade state
         *
         * @param upState
         */

        @Override
        public void setCurrentState(boolean upState) {
            // The state is kept per mac in the instruction set, and isUpgradeState reads it back
            // with the same control.mac.
            control.insSet.setCurrentState(control.mac, upState);
        }

        /**
         * Judge the upgrade
         *
         * @param callback
         */

        @Override
        public void judgeUpgrade(DeviceInfoCallback callback) {

            // Only two actions end this wait, without the action_communication_timeout used by the
            // other requests; the caller's callback reaches queryInformation when the cache
            // dispatches.
            control.commandCacheControl.commandExecuteInsSet(Arrays.asList(
                    "action.up.device.up.info",
                    "action.device.error")
                    , 4500L, new JudgeUpgradeCallback(this, callback));
        }

        @Override
        public boolean isUpgradeState() {
            // Returns false when insSet is null, otherwise what getCurrentState reports for the
            // current mac, so a setCurrentMac call changes which state is read.
            if (null != control.insSet && control.insSet.getCurrentState(control.mac)) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Set the current mac
         *
         * @param mac
         */

        @Override
        public void setCurrentMac(String mac) {
            // Rewrites the outer control's mac; the cache and its map entry stay under the mac
            // given to the constructor.
            control.mac = mac;
        }

        /**
         * Get the current mac
         *
         * @return
         */

        @Override
        public String getCurrentMac() {
            return control.mac;
        }

        /**
         * Holds impl explicitly and dereferences impl.control.insSet only when the cache calls
         * commandListener.
         */
        static class StartUpgradeCallback implements CommandCacheInterface {
            final UpDeviceControlImpl impl;

            StartUpgradeCallback(UpDeviceControlImpl upDeviceControlImpl) {
                impl = upDeviceControlImpl;
            }

            @Override
            public void commandListener() {
                impl.control.insSet.startUpdate();
            }
        }

        /**
         * Keeps the caller's DeviceInfoCallback until dispatch, then passes it to
         * queryInformation.
         */
        static class JudgeUpgradeCallback implements CommandCacheInterface {

            final UpDeviceControlImpl impl;
            final DeviceInfoCallback callback;

            JudgeUpgradeCallback(UpDeviceControlImpl upDeviceControlImpl, DeviceInfoCallback callback) {
                impl = upDeviceControlImpl;
                this.callback = callback;
            }

            @Override
            public void commandListener() {
                impl.control.insSet.queryInformation(callback);
            }
        }
    }
}
