/*
 * Drives one BP5S blood pressure monitor by wrapping an A1InsSet_Bp5s instruction set and turning
 * each public request into a command queued on a per-device CommandCacheControl, whose listener
 * sends the actual instruction. Each queued request passes the notify types tied to it plus a
 * timeout value: 4500 for short commands and -1 for measurement and upgrade. The cache control is
 * registered with iHealthDevicesManager under the device MAC. Firmware upgrade goes through a
 * separate UpDeviceControl that delegates to the same IdentifyIns object the instruction set was
 * built with. After destroy() clears the instruction set, every request except the upgrade ones
 * reports error 101 instead of sending anything.
 */
package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.commandcache.CommandCacheInterface;
import com.ellelor.communication.ins.A1InsSet_Bp5s;
import com.ellelor.communication.ins.DeviceInfoCallback;
import com.ellelor.communication.ins.IdentifyIns;
import com.ellelor.communication.ins.IdentifyInterface;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.manager.iHealthDevicesUpgradeManager;
import com.ellelor.communication.utils.FirmWare;
import com.ellelor.communication.utils.Log;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Bp5sControl implements DeviceControl {
	/**
	 * Memory selector passed to setMemory_Size before both offline-data requests.
	 */
	private final int MEMORY_STATE = 1;
	private BaseComm baseComm;
	private String mac;
	private Context context;
	private IdentifyInterface identifyInterface;
	private A1InsSet_Bp5s insSet;
	private String currentMac = null;
	private InsCallback insCallback;
	private final String deviceName;

	private CommandCacheControl commandCacheControl;

	public Bp5sControl(Context context, BaseComm baseComm, String userName, String mac, String name,
					   BaseCommCallback mBaseCommCallback, InsCallback insCallback) {
		this.baseComm = baseComm;
		this.context = context;
		this.mac = mac;
		this.deviceName = name;
		this.insCallback = insCallback;
		// Shared with insSet below and with upDeviceControl, so identification and firmware
		// upgrade work on one state object.
		identifyInterface = new IdentifyIns();
		insSet = new A1InsSet_Bp5s(context, baseComm, userName, mac, name, insCallback, mBaseCommCallback,
				false, identifyInterface);

		// Registering under the MAC lets the manager find this device's command queue by address.
		commandCacheControl = new CommandCacheControl(mac, name, null);
		iHealthDevicesManager.getInstance().commandCacheControlMap.put(mac, commandCacheControl);
	}

	@Override
	public void init() {
		// 初始化获得deviceInfor
		insSet.identify();
	}

	@Override
	public void disconnect() {
		Log.i("Bp5sControl", "bp5control disconnect");
		// While an upgrade runs for this device, the upgrade is stopped rather than dropping the
		// link directly.
		if (iHealthDevicesUpgradeManager.getInstance().isUpgradeState(mac, deviceName))
			iHealthDevicesUpgradeManager.getInstance().stopUpgrade(mac, deviceName);
		else
			baseComm.disconnect(mac);
	}

	@Override
	public void destroy() {
		if (insSet != null) {
			insSet.destroy();
			// Nulling insSet is what makes later requests fall through to notifyInvalidState and
			// makes isUpgradeState return false.
			insSet = null;
		}
	}

	public void getOfflineDataNum() {
		if (insSet != null) {
			commandCacheControl.commandExecuteInsSet(Arrays.asList("offlinenum", "error_bp",
					"action_communication_timeout"), 4500, new CommandCacheInterface() {
						@Override
						public void commandListener() {
							// Both offline methods end in the same getOfflineDataNum instruction;
							// only this flag and the awaited notify type (offlinenum here,
							// historicaldata_bp below) differ.
							insSet.getOfflineData = false;
							insSet.setMemory_Size(MEMORY_STATE);
							insSet.getOfflineDataNum();
						}
					});
		} else
			notifyInvalidState();
	}

	public void getOfflineData() {
		if (insSet != null) {
			commandCacheControl.commandExecuteInsSet(Arrays.asList("historicaldata_bp", "error_bp",
					"action_communication_timeout"), 4500, new CommandCacheInterface() {
						@Override
						public void commandListener() {
							insSet.getOfflineData = true;
							insSet.setMemory_Size(MEMORY_STATE);
							insSet.getOfflineDataNum();
						}
					});
		} else
			notifyInvalidState();
	}

	public void getBattery() {
		if (insSet != null) {
			commandCacheControl.commandExecuteInsSet(Arrays.asList("battery_bp", "error_bp",
					"action_communication_timeout"), 4500, new CommandCacheInterface() {
						@Override
						public void commandListener() {
							insSet.getBattery();
						}
					});
		} else
			notifyInvalidState();
	}

	public void startMeasure() {
		if (insSet != null) {
			// A timeout of -1 is passed because a measurement runs until a result, interruption,
			// stop or error arrives.
			commandCacheControl.commandExecuteInsSet(Arrays.asList("online_result_bp", "interrupted_bp", "stop",
					"error_bp", "action_communication_timeout"), -1, new CommandCacheInterface() {
						@Override
						public void commandListener() {
							insSet.startMeasure();
						}
					});
		} else
			notifyInvalidState();
	}

	public void startMeasure(final int mode, final int tolerance, final int pressure,
			final int seconds) {
		if (insSet != null) {
			commandCacheControl.commandExecuteInsSet(Arrays.asList("online_result_bp", "interrupted_bp", "stop",
					"error_bp", "action_communication_timeout"), -1, new CommandCacheInterface() {
						@Override
						public void commandListener() {
							insSet.startMeasure(mode, tolerance, pressure, seconds);
						}
					});
		} else
			notifyInvalidState();
	}

	public void interruptMeasure() {
		// Sent immediately, not through the command cache, so it is not held behind the running
		// measurement command.
		if (insSet != null)
			insSet.interruptMeasure();
		else
			notifyInvalidState();
	}

	public void deleteMemoryData() {
		if (insSet != null) {
			commandCacheControl.commandExecuteInsSet(Arrays.asList("action_delete_all_memory_success",
					"error_bp", "action_communication_timeout"), 4500, new CommandCacheInterface() {
						@Override
						public void commandListener() {
							insSet.deleteMemoryData();
						}
					});
		} else
			notifyInvalidState();
	}

	public void getFunctionInfo() {
		if (insSet != null) {
			commandCacheControl.commandExecuteInsSet(Arrays.asList("function_info_bp", "error_bp",
					"action_communication_timeout"), 4500, new CommandCacheInterface() {
						@Override
						public void commandListener() {
							// The version is read when the queued command runs, not when
							// getFunctionInfo is called.
							String accessoryHardwareVersion = iHealthDevicesManager.getInstance().getIdps(mac)
									.getAccessoryHardwareVersion();
							// Hardware versions below 2.0.0 use the older function-info
							// instruction; for example "1.2.3" scores 123, below 200, while
							// "2.0.0" scores exactly 200 and takes getFunctionInfoNew.
							if (compareVersion(accessoryHardwareVersion, 200) < 0)
								insSet.getFunctionInfo();
							else
								insSet.getFunctionInfoNew();
						}
					});
		} else
			notifyInvalidState();
	}

	public void setMode(final int mode) {
		if (insSet != null) {
			commandCacheControl.commandExecuteInsSet(Arrays.asList("action_set_mode", "error_bp",
					"action_communication_timeout"), 4500, new CommandCacheInterface() {
						@Override
						public void commandListener() {
							// Only modes 0 and 1 send an instruction; any other value sends
							// nothing.
							if (mode == 0)
								insSet.setOffLineDataOpen(false);
							else if (mode == 1)
								insSet.setOffLineDataOpen(true);
						}
					});
		} else
			notifyInvalidState();
	}

	public void setUnitDisplay(final int type) {
		if (insSet != null) {
			commandCacheControl.commandExecuteInsSet(Arrays.asList("action_show_unit_display", "error_bp",
					"action_communication_timeout"), 4500, new CommandCacheInterface() {
						@Override
						public void commandListener() {
							insSet.setUnitDisplay(type);
						}
					});
		} else
			notifyInvalidState();
	}

	/**
	 * Firmware upgrade entry point handed out by getUpDeviceControl; each call forwards to
	 * identifyInterface, and only startUpgrade and judgeUpgrade go through the command cache.
	 */
	private UpDeviceControl upDeviceControl = new UpDeviceControl() {

		@Override
		public void setInformation(List<Byte> list) {
			identifyInterface.setInfo(list);
		}

		@Override
		public void setData(FirmWare firmware, List<byte[]> list) {
			identifyInterface.setFirmWare(firmware, list);
		}

		@Override
		public void startUpgrade() {
			commandCacheControl.commandExecuteInsSet(Arrays.asList("action.up.device.finish.up",
					"action.up.device.stop.up", "action.device.error", "error_bp"), -1, new CommandCacheInterface() {
						@Override
						public void commandListener() {
							identifyInterface.startUpdate();
						}
					});
		}

		@Override
		public void stopUpgrade() {
			identifyInterface.stopUpdate();
		}

		@Override
		public void setCurrentState(boolean isUpgrade) {
			identifyInterface.setCurrentState(mac, isUpgrade);
		}

		@Override
		public void judgeUpgrade(final DeviceInfoCallback deviceInfoCallback) {
			commandCacheControl.commandExecuteInsSet(Arrays.asList("action.up.device.up.info",
					"action.device.error"), 4500, new CommandCacheInterface() {
						@Override
						public void commandListener() {
							identifyInterface.queryInformation(deviceInfoCallback);
						}
					});
		}

		@Override
		public boolean isUpgradeState() {
			// Reports no upgrade once destroy() has run, whatever identifyInterface still holds.
			if (insSet == null)
				return false;
			return identifyInterface.getCurrentState(mac);
		}

		@Override
		public void setCurrentMac(String mac) {
			// Stores into the currentMac field; the parameter shadows the mac field, which is not
			// changed.
			currentMac = mac;
		}
		
		@Override
		public String getCurrentMac() {
			return currentMac;
		}
	};

	public UpDeviceControl getUpDeviceControl() {
		return upDeviceControl;
	}

	private void notifyInvalidState() {
		JSONObject jsonObject = new JSONObject();
		try {
			// Error code 101 with "Invalid state." is sent under the error_bp type through the
			// same callback as normal results.
			jsonObject.put("error", 101);
			jsonObject.put("description", "Invalid state.");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		insCallback.onNotify(mac, deviceName, "error_bp", jsonObject.toString());
	}

	// Returns -1 if the "x.y.z" version is below ver (or not found), else 1
	private int compareVersion(String firmVer, int ver) {
		if (!Pattern.compile("\\d\\.\\d\\.\\d").matcher(firmVer).find())
			return -1;

		String versionArray[] = firmVer.split("\\.");

		// Digits are weighted 100, 10 and 1, so "1.2.3" gives 100 + 20 + 3 = 123, compared against
		// ver.
		Integer c = Integer.parseInt(versionArray[0]) * 100 + Integer.parseInt(versionArray[1]) * 10
				+ Integer.parseInt(versionArray[2]);
		if (c < ver)
			return -1;
		else
			return 1;
	}
}
