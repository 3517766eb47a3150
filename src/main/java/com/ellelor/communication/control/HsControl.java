/*
 * Forwards requests for one device to an HsInsSet instruction set built in the constructor.
 * Battery and measurement requests pass through a per-device command cache, which is registered in
 * the shared device manager under the device token. Feature requests go to the instruction set
 * directly. Once destroy() has cleared the instruction set, every request reports an "Invalid
 * state." error through the instruction callback instead.
 */
package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.base.ble.BleComm;
import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.commandcache.CommandCacheInterface;
import com.ellelor.communication.ins.HsInsSet;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HsControl implements DeviceControl{

	private final String TAG = this.getClass().getName();
	private Context mContext;

	private BaseComm mComm;
	private String mAddress;
	private InsCallback mInsCallback;
	private BaseCommCallback mBaseCommCallback;
	private String mType;
	private HsInsSet hsInsSet;
	private CommandCacheControl mCommandCacheControl;
	
	public HsControl(Context mContext, BaseComm mComm, BleComm mBleComm,
					 String userName,String iHealthDevicesToken, String deviceType, InsCallback mInsCallback, BaseCommCallback mBaseCommCallback) {
		this.mComm = mComm;
		this.mContext = mContext;
		// The device token serves as the address for callbacks, error notices and disconnect.
		this.mAddress = iHealthDevicesToken;
		this.mType = deviceType;
		this.mInsCallback = mInsCallback;
		this.mBaseCommCallback = mBaseCommCallback;
		hsInsSet = new HsInsSet(mContext, mComm, mBleComm, userName,iHealthDevicesToken,
				deviceType, mInsCallback, mBaseCommCallback);
		mCommandCacheControl = new CommandCacheControl(iHealthDevicesToken, deviceType, "error_hs");
		// The manager can then find this cache by token; building a second control with the same
		// token replaces the earlier entry.
		iHealthDevicesManager.getInstance().commandCacheControlMap.put(iHealthDevicesToken, mCommandCacheControl);
	}
	
	@Override
	public void init() {
		// Only reports a connection state change to the base callback; no command is sent to the
		// device here.
		mBaseCommCallback.onConnectionStateChange(mAddress, mType, 1, 0, null);
	}
	
	public void getBattery() {
		if (hsInsSet != null) {
			executeCommandWithCacheNoTimeout(new CommandCacheInterface() {
				@Override
				public void commandListener() {
					hsInsSet.getBattery();
				}
			}, "battery_chs");
		}else{
			notifyError();
		}
	}

	public void getFeature() {
		if (hsInsSet != null) {
			// Skips the command cache, so no action id or timeout is tracked for feature requests.
			hsInsSet.getFeature();
		}else{
			notifyError();
		}
	}

	public void getMeasurement() {
		if (hsInsSet != null) {
			executeCommandWithCache(new CommandCacheInterface() {
				@Override
				public void commandListener() {
					hsInsSet.getMeasurement();
				}
			}, "com.msg.chs.measurement");
		}else{
			notifyError();
		}
	}

	@Override
	public void disconnect() {
		mComm.disconnect(mAddress);
	}
	
	@Override
	public void destroy() {
		if (hsInsSet != null) {
			hsInsSet.destroy();
			// Clearing the set sends later getBattery, getFeature and getMeasurement calls to
			// notifyError().
			hsInsSet = null;
		}
	}

	/**
	 * Puts the first action id and any extra ids into one list and hands it to the cache with a
	 * 4500 ms timeout.
	 */
	private void  executeCommandWithCache(CommandCacheInterface commandListener, String insActionId, String... moreInsActionIDs){
		List<String> list = new ArrayList<String>(1);
		list.add(insActionId);
		list.addAll(Arrays.asList(moreInsActionIDs));
		mCommandCacheControl.commandExecuteInsSet(list, 4500L, commandListener);
	}

	private void  executeCommandWithCacheNoTimeout(CommandCacheInterface commandListener, String insActionId, String... moreInsActionIDs){
		List<String> list = new ArrayList<String>(1);
		list.add(insActionId);
		list.addAll(Arrays.asList(moreInsActionIDs));
		// Passes -1 where executeCommandWithCache passes 4500.
		mCommandCacheControl.commandExecuteInsSet(list, -1L, commandListener);
	}

	private void notifyError() {
		JSONObject errorObj = new JSONObject();
		try {
			errorObj.put("error_num", 101);
			errorObj.put("error_description", "Invalid state.");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Uses the same "error_hs" action id that the command cache was created with.
		mInsCallback.onNotify(mAddress, mType, "error_hs", errorObj.toString());
	}
}
