/*
 * Drives a PT3SBT thermometer by turning each public request into a queued instruction on a shared
 * command cache. The constructor builds the instruction set and the cache, and registers the cache
 * with the device manager under the device address; init then starts identification. Each command
 * method wraps one instruction-set call in a listener. It hands that listener, with its expected
 * action and the PT3SBT error action, to executeCommandWithCache, which queues it with a fixed
 * timeout. Once destroy has cleared the instruction set, those methods report an error through the
 * instruction callback instead of queuing. Firmware upgrade calls go through the mUpDeviceControl
 * object, which shares the address field with the outer class.
 */
package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.commandcache.CommandCacheInterface;
import com.ellelor.communication.ins.DeviceInfoCallback;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.ins.Pt3sbtInsSet;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.utils.FirmWare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 体温枪设备控制类
 */
public class Pt3sbtControl implements DeviceControl {

	private static final String TAG = Pt3sbtControl.class.getSimpleName();

	private BaseComm mBaseComm;

	private Pt3sbtInsSet mPt3SbtInsSet;

	private BaseCommCallback mBaseCommCallback;

	private InsCallback mInsCallback;

	private String mAddress;

	private final String mType;

	private CommandCacheControl mCommandCacheControl;

	public Pt3sbtControl(String username, Context mContext, String version, BaseComm baseComm, String address,
	                     String type, BaseCommCallback baseCommCallback, InsCallback insCallback) {
		this.mBaseComm = baseComm;
		this.mAddress = address;
		this.mType = type;
		this.mInsCallback = insCallback;
		// The instruction set gets the same comm, address, type and callbacks, so its replies go
		// to mInsCallback, the same callback notifyError uses.
		mPt3SbtInsSet = new Pt3sbtInsSet(username, mContext, mBaseComm, address, version, type, baseCommCallback, mInsCallback);

		// The cache is created with ACTION_ERROR_PT3SBT, the same error action every command
		// method below lists as its failure action.
		mCommandCacheControl = new CommandCacheControl(address, type, Pt3sbtProfile.ACTION_ERROR_PT3SBT);
		// Registered under the device address so manager code can find this device's command queue
		// by address.
		iHealthDevicesManager.getInstance().commandCacheControlMap.put(address, mCommandCacheControl);
	}

	@Override
	public void init() {
		// Identification is sent directly, without the command cache or a timeout.
		mPt3SbtInsSet.identify();
	}

	public void setTime() {
		// mPt3SbtInsSet is null only after destroy(), so this check sends calls made after destroy
		// to notifyError.
		if (mPt3SbtInsSet != null) {
			// The instruction itself is sent later from the listener; the queued wait list here is
			// action_set_time followed by action_error_pt3sbt.
			executeCommandWithCache(new CommandCacheInterface() {

				@Override
				public void commandListener() {
					mPt3SbtInsSet.setTime();
				}
			}, Pt3sbtProfile.ACTION_SET_TIME, Pt3sbtProfile.ACTION_ERROR_PT3SBT);

		} else {
			notifyError();
		}

	}

	public void getBattery() {
		if (mPt3SbtInsSet != null) {
			executeCommandWithCache(new CommandCacheInterface() {

				@Override
				public void commandListener() {
					mPt3SbtInsSet.getBattery();
				}
			}, Pt3sbtProfile.ACTION_GET_BATTERY, Pt3sbtProfile.ACTION_ERROR_PT3SBT);
		} else {
			notifyError();
		}

	}

	public void setUnit(final Pt3sbtProfile.PT3SBT_UNIT unit) {
		if (mPt3SbtInsSet != null) {
			executeCommandWithCache(new CommandCacheInterface() {

				@Override
				public void commandListener() {
					// A null unit fails the Centigrade check and is sent as 2.
					int unitInt;
					// 1: Centigrade, 2: Fahrenheit
					if (unit == Pt3sbtProfile.PT3SBT_UNIT.Centigrade) {
						unitInt = 1;
					} else {
						unitInt = 2;
					}
					mPt3SbtInsSet.setUnit(unitInt);
				}
			}, Pt3sbtProfile.ACTION_SET_UNIT, Pt3sbtProfile.ACTION_ERROR_PT3SBT);

		} else {
			notifyError();
		}
	}

	public void getUnit() {
		if (mPt3SbtInsSet != null) {
			executeCommandWithCache(new CommandCacheInterface() {

				@Override
				public void commandListener() {
					mPt3SbtInsSet.getUnit();
				}
			}, Pt3sbtProfile.ACTION_GET_UNIT, Pt3sbtProfile.ACTION_ERROR_PT3SBT);

		} else {
			notifyError();
		}
	}

	public void getHistoryCount() {
		if (mPt3SbtInsSet != null) {
			executeCommandWithCache(new CommandCacheInterface() {

				@Override
				public void commandListener() {
					mPt3SbtInsSet.getHistoryCount();
				}
			}, Pt3sbtProfile.ACTION_GET_HISTORY_COUNT, Pt3sbtProfile.ACTION_ERROR_PT3SBT);
		} else {
			notifyError();
		}
	}

	public void getHistoryData() {
		if (mPt3SbtInsSet != null) {
			executeCommandWithCache(new CommandCacheInterface() {

				@Override
				public void commandListener() {
					mPt3SbtInsSet.getHistoryData();
				}
			}, Pt3sbtProfile.ACTION_GET_HISTORY_DATA, Pt3sbtProfile.ACTION_ERROR_PT3SBT);
		} else {
			notifyError();
		}
	}

	public void deleteHistory() {
		if (mPt3SbtInsSet != null) {
			executeCommandWithCache(new CommandCacheInterface() {

				@Override
				public void commandListener() {
					mPt3SbtInsSet.deleteHistory();
				}
			}, Pt3sbtProfile.ACTION_DELETE_HISTORY_DATA, Pt3sbtProfile.ACTION_ERROR_PT3SBT);
		} else {
			notifyError();
		}

	}

	public void getFactoryData() {
		if (mPt3SbtInsSet != null) {
			executeCommandWithCache(new CommandCacheInterface() {

				@Override
				public void commandListener() {
					mPt3SbtInsSet.getFactoryData();
				}
			}, Pt3sbtProfile.ACTION_GET_FACTORY_DATA, Pt3sbtProfile.ACTION_ERROR_PT3SBT);
		} else {
			notifyError();
		}
	}

	@Override
	public void disconnect() {
		// Disconnects whatever address mAddress holds now, which setCurrentMac on mUpDeviceControl
		// can change.
		mBaseComm.disconnect(mAddress);
	}

	@Override
	@Deprecated
	public void destroy(){
		// Only the instruction set reference is dropped; the command cache stays registered in the
		// manager map.
		if (mPt3SbtInsSet != null) {
			mPt3SbtInsSet = null;
		}
	}

	/**
	 * 有超时时间,需要等待callback状态
	 *
	 * @param commandCacheInterface 缓存指令接口
	 * @param action                期望状态
	 * @param moreAction            失败状态
	 */
	private void executeCommandWithCache(
			CommandCacheInterface commandCacheInterface,
			String action,
			String... moreAction) {
		// Builds the wait list with the expected action first and the failure actions after it.
		// For example, getBattery gives [action_get_battery, action_error_pt3sbt]; 4500 is the
		// timeout argument handed to the cache.
		List<String> actions = new ArrayList<>(1);
		actions.add(action);
		actions.addAll(Arrays.asList(moreAction));
		mCommandCacheControl.commandExecuteInsSet(actions, 4500, commandCacheInterface);
	}

	/**
	 * 没有超时时间,需要等待callback状态
	 *
	 * @param commandCacheInterface 缓存指令接口
	 * @param action                期望状态
	 * @param moreAction            失败状态
	 */
	private void executeCommandWithCacheNoTimeout(
			CommandCacheInterface commandCacheInterface,
			String action,
			String... moreAction) {
		// Same list as executeCommandWithCache, but -1 is passed as the timeout, which the doc
		// comment describes as having no timeout.
		List<String> actions = new ArrayList<>(1);
		actions.add(action);
		actions.addAll(Arrays.asList(moreAction));
		mCommandCacheControl.commandExecuteInsSet(actions, -1, commandCacheInterface);
	}

	private void notifyError() {
		// Builds a fixed error code 101 with the description Invalid state., serialized to a JSON
		// string for the callback.
		JSONObject state = new JSONObject();
		try {
			state.put("error_number", 101);
			state.put("description", "Invalid state.");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// Sent under ACTION_ERROR_PT3SBT, the same failure action the queued commands list in
		// their wait lists.
		mInsCallback.onNotify(mAddress, mType, Pt3sbtProfile.ACTION_ERROR_PT3SBT,
		                      state.toString());
	}

	public UpDeviceControl getUpDeviceControl() {
		return mUpDeviceControl;
	}

	/**
	 * Upgrade operations delegate to mPt3SbtInsSet; setCurrentMac writes the outer mAddress, so it
	 * also changes the address used by disconnect, notifyError and isUpgradeState.
	 */
	public UpDeviceControl mUpDeviceControl = new UpDeviceControl() {

		@Override
		public void setInformation(List<Byte> informations) {
			mPt3SbtInsSet.setInfo(informations);
		}

		@Override
		public void setData(FirmWare firm, List<byte[]> datas) {
			mPt3SbtInsSet.setFirmWare(firm, datas);
		}

		@Override
		public void startUpgrade() {
			// Queued with timeout -1 and waits for finish, stop, the generic device error action
			// or error_number; startUpdate runs only when the cache calls the listener.
			mCommandCacheControl.commandExecuteInsSet(Arrays.asList("action.up.device.finish.up", "action.up.device.stop.up",
			                                                        "action.device.error", "error_number"), -1, new CommandCacheInterface() {
				@Override
				public void commandListener() {
					mPt3SbtInsSet.startUpdate();
				}
			});
		}

		@Override
		public void stopUpgrade() {
			mPt3SbtInsSet.stopUpdate();
		}

		@Override
		public void setCurrentState(boolean upstate) {
			mPt3SbtInsSet.setCurrentState(mAddress, upstate);
		}

		@Override
		public void judgeUpgrade(final DeviceInfoCallback deviceInfo) {
			// Unlike startUpgrade, this query uses the 4500 timeout and waits for the upgrade info
			// action or an error.
			mCommandCacheControl.commandExecuteInsSet(Arrays.asList("action.up.device.up.info", "action.device.error", "error_number"), 4500, new CommandCacheInterface() {
				@Override
				public void commandListener() {
					mPt3SbtInsSet.queryInformation(deviceInfo);
				}
			});
		}

		@Override
		public boolean isUpgradeState() {
			// Returns false after destroy() rather than querying a null instruction set.
			if (mPt3SbtInsSet != null) {
				return mPt3SbtInsSet.getCurrentState(mAddress);
			}
			return false;
		}

		@Override
		public void setCurrentMac(String address) {
			mAddress = address;
		}

		@Override
		public String getCurrentMac() {
			return mAddress;
		}

	};

}
