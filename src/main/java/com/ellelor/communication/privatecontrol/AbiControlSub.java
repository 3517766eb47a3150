/*
 * Drives one ABI measuring device, addressed by its MAC, on top of an existing BaseComm link. The
 * constructor builds the device instruction set and a command cache for that MAC, then registers
 * the cache in the shared iHealthDevicesManager map. Battery and start-measure requests are handed
 * to the cache together with the action names tied to them, and the cache invokes a listener that
 * sends the real instruction. Identify, interrupt and disconnect skip the cache and go straight to
 * the instruction set or the link.
 */
package com.ellelor.communication.privatecontrol;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.commandcache.CommandCacheInterface;
import com.ellelor.communication.control.DeviceControl;
import com.ellelor.communication.ins.AbiInsSet;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;

import java.util.Arrays;

/**
 * Description       Management of measuring equipment and the realization of the
 *                   interactive
 */
public class AbiControlSub implements DeviceControl {
    private AbiInsSet abiInsSet;
    private BaseComm baseComm;
    private String mac;
    private Context context;
    private CommandCacheControl commandCacheControl;

    /**
     * Every connection argument is handed to AbiInsSet, while the command cache gets only the MAC
     * and "error_abi".
     */
    public AbiControlSub(Context context, BaseComm baseComm, BaseCommProtocol baseCommProtocol, String
            userSystem, String mac, String type, String abiType, InsCallback mInsCallback,
                  BaseCommCallback mBaseCommCallback) {
        this.context = context;
        this.baseComm = baseComm;
        this.mac = mac;
        // Instance specific instructions and processing
        abiInsSet = new AbiInsSet(context, baseComm, baseCommProtocol, userSystem, mac, type,
                abiType, mInsCallback, mBaseCommCallback);
        commandCacheControl = new CommandCacheControl(mac, null, "error_abi");
        // The cache is stored under the MAC, so other code holding only the device address can
        // look up this device's cache.
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(mac,commandCacheControl);
    }

    public void getBattery() {
        // The three names listed are battery, error and communication-timeout actions, passed with
        // a 4500 ms value; the listener does the actual send of getBatteryLevel when the cache
        // calls it.
        commandCacheControl.commandExecuteInsSet(Arrays.asList("battery_abi",
                "error_abi", "action_communication_timeout")
                , 4500L, new CommandCacheInterface() {
                    @Override
                    public void commandListener() {
                        abiInsSet.getBatteryLevel();
                    }
                });

    }

    public void interruptMeasure() {
        // Unlike getBattery and startMeasure, this call goes directly to the instruction set
        // instead of through the command cache.
        abiInsSet.interruptMeasure();
    }

    public void startMeasure() {
        // The actions tied to a measurement are an online result, a stop from the app, a stop from
        // the device and an error; -1L is passed where getBattery passes 4500 ms.
        commandCacheControl.commandExecuteInsSet(Arrays.asList("online_result_bp"
                , "stop_app", "stop_device"
                , "error_abi"), -1L, new CommandCacheInterface() {
            @Override
            public void commandListener() {
                abiInsSet.startMeasure();
            }
        });
    }

    @Override
    public void init() {
        abiInsSet.identify();
    }

    @Override
    public void disconnect() {
        this.baseComm.disconnect();
    }

    @Override
    public void destroy() {
    }
}
