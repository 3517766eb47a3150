/*
 * Drives one blood-pressure monitor over an existing link: most requests are queued on a command
 * cache registered per mac, and the matching command is sent through the A1InsSet_Bp5s instruction
 * set when the cache calls back. Results and failures reach the caller through the InsCallback's
 * onNotify. Once destroy() has run, every command method answers with a 101 "Invalid state."
 * notification instead. The identify object shared with the instruction set also serves firmware
 * upgrades through the Bp5sUpgradeControl from getUpDeviceControl(), and disconnect() stops a
 * running upgrade instead of dropping the link.
 */
package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.commandcache.CommandCacheInterface;
import com.ellelor.communication.ins.A1InsSet_Bp5s;
import com.ellelor.communication.ins.IdentifyIns;
import com.ellelor.communication.ins.IdentifyInterface;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.utils.Log;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Bp5sControl implements DeviceControl {

    private BaseComm baseComm;
    private Context context;
    private final String deviceName;
    /**
     * Mac of the device being upgraded, written and read through Bp5sUpgradeControl's
     * setCurrentMac and getCurrentMac.
     */
    String currentMac = null;
    /**
     * Set to null by destroy(); the command methods check it and report invalid state once it is
     * gone, and Bp5sUpgradeControl reads it in isUpgradeState().
     */
    A1InsSet_Bp5s insSet;
    String deviceMac;
    private InsCallback insCallback;
    IdentifyInterface identifier;
    CommandCacheControl commandCache;
    /**
     * Built while field initialisers run, before the constructor body; the upgrade control only
     * stores the reference and reads identifier, commandCache and deviceMac later, so it sees them
     * after construction has finished.
     */
    private UpDeviceControl upDeviceControl = new Bp5sUpgradeControl(this);

    public Bp5sControl(Context context, BaseComm mBaseComm, String userName, String mac, String deviceName,
                       BaseCommCallback mCallback, InsCallback mInsCallback) {
        this.baseComm = mBaseComm;
        this.context = context;
        this.deviceMac = mac;
        this.deviceName = deviceName;
        this.insCallback = mInsCallback;
        // One IdentifyIns instance goes both to the instruction set and into identifier, so the
        // instruction set and the upgrade control work on the same object.
        IdentifyIns identifyIns = new IdentifyIns();
        identifier = identifyIns;
        insSet = new A1InsSet_Bp5s(context, baseComm, userName, mac, deviceName, insCallback, mCallback,
                false, identifyIns);
        commandCache = new CommandCacheControl(mac, deviceName, null);
        // Registers this cache in the manager's shared map under the device mac, so the same queue
        // can be reached from outside this object.
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(mac, commandCache);
    }

    @Override
    public void init() {
        // The identify command is sent directly, not through the command cache.
        insSet.identify();
    }

    /**
     * Builds a JSON object with error 101 and "Invalid state." and sends it as an error_bp
     * notification for this device; each command method uses it when insSet is null.
     */
    private void notifyInvalidState() {
        JSONObject info = new JSONObject();
        try {
            info.put("error", 101);
            info.put("description", "Invalid state.");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        insCallback.onNotify(deviceMac, deviceName, "error_bp", info.toString());
    }

    /**
     * Returns 1 when fir contains a d.d.d pattern and major*100+minor*10+patch is at least bound,
     * otherwise -1; for example "2.5.7" gives 257, which passes bound 200, while "1.9.9" gives 199
     * and returns -1, as does a string with no such pattern.
     */
    private int checkFirmwareVersion(String fir, int bound) {
        int result = -1;

        // 2.5.7
        String pattern = "\\d\\.\\d\\.\\d";

        Pattern r = Pattern.compile(pattern);

        Matcher m = r.matcher(fir);

        // find() looks for the pattern anywhere in the string; the split below still parses the
        // whole string from its start.
        if (m.find()) {

            String[] strs = fir.split("\\.");
            if (Integer.parseInt(strs[0]) * 100 + Integer.parseInt(strs[1]) * 10 + Integer.parseInt(strs[2]) < bound) {

                result = -1;
            } else {

                result = 1;
            }

        }

        return result;
    }

    public void getBattery() {
        if (insSet != null) {
            // The reply action battery_bp, error_bp and the timeout action are passed along with
            // 4500; the command itself is sent only from commandListener, when the cache calls it.
            commandCache.commandExecuteInsSet(Arrays.asList("battery_bp", "error_bp", "action_communication_timeout"), 4500, new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.getBattery();
                }
            });
        } else {
            notifyInvalidState();
        }
    }

    public void getFunctionInfo() {
        if (insSet != null) {
            commandCache.commandExecuteInsSet(Arrays.asList("function_info_bp", "error_bp", "action_communication_timeout"), 4500, new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    // Picks the request by the accessory hardware version stored for this mac:
                    // below 2.0.0 (weighted value under 200) uses the older request, otherwise the
                    // newer one; a version without a d.d.d pattern also gets the older request.
                    String hardware = iHealthDevicesManager.getInstance().getIdps(deviceMac).getAccessoryHardwareVersion();
                    if (checkFirmwareVersion(hardware, 200) < 0) {
                        insSet.getFunctionInfo();
                    } else {
                        insSet.getFunctionInfoNew();
                    }
                }
            });
        } else {
            notifyInvalidState();
        }
    }

    public void setMode(int mode) {
        if (insSet != null) {
            commandCache.commandExecuteInsSet(Arrays.asList("action_set_mode", "error_bp", "action_communication_timeout"), 4500, new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    // Mode 0 calls setOffLineDataOpen(false) and mode 1 calls it with true; any
                    // other value still queues the entry but sends no command.
                    if (mode == 0) {
                        insSet.setOffLineDataOpen(false);
                    } else if (mode == 1) {
                        insSet.setOffLineDataOpen(true);
                    }
                }
            });
        } else {
            notifyInvalidState();
        }
    }

    public void setUnitDisplay(int type) {
        if (insSet != null) {
            commandCache.commandExecuteInsSet(Arrays.asList("action_show_unit_display", "error_bp", "action_communication_timeout"), 4500, new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.setUnitDisplay(type);
                }
            });
        } else {
            notifyInvalidState();
        }
    }

    public void startMeasure() {
        if (insSet != null) {
            // Measurement waits on the online result, interruption, stop, error and timeout
            // actions, and passes -1 instead of 4500 as the timeout value.
            commandCache.commandExecuteInsSet(Arrays.asList("online_result_bp", "interrupted_bp", "stop", "error_bp", "action_communication_timeout"), -1, new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.startMeasure();
                }
            });
        } else {
            notifyInvalidState();
        }
    }

    /**
     * Same as startMeasure() but forwards mode, tolerance, pressure and seconds unchanged to the
     * instruction set.
     */
    public void startMeasure(int mode, int tolerance, int pressure, int seconds) {
        if (insSet != null) {
            commandCache.commandExecuteInsSet(Arrays.asList("online_result_bp", "interrupted_bp", "stop", "error_bp", "action_communication_timeout"), -1, new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.startMeasure(mode, tolerance, pressure, seconds);
                }
            });
        } else {
            notifyInvalidState();
        }
    }

    public void interruptMeasure() {
        if (insSet != null) {
            // Sent straight to the instruction set, not queued on the command cache.
            insSet.interruptMeasure();
        } else {
            notifyInvalidState();
        }
    }

    public void getOfflineDataNum() {
        if (insSet != null) {
            commandCache.commandExecuteInsSet(Arrays.asList("offlinenum", "error_bp", "action_communication_timeout"), 4500, new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    // Clearing getOfflineData and setting memory size 1 before the count request
                    // is what sets this apart from getOfflineData(), which sends the same request
                    // with the flag set and waits on historicaldata_bp instead of offlinenum.
                    insSet.getOfflineData = false;
                    insSet.setMemory_Size(1);
                    insSet.getOfflineDataNum();
                }
            });
        } else {
            notifyInvalidState();
        }
    }

    public void getOfflineData() {
        if (insSet != null) {
            commandCache.commandExecuteInsSet(Arrays.asList("historicaldata_bp", "error_bp", "action_communication_timeout"), 4500, new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.getOfflineData = true;
                    insSet.setMemory_Size(1);
                    insSet.getOfflineDataNum();
                }
            });
        } else {
            notifyInvalidState();
        }
    }

    public void deleteMemoryData() {
        if (insSet != null) {
            commandCache.commandExecuteInsSet(Arrays.asList("action_delete_all_memory_success", "error_bp", "action_communication_timeout"), 4500, new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.deleteMemoryData();
                }
            });
        } else {
            notifyInvalidState();
        }
    }

    @Override
    public void disconnect() {
        Log.i("Bp5sControl", "bp5control disconnect");
        // While an upgrade is running for this device, the upgrade is stopped instead of the link
        // being closed; otherwise the link is asked to disconnect this mac.
        if (UpgradeControl.getInstance().isUpgradeState(deviceMac, deviceName)) {
            UpgradeControl.getInstance().stopUpgrade(deviceMac, deviceName);
        } else {
            baseComm.disconnect(deviceMac);
        }
    }

    @Override
    public void destroy() {
        // Nulling insSet after destroying it makes later command calls report invalid state and
        // isUpgradeState() return false; a second destroy() does nothing.
        if (insSet != null) {
            insSet.destroy();
            insSet = null;
        }
    }

    public UpDeviceControl getUpDeviceControl() {
        return upDeviceControl;
    }

}
