/*
 * Controls one scale device through Hs2sInsSet, sending each request through a CommandCacheControl
 * registered in the manager's map under the MAC. Each request passes the cache a list: the
 * operation's notify type, then "action_error" and "action_communication_timeout". It also passes
 * a 4500 ms timeout and a listener that issues the instruction when the cache runs it. The request
 * methods return silently when insSet is null. Several that take a user ID first require it to be
 * 16 characters. Creating or updating a user and specifying an online user read the hardware
 * version from the device's IDPS JSON and pick the HR variant for 6.0.0 and above. A nested
 * UpDeviceControl drives firmware upgrade through the same insSet and cache.
 */
package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.commandcache.CommandCacheInterface;
import com.ellelor.communication.ins.DeviceInfoCallback;
import com.ellelor.communication.ins.Hs2sInsSet;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.utils.FirmWare;
import com.ellelor.communication.utils.Log;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Hs2sControl implements  DeviceControl {

    /**
     * These three fields are package-visible because the nested UpgradeControl2 reads them. Its
     * setCurrentMac also overwrites mac.
     */
    CommandCacheControl commandCache;
    Hs2sInsSet insSet;
    String mac;

    private Context context;
    private BaseComm comm;
    private final String deviceType;
    private InsCallback callback;
    /**
     * Written by createOrUpdateUserInfo and specifyOnlineUsers. The listeners read it when the
     * cache runs them, not when the request was made.
     */
    private String hardwareVersion;


    public Hs2sControl(Context context,
                       BaseComm cmd,
                       String userName,
                       String mac,
                       String deviceType,
                       InsCallback callback,
                       BaseCommCallback mCommunicationCallback) {

        this.deviceType = deviceType;
        this.context = context;
        this.mac = mac;
        this.comm = cmd;
        this.callback = callback;
        insSet = new Hs2sInsSet(userName, cmd, context, mac, deviceType, mCommunicationCallback, callback);
        commandCache = new CommandCacheControl(mac, deviceType, null);
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(mac, commandCache);
    }

    /**
     * Returns false and sends error_num 1 under "action_error" when the ID is not exactly 16
     * characters. For example, a 15-character ID notifies and returns false, and a 16-character
     * one returns true with no notice.
     */
    private boolean checkIdLength(String ID) {
        if (ID.length() != 16) {
            JSONObject object = new JSONObject();
            try {
                object.put("error_num", 1);
                object.put("describe", "Error,the length of ID must be 16.");
                callback.onNotify(mac, deviceType, "action_error", object.toString());
                return false;
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return true;
    }

    /**
     * Returns 1 when the version contains a digit.digit.digit pattern and its weighted sum is at
     * least 600, and -1 otherwise. Any string without that pattern, including "", also gives -1.
     */
    private int checkFirmware(String firmwareVersion) {
        Pattern p = Pattern.compile("\\d\\.\\d\\.\\d");
        Matcher m = p.matcher(firmwareVersion);
        if (m.find()) {
            String[] fw = firmwareVersion.split("\\.");
            Log.i("Bg1sControl", "checkFirmware: " + firmwareVersion);
            // The weighted sum is first part × 100 + second × 10 + third. "6.0.0" gives 600 and
            // returns 1; "5.9.9" gives 599 and returns -1. The parts come from splitting the whole
            // string on dots, not from the matched text.
            int fws = Integer.parseInt(fw[0]) * 100 + Integer.parseInt(fw[1]) * 10 + Integer.parseInt(fw[2]);
            if (fws >= 600) {
                return 1;
            } else {
                return -1;
            }
        } else {
            return -1;
        }

    }

    public void getDeviceInfo() {
        if (insSet == null) {
            return;
        }
        // This notify-list pattern repeats in every request below, with only the first type and
        // the instruction changing.
        commandCache.commandExecuteInsSet(Arrays.asList(
                new String[]{"action_get_device_info", "action_error","action_communication_timeout"}), 4500L, new CommandCacheInterface() {
            @Override
            public void commandListener() {
                insSet.getDeviceInfo();
            }
        });
    }


    public void getBattery() {
        if (insSet == null) {
            return;
        }
        commandCache.commandExecuteInsSet(Arrays.asList(
                new String[]{"battery_hs", "action_error","action_communication_timeout"}), 4500L, new CommandCacheInterface() {
            @Override
            public void commandListener() {
                insSet.getBattery();
            }
        });
    }

    public void setUnit(final int unit) {
        if (insSet == null) {
            return;
        }
        commandCache.commandExecuteInsSet(Arrays.asList(new String[]{"action_set_unit_success", "action_error","action_communication_timeout"}), 4500L, new CommandCacheInterface() {
            @Override
            public void commandListener() {
                insSet.setUnit(unit);
            }
        });
    }

    public void getUserInfo() {
        if (insSet == null) {
            return;
        }
        commandCache.commandExecuteInsSet(Arrays.asList(new String[]{"action_get_user_info", "action_error","action_communication_timeout"}), 4500L, new CommandCacheInterface() {
            @Override
            public void commandListener() {
                insSet.getUserInfo();
            }
        });
    }

    public void createOrUpdateUserInfo(final String id, final float weight, final int gender, final int age,
                                       final int height, final int impedance, final int bodybuilding) {
        // The ID length is checked before the IDPS lookup, so a bad ID ends the call without
        // touching hardwareVersion.
        if (!checkIdLength(id)) {
            return;
        }
        // The hardware version is read from the device's IDPS JSON. If parsing fails,
        // hardwareVersion is cleared and the non-HR variant is used.
        String idps = iHealthDevicesManager.getInstance().getDevicesIDPS(mac);
        try {
            JSONObject json = new JSONObject(idps);
            hardwareVersion = json.getString("hardwareversion");
        } catch (JSONException e) {
            e.printStackTrace();
            hardwareVersion = "";
        }
        // The null check comes after the IDPS read, so hardwareVersion is updated even when no
        // command is sent.
        if (insSet == null) {
            return;
        }

        commandCache.commandExecuteInsSet(Arrays.asList(
                new String[]{"action_create_or_update_user_info", "action_error","action_communication_timeout"}), 4500L, new CommandCacheInterface() {
            @Override
            public void commandListener() {
                // A positive result selects the HR variant, which takes an extra trailing argument
                // of 1. Otherwise the plain variant gets the same seven values.
                if (checkFirmware(hardwareVersion) > 0) {
                    insSet.createOrUpdateUserInfoHR(id, weight, gender, age, height, impedance, bodybuilding, 1);
                } else {
                    insSet.createOrUpdateUserInfo(id, weight, gender, age, height, impedance, bodybuilding);
                }
            }
        });
    }

    public void deleteUserInfo(final String id) {
        if (!checkIdLength(id)) {
            return;
        }
        if (insSet == null) {
            return;
        }

        commandCache.commandExecuteInsSet(Arrays.asList(
                new String[]{"action_delete_user_info", "action_error","action_communication_timeout"}), 4500L, new CommandCacheInterface() {
            @Override
            public void commandListener() {
                insSet.deleteUserInfo(id);
            }
        });
    }

    public void specifyTouristUsers() {
        if (insSet == null) {
            return;
        }
        // Uses the same "action_specify_users" completion type as specifyOnlineUsers.
        commandCache.commandExecuteInsSet(Arrays.asList(
                new String[]{"action_specify_users", "action_error","action_communication_timeout"}), 4500L, new CommandCacheInterface() {
            @Override
            public void commandListener() {
                insSet.specifyTouristUsers();
            }
        });
    }

    /**
     * Follows the same ID check, IDPS read and HR-or-plain choice as createOrUpdateUserInfo, but
     * with the specify-online instructions.
     */
    public void specifyOnlineUsers(final String id, final float weight, final int gender, final int age,
                                   final int height, final int impedance, final int bodybuilding) {
        if (!checkIdLength(id)) {
            return;
        }
        String idps = iHealthDevicesManager.getInstance().getDevicesIDPS(mac);
        try {
            JSONObject json = new JSONObject(idps);
            hardwareVersion = json.getString("hardwareversion");
        } catch (JSONException e) {
            e.printStackTrace();
            hardwareVersion = "";
        }
        if (insSet == null) {
            return;
        }

        commandCache.commandExecuteInsSet(Arrays.asList(
                new String[]{"action_specify_users", "action_error","action_communication_timeout"}), 4500L, new CommandCacheInterface() {
            @Override
            public void commandListener() {
                if (checkFirmware(hardwareVersion) > 0) {
                    insSet.specifyOnlineUsersHR(id, weight, gender, age, height,
                            impedance, bodybuilding, 1);
                } else {
                    insSet.specifyOnlineUsers(id, weight, gender, age, height, impedance,
                            bodybuilding);
                }
            }
        });
    }

    /**
     * No length check is made on these IDs. The varargs array goes to insSet as it is, and a call
     * with no arguments passes a zero-length array.
     */
    public void getOfflineDataCount(final String... IDArray) {
        if (insSet == null) {
            return;
        }
        commandCache.commandExecuteInsSet(Arrays.asList(
                new String[]{"action_history_data_num", "action_error","action_communication_timeout"}), 4500L, new CommandCacheInterface() {
            @Override
            public void commandListener() {
                insSet.getOfflineDataCount(IDArray);
            }
        });
    }

    public void getOfflineData(final String ID) {
        // The ID is checked before the null check, so a bad ID is reported even when insSet is
        // null.
        if (!checkIdLength(ID)) {
            return;
        }
        if (insSet == null) {
            return;
        }
        commandCache.commandExecuteInsSet(Arrays.asList(
                new String[]{"action_history_data", "action_error","action_communication_timeout"}), 4500L, new CommandCacheInterface() {
            @Override
            public void commandListener() {
                insSet.getOfflineData(ID);
            }
        });
    }

    public void deleteOfflineData(final String ID) {
        // The ID must pass the 16-character check before the delete command is queued.
        if (!checkIdLength(ID)) {
            return;
        }
        if (insSet == null) {
            return;
        }

        commandCache.commandExecuteInsSet(Arrays.asList(
                new String[]{"action_delete_history_data", "action_error","action_communication_timeout"}), 4500L, new CommandCacheInterface() {
            @Override
            public void commandListener() {
                insSet.deleteOfflineData(ID);
            }
        });
    }

    public void getAnonymousDataCount() {
        if (insSet == null) {
            return;
        }

        commandCache.commandExecuteInsSet(Arrays.asList(
                new String[]{"action_anonymous_data_num", "action_error","action_communication_timeout"}), 4500L, new CommandCacheInterface() {
            @Override
            public void commandListener() {
                insSet.getAnonymousDataCount();
            }
        });
    }

    public void getAnonymousData() {
        if (insSet == null) {
            return;
        }
        commandCache.commandExecuteInsSet(Arrays.asList(
                new String[]{"action_anonymous_data", "action_error","action_communication_timeout"}), 4500L, new CommandCacheInterface() {
            @Override
            public void commandListener() {
                insSet.getAnonymousData();
            }
        });
    }

    public void deleteAnonymousData() {
        if (insSet == null) {
            return;
        }
        commandCache.commandExecuteInsSet(Arrays.asList(
                new String[]{"action_delete_anonymous_data", "action_error","action_communication_timeout"}), 4500L, new CommandCacheInterface() {
            @Override
            public void commandListener() {
                insSet.deleteAnonymousData();
            }
        });
    }

    public void startHeartRateMode() {
        if (insSet == null) {
            return;
        }

        // Completion is signalled by "action_start_heartrate_measure" or one of the shared error
        // types.
        commandCache.commandExecuteInsSet(Arrays.asList(
                new String[]{"action_start_heartrate_measure", "action_error","action_communication_timeout"}), 4500L, new CommandCacheInterface() {
            @Override
            public void commandListener() {
                insSet.startHeartRateMode();
            }
        });
    }

    public void stopHeartRateMode() {
        if (insSet == null) {
            return;
        }
        // Uses its own completion type, separate from the start command's.
        commandCache.commandExecuteInsSet(Arrays.asList(
                new String[]{"action_stop_heartrate_measure", "action_error","action_communication_timeout"}), 4500L, new CommandCacheInterface() {
            @Override
            public void commandListener() {
                Log.e("Bg1sControl", "stopHeartRateMode");
                insSet.stopHeartRateMode();
            }
        });
    }

    public void setBleLight() {
        if (insSet == null) {
            return;
        }

        commandCache.commandExecuteInsSet(Arrays.asList(
                new String[]{"action_set_ble_light", "action_error","action_communication_timeout"}), 4500L, new CommandCacheInterface() {
            @Override
            public void commandListener() {
                insSet.setBleLight();
            }
        });
    }

    public void restoreFactorySettings() {
        if (insSet == null) {
            return;
        }

        // Sent through the same 4500 ms queued path as any other request.
        commandCache.commandExecuteInsSet(Arrays.asList(
                new String[]{"action_restore_factory_settings", "action_error","action_communication_timeout"}), 4500L, new CommandCacheInterface() {
            @Override
            public void commandListener() {
                insSet.restoreFactorySettings();
            }
        });
    }

    /**
     * Created during field initialization, before the constructor sets insSet. The nested methods
     * read insSet only when called.
     */
    private UpDeviceControl upDeviceControl = new UpgradeControl2(this);

    public UpDeviceControl getUpDeviceControl() {
        return upDeviceControl;
    }

    /**
     * Only isUpgradeState checks for a null insSet. The other upgrade methods dereference
     * control.insSet directly, so they need it to be set.
     */
    static class UpgradeControl2 implements UpDeviceControl {

        final Hs2sControl control;

        UpgradeControl2(Hs2sControl control) {
            this.control = control;
        }

        @Override
        public void setInformation(List info) {
            control.insSet.setInfo(info);
        }

        @Override
        public void setData(FirmWare firmWare, List data) {
            control.insSet.setFirmWare(firmWare, data);
        }

        @Override
        public void startUpgrade() {
            // Waits with no timeout. The command ends on finish, stop, device error, or
            // "error_bp", which is also in the list.
            control.commandCache.commandExecuteInsSet(Arrays.asList(new String[]{"action.up.device.finish.up",
                            "action.up.device.stop.up", "action.device.error", "error_bp"}), -1L,
                    new StartUpgradeCommand(this));
        }

        static class StartUpgradeCommand implements CommandCacheInterface {
            final UpgradeControl2 upgradeControl;

            StartUpgradeCommand(UpgradeControl2 upgradeControl) {
                this.upgradeControl = upgradeControl;
            }

            @Override
            public void commandListener() {
                upgradeControl.control.insSet.startUpdate();
            }
        }


        @Override
        public void stopUpgrade() {
            control.insSet.stopUpdate();
        }

        @Override
        public void setCurrentState(boolean state) {
            control.insSet.setCurrentState(control.mac, state);
        }

        @Override
        public void judgeUpgrade(DeviceInfoCallback callback) {
            // The information query uses the 4500 ms timeout and ends on the up-info or
            // device-error type.
            control.commandCache.commandExecuteInsSet(Arrays.asList(new String[]{"action.up.device.up.info", "action.device.error"}),
                    4500L, new QueryInfoCommand(this, callback));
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
            // The short-circuit returns false instead of reading state when insSet is null.
            return null != control.insSet && control.insSet.getCurrentState(control.mac);
        }

        @Override
        public void setCurrentMac(String mac) {
            // Writes the outer control's mac. Later disconnects, IDPS lookups, upgrade state and
            // notifications all use the new value.
            control.mac = mac;
        }

        @Override
        public String getCurrentMac() {
            return control.mac;
        }
    }

    @Override
    public void init() {
        if (insSet != null) {
            insSet.identify();
        }
    }

    @Override
    public void disconnect() {
        // Checks comm for null; the link for the current mac is disconnected only if comm is set.
        if (comm != null) {
            comm.disconnect(mac);
        }
    }

    @Override
    public void destroy() {
        // Only disconnects; insSet and the registered cache remain in place.
        disconnect();
    }

    public String getIDPS() {
        // Returns the manager's IDPS string for the current mac, the same source the hardware
        // version is read from.
        return iHealthDevicesManager.getInstance().getDevicesIDPS(mac);
    }
}
