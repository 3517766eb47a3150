/*
 * Controls one device through an A6InsSet instruction set bound to the given mac. Each public
 * command first checks that the instruction set still exists. If it does, the command runs inside
 * the device's CommandCacheControl, which is given the action names that can answer it and a
 * timeout. If it does not, an invalid-state error is reported through the InsCallback instead.
 * Firmware upgrade steps are exposed separately through the UpDeviceControl returned by
 * getUpDeviceControl. That object shares the same instruction set and mac as the outer class.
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
import com.ellelor.communication.utils.FirmWare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Hs2Control implements DeviceControl {

	private final String mType;
	private BaseComm mBaseComm;
	private String mAddress;
	/**
	 * Becomes null after destroy, so every guarded command then falls through to notifyError.
	 */
	private A6InsSet mA6InsSet;
	private CommandCacheControl mCommandCacheControl;
	private InsCallback mInsCallback;

	public Hs2Control(String name, Context cxt, BaseComm baseComm,
			String mac, String type, BaseCommCallback comm,
			InsCallback insCallback) {
		mBaseComm = baseComm;
		mAddress = mac;
		mType = type;
		mInsCallback = insCallback;

		mA6InsSet = new A6InsSet(name, cxt, mBaseComm, mac, type, comm,
				insCallback);

		mCommandCacheControl = new CommandCacheControl(mac, type, "error_hs");
		// Registered in the manager's shared map keyed by mac, so the manager can find this
		// device's command cache by address.
		iHealthDevicesManager.getInstance().commandCacheControlMap.put(mac,
				mCommandCacheControl);
	}

	public void getBattery() {
		if (mA6InsSet != null) {
			// The expected actions passed to the cache become the list [battery_hs, error_hs].
			executeCommandWithCache(new CommandCacheInterface() {

				@Override
				public void commandListener() {
					mA6InsSet.getBattery();
				}

			}, "battery_hs", "error_hs");
		} else {
			notifyError();
		}

	}

	public void getOfflineData() {
		if (mA6InsSet != null) {
			executeCommandWithCache(new CommandCacheInterface() {

				@Override
				public void commandListener() {
					// mode 2: read stored history records
					mA6InsSet.stopLink(2);
				}
			}, "action_historical_data_complete_hs", "action_no_historical_data",
					"error_hs");
		} else {

			notifyError();
		}

	}

	public void measureOnline(final int unit, final int user) {
		if (mA6InsSet != null) {
			executeCommandWithCache(new CommandCacheInterface() {

				@Override
				public void commandListener() {
					// Unit and user are set inside the same cached command, just before measuring
					// starts, so they apply to this measurement.
					mA6InsSet.setUnitAndUserId(unit, user);
					// mode 1: online measurement
					mA6InsSet.stopLink(1);
				}
			}, "ready_measure_hs", "online_result_hs", "error_hs");
		} else {
			notifyError();
		}
	}

	@Override
	public void init() {
		// Unlike the other commands, there is no null check here, so calling init after destroy
		// would fail.
		mA6InsSet.identify();
	}

	@Override
	public void disconnect() {
		// While an upgrade is running for this mac and type, disconnect stops the upgrade instead
		// of dropping the link.
		boolean tag = UpgradeControl.getInstance().isUpgradeState(mAddress, mType);
		if (tag) {
			UpgradeControl.getInstance().stopUpgrade(mAddress, mType);
		} else {
			mBaseComm.disconnect(mAddress);
		}
	}

	/**
	 * Every upgrade operation uses the outer mA6InsSet and mAddress and reports invalid state
	 * through the same notifyError.
	 */
	private UpDeviceControl mUpDeviceControl = new UpDeviceControl() {
		// Only stored and returned here; it is separate from mAddress, which is what the other
		// calls use.
		String mCurrentMac;

		@Override
		public void setInformation(List<Byte> list) {
			if (mA6InsSet != null) {
				mA6InsSet.setInfo(list);
			} else {
				notifyError();
			}

		}

		@Override
		public void setData(FirmWare firmware, List<byte[]> list) {
			if (mA6InsSet != null) {
				mA6InsSet.setFirmWare(firmware, list);
			} else {
				notifyError();
			}

		}

		@Override
		public void startUpgrade() {
			if (mA6InsSet != null) {
				// Uses the no-timeout variant, which passes -1 instead of 4500 to the cache.
				executeCommandWithCacheNoTimeout(new CommandCacheInterface() {

					@Override
					public void commandListener() {
						mA6InsSet.startUpdate();
					}
				}, "action.up.device.finish.up", "action.up.device.stop.up",
						"action.device.error");
			} else {
				notifyError();
			}

		}

		@Override
		public void stopUpgrade() {
			if (mA6InsSet != null) {
				mA6InsSet.stopUpdate();
			} else {
				notifyError();
			}

		}

		@Override
		public void setCurrentState(boolean isUp) {
			if (mA6InsSet != null) {
				mA6InsSet.setCurrentState(mAddress, isUp);
			} else {
				notifyError();
			}

		}

		@Override
		public void judgeUpgrade(final DeviceInfoCallback deviceInfoCallback) {
			if (mA6InsSet != null) {
				executeCommandWithCache(new CommandCacheInterface() {

					@Override
					public void commandListener() {
						mA6InsSet.queryInformation(deviceInfoCallback);

					}
				}, "action.up.device.up.info", "action.device.error");
			} else {
				notifyError();
			}
		}

		@Override
		public boolean isUpgradeState() {
			// Reports false once the instruction set has been destroyed.
			return mA6InsSet != null ? mA6InsSet.getCurrentState(mAddress)
					: false;
		}

		@Override
		public void setCurrentMac(String mac) {
			mCurrentMac = mac;
		}

		@Override
		public String getCurrentMac() {
			return mCurrentMac;
		}

	};

	public UpDeviceControl getUpDeviceControl() {
		return mUpDeviceControl;
	}

	@Override
	@Deprecated
	public void destroy() {
		if (mA6InsSet != null) {
			mA6InsSet.destroy();
			mA6InsSet = null;
		}
	}

	private void executeCommandWithCache(
			CommandCacheInterface commandCacheInterface,
			String mandatoryAcitonType, String... optionalActionType) {
		// The list grows past its initial capacity; the mandatory action comes first and the
		// optional ones follow in order. For example, measureOnline gives [ready_measure_hs,
		// online_result_hs, error_hs].
		List<String> mandatoryActionTypeArray = new ArrayList<String>(1);
		mandatoryActionTypeArray.add(mandatoryAcitonType);
		mandatoryActionTypeArray.addAll(Arrays.asList(optionalActionType));
		// Every cached command uses a 4500 ms timeout except startUpgrade.
		mCommandCacheControl.commandExecuteInsSet(mandatoryActionTypeArray,
				4500L, commandCacheInterface);
	}

	private void executeCommandWithCacheNoTimeout(
			CommandCacheInterface commandCacheInterface,
			String mandatoryAcitonType, String... optionalActionType) {
		List<String> mandatoryActionTypeArray = new ArrayList<String>(1);
		mandatoryActionTypeArray.add(mandatoryAcitonType);
		mandatoryActionTypeArray.addAll(Arrays.asList(optionalActionType));
		mCommandCacheControl.commandExecuteInsSet(mandatoryActionTypeArray, -1L,
				commandCacheInterface);
	}

	private void notifyError() {
		// Sends {"error_num":101,"error_description":"Invalid state."} as a string under the
		// error_hs action for this device.
		JSONObject mOriginObject = new JSONObject();
		try {
			mOriginObject.put("error_num", 101);
			mOriginObject.put("error_description", "Invalid state.");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mInsCallback.onNotify(mAddress, mType, "error_hs",
				mOriginObject.toString());
	}

}
