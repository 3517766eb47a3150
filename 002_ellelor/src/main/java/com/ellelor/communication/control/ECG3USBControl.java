package com.ellelor.communication.control;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.commandcache.CommandCacheInterface;
import com.ellelor.communication.ins.ECG3USBInsSet;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * USB variant of the ECG3 control; long transfers such as sync, delete, format and splice are
 * queued without a timeout because their duration depends on the amount of stored data.
 */
public class ECG3USBControl implements DeviceControl {
    private final String                    tag                   = "ECG3USBControl";
    private       Context                   context;
    ECG3USBInsSet                           insSet;
    String                                  mac;
    private       String                    deviceType;
    private       InsCallback               insCallback;
    private       CommandCacheControl       commandCache;

    /**
     * Errors are logged and sent as "action_error" with the given code; this class always uses
     * 500, unlike the 101 in ECG3Control.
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
        ArrayList<String> list = new ArrayList<>(1);
        list.add(timeoutAction);
        list.addAll(Arrays.asList(notifyActions));
        // A timeout of -1 is passed to the cache in place of 4500 ms; the command then ends only
        // when one of its listed actions arrives.
        commandCache.commandExecuteInsSet(list, -1L, cmd);
    }

    public ECG3USBControl(String username, BaseComm mComm, Context context, String mac, String deviceType, BaseCommCallback mBaseCommCallback, InsCallback insCallback) {
        this.context = context;
        this.mac = mac;
        this.deviceType = deviceType;
        insSet = new ECG3USBInsSet(username, mComm, context, mac, deviceType, mBaseCommCallback, insCallback);
        this.insCallback = insCallback;
        commandCache = new CommandCacheControl(mac, deviceType, "action_error");
        // Registering under the mac lets the manager reach this cache by device; a later control
        // for the same mac replaces it.
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(mac, commandCache);
    }

    @Override
    public void init() {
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
            // Sync can also end on "action_delete_data", so a sync that deletes the device data
            // afterwards is treated as finished by that notification.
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

    /**
     * The array is captured by the queued command and read only when it runs, so changes made to
     * it before then are seen.
     */
    public void spliceWithFileNames(@NonNull final String[] filenames) {
        if (insSet != null) {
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
        // Disconnecting here tears down the instruction set only; the command cache stays
        // registered in the manager.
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
     * Created in a field initializer, which runs before the constructor body, so it holds this
     * control before mac and insSet are set; it reads them only later, when its methods are
     * called.
     */
    private UpDeviceControl upDeviceControl = new UpDeviceControlImpl(this);

    @Deprecated
    public UpDeviceControl getUpDeviceControl() {
        return upDeviceControl;
    }
}
