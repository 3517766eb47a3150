/*
 * Controls a USB-connected ECG device by queuing each request on a per-device CommandCacheControl,
 * with the action names that end it. Short queries use a 4500 ms timeout, while sync, delete,
 * format, splice and filter requests are queued with -1 as the timeout. Errors go to the
 * InsCallback as "action_error" JSON through notifyError. A nested adapter, reached through
 * getUpDeviceControl, exposes firmware-upgrade steps; it and the two command classes below it read
 * the owner's package-private insSet and mac on every call rather than keeping copies.
 */
package com.ellelor.communication.control;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.commandcache.CommandCacheInterface;
import com.ellelor.communication.ins.DeviceInfoCallback;
import com.ellelor.communication.ins.ECG3USBInsSet;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.utils.FirmWare;
import com.ellelor.communication.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ECG3USBControl implements DeviceControl {
    private final String                    tag                   = "ECG3USBControl";
    private       Context                   context;
    /**
     * Package-private, like mac, so the nested upgrade classes can reach them through their owner
     * reference.
     */
    ECG3USBInsSet                           insSet;
    String                                  mac;
    private       String                    deviceType;
    private       InsCallback               insCallback;
    private       CommandCacheControl       commandCache;

    /**
     * Logs the message as a warning, then sends it with the given code; every invalid-state path
     * here uses 500. Because onNotify sits inside the try, a JSONException means the error is only
     * printed and no notify is sent.
     */
    void notifyError(int code, String msg) {
        Log.w(tag, msg);
        try {
            JSONObject json = new JSONObject();
            json.put("error_number", code);
            json.put("description", msg);
            insCallback.onNotify(mac, deviceType, "action_error", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Queues the command with a 4500 ms timeout
    void executeCommand(CommandCacheInterface cmd, String timeoutAction, String... notifyActions) {
        ArrayList<String> list = new ArrayList<>(1);
        list.add(timeoutAction);
        list.addAll(Arrays.asList(notifyActions));
        commandCache.commandExecuteInsSet(list, 4500L, cmd);
    }

    // Queues the command without a timeout
    private void executeCommandNoTimeout(CommandCacheInterface cmd, String timeoutAction, String... notifyActions) {
        // Builds the same list as executeCommand, with the timeout action first; only the timeout
        // argument differs, -1L instead of 4500L.
        ArrayList<String> list = new ArrayList<>(1);
        list.add(timeoutAction);
        list.addAll(Arrays.asList(notifyActions));
        commandCache.commandExecuteInsSet(list, -1L, cmd);
    }

    public ECG3USBControl(String username, BaseComm mComm, Context context, String mac, String deviceType, BaseCommCallback mBaseCommCallback, InsCallback insCallback) {
        this.context = context;
        this.mac = mac;
        this.deviceType = deviceType;
        insSet = new ECG3USBInsSet(username, mComm, context, mac, deviceType, mBaseCommCallback, insCallback);
        this.insCallback = insCallback;
        commandCache = new CommandCacheControl(mac, deviceType, "action_error");
        // Registers the cache under the mac, so the manager can look it up by device address.
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(mac, commandCache);
    }

    @Override
    public void init() {
        // Not queued: identify runs immediately, without a timeout or ending actions.
        insSet.identify();
    }

    public void getIdps() {
        if (insSet != null) {
            executeCommand(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.getIdps();
                }
            }, "action_get_idps", "action_error");
        } else {
            notifyError(500, "Invalid state.");
        }
    }

    public void syncData() {
        if (insSet != null) {
            // Three ending actions: the sync result, "action_delete_data" or an error, so a delete
            // notification can also end the sync command.
            executeCommandNoTimeout(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.syncData();
                }
            }, "action_sync_offline_data", "action_delete_data", "action_error");
        } else {
            notifyError(500, "Invalid state.");
        }
    }

    public void deleteAll() {
        if (insSet != null) {
            executeCommandNoTimeout(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.deleteAll();
                }
            }, "action_delete_data", "action_error");
        } else {
            notifyError(500, "Invalid state.");
        }
    }

    public void formatSDCard() {
        if (insSet != null) {
            executeCommandNoTimeout(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.formatSDCard();
                }
            }, "action_format_sdcard", "action_error");
        } else {
            notifyError(500, "Invalid state.");
        }
    }

    public void spliceWithFileNames(@NonNull final String[] filenames) {
        if (insSet != null) {
            // Only the array reference is captured, so changes the caller makes to it before the
            // queued command runs are what insSet receives.
            executeCommandNoTimeout(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.spliceWithFileNames(filenames);
                }
            }, "action_splicing_data", "action_error");
        } else {
            notifyError(500, "Invalid state.");
        }
    }

    public void getCacheData() {
        if (insSet != null) {
            executeCommandNoTimeout(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.getCacheData();
                }
            }, "action_get_cache_data", "action_error");
        } else {
            notifyError(500, "Invalid state.");
        }
    }

    public void deleteCacheData() {
        if (insSet != null) {
            // Like syncData, this also lists "action_delete_data" as an ending action after its
            // own cache-delete action.
            executeCommandNoTimeout(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.deleteCacheData();
                }
            }, "action_delete_cache_data", "action_delete_data", "action_error");
        } else {
            notifyError(500, "Invalid state.");
        }
    }

    @Deprecated
    @Override
    public void destroy() {

    }

    @Deprecated
    @Override
    public void disconnect() {
        // Releases the device through insSet.destroy rather than a comm disconnect; with no
        // instruction set it simply returns.
        if (insSet != null) {
            insSet.destroy();
        } else {
            return;
        }
    }

    public void getFilterDataByFileName(final String DataFileName, final String MarkFileName) {
        if (insSet != null) {
            executeCommandNoTimeout(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.getFilterDataByFileName(DataFileName, MarkFileName);
                }
            }, "action_get_filter_files", "action_error");
        } else {
            notifyError(500, "Invalid state.");
        }
    }

    /**
     * A field initializer runs before the constructor body assigns insSet; this works because the
     * adapter reads owner.insSet on each call instead of holding its own reference.
     */
    private UpDeviceControl upDeviceControl = new UpDeviceControlImpl(this);

    @Deprecated
    public UpDeviceControl getUpDeviceControl() {
        return upDeviceControl;
    }

    /**
     * Each upgrade step checks owner.insSet when it is called and reports error 500 through the
     * owner when it is missing.
     */
    static class UpDeviceControlImpl implements UpDeviceControl {
        final ECG3USBControl owner;
        private String currentMac;

        UpDeviceControlImpl(ECG3USBControl owner) {
            this.owner = owner;
        }

        public void setInformation(List info) {
            if (this.owner.insSet != null) {
                this.owner.insSet.setInfo((List) info);
            } else {
                this.owner.notifyError(500, "Invalid state.");
            }
        }

        public void setData(FirmWare firmWare, List list) {
            if (this.owner.insSet != null) {
                this.owner.insSet.setFirmWare(firmWare, (List) list);
            } else {
                this.owner.notifyError(500, "Invalid state.");
            }
        }

        public void startUpgrade() {
            if (this.owner.insSet != null) {
                // Queued with the 4500 ms timeout, it ends on finish, stop or
                // "action.device.error", a dotted name distinct from the "action_error" used by
                // the other commands.
                this.owner.executeCommand(new StartUpdateCommand(this), "action.up.device.finish.up", "action.up.device.stop.up", "action.device.error");
            } else {
                this.owner.notifyError(500, "Invalid state.");
            }
        }

        public void stopUpgrade() {
            if (this.owner.insSet != null) {
                this.owner.insSet.stopUpdate();
            } else {
                this.owner.notifyError(500, "Invalid state.");
            }
        }

        public void setCurrentState(boolean isUpgrade) {
            if (this.owner.insSet != null) {
                // The upgrade flag is stored per mac inside the instruction set; isUpgradeState
                // reads it back through getCurrentState.
                this.owner.insSet.setCurrentState(this.owner.mac, isUpgrade);
            } else {
                this.owner.notifyError(500, "Invalid state.");
            }
        }

        public void judgeUpgrade(DeviceInfoCallback deviceInfoCallback) {
            if (this.owner.insSet != null) {
                // The DeviceInfoCallback travels inside the queued command and is passed to
                // queryInformation only when the cache runs it; the command ends on the up-info
                // action or the device error.
                this.owner.executeCommand(new QueryInfoCommand(this, deviceInfoCallback), "action.up.device.up.info", "action.device.error");
            } else {
                this.owner.notifyError(500, "Invalid state.");
            }
        }

        public boolean isUpgradeState() {
            // Returns false when there is no instruction set, so a missing insSet reads as "not
            // upgrading" rather than as an error.
            if (this.owner.insSet == null || !this.owner.insSet.getCurrentState(this.owner.mac)) {
                return false;
            }
            return true;
        }

        public void setCurrentMac(String currentMac) {
            this.currentMac = currentMac;
        }

        public String getCurrentMac() {
            return this.currentMac;
        }
    }

    /**
     * Reads impl.owner.insSet when it runs, not when it is queued, so the null check in
     * startUpgrade covers only the moment of queuing.
     */
    static class StartUpdateCommand implements CommandCacheInterface {
        final UpDeviceControlImpl impl;

        StartUpdateCommand(UpDeviceControlImpl impl) {
            this.impl = impl;
        }

        public void commandListener() {
            this.impl.owner.insSet.startUpdate();
        }
    }

    /**
     * Holds the callback until the cache runs the command; like StartUpdateCommand, it resolves
     * insSet through the owner only at run time.
     */
    static class QueryInfoCommand implements CommandCacheInterface {
        final DeviceInfoCallback deviceInfoCallback;
        final UpDeviceControlImpl impl;

        QueryInfoCommand(UpDeviceControlImpl impl, DeviceInfoCallback deviceInfoCallback) {
            this.impl = impl;
            this.deviceInfoCallback = deviceInfoCallback;
        }

        public void commandListener() {
            this.impl.owner.insSet.queryInformation(this.deviceInfoCallback);
        }
    }
}
