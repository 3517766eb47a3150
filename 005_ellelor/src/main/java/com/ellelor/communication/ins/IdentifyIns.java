/*
 * Runs a device identification handshake and a firmware-upgrade exchange, building the byte
 * commands and parsing the device's replies. identify sends a fresh random challenge with command
 * 0xfa. deciphering takes the device's 48-byte answer, derives a key with XXTEA and returns a 0xfc
 * reply. For an upgrade, queryInformation, startUpdate and stopUpdate send commands, and
 * haveNewDataForUpgrade dispatches each reply: it sends the ready packet, then one firmware block
 * per device request, then acknowledges finish or stop. Every upgrade send arms one shared timeout
 * that lists the reply IDs allowed to cancel it. The six-argument setInsSetCallback must run
 * first, because the send methods read the address, type and protocol it stores.
 */
package com.ellelor.communication.ins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.ellelor.communication.base.ble.AndroidBle;
import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.cloud.tools.SemaTextHttpsPost;
import com.ellelor.communication.control.UpDeviceControl;
import com.ellelor.communication.control.UpgradeControl;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.FirmWare;
import com.ellelor.communication.utils.Log;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.IllegalFormatConversionException;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class IdentifyIns extends IdentifyInterface {
	private final static String TAG = IdentifyIns.class.getSimpleName();

	@Override
	public byte[] identify(byte deviceType) {
		// r1 is the random challenge with each 4-byte word reversed, and the command is
		// deviceType, 0xfa, then those 16 bytes: 18 bytes in all.
		byte[] r1 = setR1();
		byte[] returnCommand = new byte[r1.length + 2];
		byte commandID = (byte) 0xfa;
		returnCommand[0] = deviceType;
		returnCommand[1] = commandID;

		for (int i = 2; i < returnCommand.length; i++) {
			returnCommand[i] = r1[i - 2];
		}

		return returnCommand;
	}

	@Override
	public byte[] deciphering(byte[] returnData, String strType, byte bType) {
		// Only a 48-byte reply refreshes the stored values: bytes 0-15 are the device ID, 16-31
		// R1_stroke and 32-47 R2_stroke. Any other length reuses whatever the fields held before.
		if (returnData.length == 48) {
			for (int i = 0; i < 16; i++) {
				deviceID[i] = returnData[i];
				R1_stroke[i] = returnData[i + 16];
				R2_stroke[i] = returnData[i + 32];
			}
		}
		// The session key is the word-reversed device ID encrypted under Ka, and it then encrypts
		// both returned values.
		byte[] key = XXTEA.encrypt(reverseByteArray(deviceID), getKa(strType));
		R1_back = XXTEA.encrypt(reverseByteArray(R1_stroke), key);
		byte[] r2 = XXTEA.encrypt(reverseByteArray(R2_stroke), key);
		// The result is reversed back to wire word order before being wrapped as command 0xfc.
		byte[] _R2 = reverseByteArray(r2);
		return decipheringMessage(_R2, bType);
	}

	/**
	 * Returns the field array itself, so a later 48-byte reply to deciphering overwrites what a
	 * caller holds.
	 */
	public byte[] getDeviceId() {
		return deviceID;
	}
	
	/**
	 * Ka is the nibble-swapped per-type key from GenerateKap, encrypted under the nibble-swapped
	 * KeyOut.
	 */
	public byte[] getKa(String type) {
		return XXTEA.encrypt(swapByteArray(mGenerateKap.getKa(type)), swapByteArray(KeyOut));
	}

	private byte[] decipheringMessage(byte[] r2, byte deviceType) {
		byte[] returnCommand = new byte[r2.length + 2];
		byte commandID = (byte) 0xfc;
		returnCommand[0] = deviceType;
		returnCommand[1] = commandID;
		for (int i = 2; i < returnCommand.length; i++) {
			returnCommand[i] = r2[i - 2];
		}
		return returnCommand;
	}

	/**
	 * Reverses each of the four 4-byte words, e.g. 00 01 02 03 04 05 06 07 becomes 03 02 01 00 07
	 * 06 05 04. It reads only the first 16 bytes of data and always returns 16 bytes.
	 */
	private byte[] reverseByteArray(byte[] data) {
		byte[] result = new byte[16];
		for (int i = 0; i < 4; i++) {
			result[i + 0] = data[3 - i];
			result[i + 4] = data[7 - i];
			result[i + 8] = data[11 - i];
			result[i + 12] = data[15 - i];
		}
		return result;
	}

	/**
	 * R1 is refilled by setR1 on every identify call. The stroke fields and deviceID are filled
	 * from the device reply in deciphering.
	 */
	private byte[] R1 = new byte[16];
	private byte[] R1_stroke = new byte[16];
	private byte[] R1_back = new byte[16];
	private byte[] R2_stroke = new byte[16];
	private byte[] deviceID = new byte[16];
	private GenerateKap mGenerateKap = new GenerateKap();
	// outer key used to derive Ka
	private byte[] KeyOut = new byte[] {0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 
			0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00 };


	/**
	 * Fills R1 from SecureRandom and negates negative bytes, e.g. -5 becomes 5, before returning
	 * the word-reversed copy. R1 itself keeps the unreversed order.
	 */
	private byte[] setR1() {
		SecureRandom r = new SecureRandom();
		r.nextBytes(R1);
		for (int i = 0; i < 16; i++) {
			if (R1[i] < 0) {
				R1[i] = (byte) (0 - R1[i]);
			}
		}
		return reverseByteArray(R1);
	}

	/**
	 * Swaps the high and low nibble of every byte, e.g. 0x3A becomes 0xA3, and keeps the length.
	 */
	private byte[] swapByteArray(byte[] data) {
		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			result[i] = (byte) (((0xff & data[i] & 0x0f) << 4) | ((0xff & data[i] & 0xf0) >> 4));
		}
		return result;
	}

	private InsCallback mInsCallback;
	private String mAddress;
	private String mType;
	private BaseComm baseComm;

	@Override
	public void setInsSetCallback(InsCallback insSetCallbak, String mac, String type, BaseComm baseComm) {
	}

	/**
	 * Stores the listener, address, type and link that the timeout task and every send and notify
	 * use.
	 */
	protected void setInsSetCallbak(InsCallback insSetCallbak, String mac, String type, BaseComm comm) {
		mInsCallback = insSetCallbak;
		mAddress = mac;
		mType = type;
		this.baseComm = comm;
	}

	/**
	 * A single Timer thread serves every command, and startTimeout cancels the pending task first,
	 * so at most one timeout is armed.
	 */
	private final Timer commandTimeoutTimer = new Timer();
	private TimerTask commandTimeoutTimerTask;
	/**
	 * setCommandId holds the reply IDs that may cancel the armed timeout. setSendCommandId is the
	 * command whose timeout is reported.
	 */
	private int setCommandId[];
	private int setSendCommandId;
	private Context mContext;
	private BaseCommProtocol baseCommProtocol;

	@Override
	public synchronized void startTimeout(final int commandId, long interval, int... commandIds) {
		setCommandId = commandIds;
		setSendCommandId = commandId;
		if (commandTimeoutTimerTask != null) {
			commandTimeoutTimerTask.cancel();
		}
		commandTimeoutTimerTask = new TimerTask() {
			@Override
			public void run() {
				// The task reports nothing when no listener is set. It clears its own reference so
				// that stopTimeout sees no pending task.
				if (mInsCallback != null) {
					if (commandTimeoutTimerTask != null) {
						commandTimeoutTimerTask.cancel();
					}
					commandTimeoutTimerTask = null;
					boolean specialCommand = false;
					// Command IDs of 0xf0 and above, such as 0xfa from identify, count as
					// certification failures: the link is dropped and code "1011" is posted.
					if (setSendCommandId >= 0xf0) { // 0xf0  240
						specialCommand = true;
						// disconnect
						if (baseComm != null) {
							baseComm.disconnect(mAddress);
						}
						try {
							SemaTextHttpsPost.getInstance().postMessage(mAddress, mType, "1011", "failed commandId = " + setSendCommandId, "certification");
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (setSendCommandId >= Command.GetUpgradeInfo.what && setSendCommandId <= Command.Upgrade_Stop.what) {
						// Upgrade commands 0xd0 to 0xd6 mark the address as not upgrading, send
						// device error 301 and post "1012" under "upgrade".
						specialCommand = true;
						setCurrentState(mAddress, false);
						JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("device.up.error", 301);
							mInsCallback.onNotify(mAddress, mType, "action.device.error", jsonObject.toString());
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						// post err code 1012
						try {
							SemaTextHttpsPost.getInstance().postMessage(mAddress, mType, "1012", String.format("%1$s %2$s method is timeout.", mType, getCommandDescription(setSendCommandId)), "upgrade");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Any other command gets the generic communication-timeout notice, and "1012"
					// is posted under "product".
					if (!specialCommand && mInsCallback != null) {
						final JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("communication_timeout_description", String.format("%1$s %2$s method is timeout.", mType, getCommandDescription(setSendCommandId)));
						} catch (JSONException | IllegalFormatConversionException e) {
							e.printStackTrace();
						}
						mInsCallback.onNotify(mAddress, mType, "action_communication_timeout", jsonObject.toString());

						// post err code 1012
						try {
							SemaTextHttpsPost.getInstance().postMessage(mAddress, mType, "1012", String.format("%1$s %2$s method is timeout.", mType, getCommandDescription(setSendCommandId)), "product");
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}
			}
		};
		// The task fires once, interval milliseconds after scheduling.
		commandTimeoutTimer.schedule(commandTimeoutTimerTask, interval);
	}

	@Override
	public void stopTimeout(int command) {
		if (setCommandId == null) {
			return;
		}
		if (command == Command.Communicate_Timeout.what) {
			if (commandTimeoutTimerTask != null) {
				commandTimeoutTimerTask.cancel();
			}
			commandTimeoutTimerTask = null;
			return;
		}
		for (int i = 0; i < setCommandId.length; i++) {
			if (setCommandId[i] == command) {
				if (commandTimeoutTimerTask != null) {
					commandTimeoutTimerTask.cancel();
				}
				commandTimeoutTimerTask = null;
				return;
			}
		}
	}

	/**
	 * Maps each device address to the three-character upgrade mode read in parsingDeviceInfo.
	 * queryData uses it to choose a block timeout.
	 */
	private Map<String, String> upgradeModeMap = new HashMap<String, String>();

	/**
	 * Maps device address to Boolean upgrading state. It is written by setCurrentState and by the
	 * upgrade timeout.
	 */
	private Map upgradeStateMap = new ConcurrentHashMap();

	@Override
	public void setInsSetCallback(InsCallback insSetCallbak, String mac, String type, BaseComm baseComm,
			BaseCommProtocol commProtocol, Context context) {
		// This overload does the real setup: it stores the shared fields, then listens for the
		// disconnect broadcast.
		setInsSetCallbak(insSetCallbak, mac, type, baseComm);
		baseCommProtocol = commProtocol;
		this.mContext = context;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ihealth_disconnect");
		// Above API 33 the export flag is passed explicitly when registering.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) { //13 33
			mContext.registerReceiver(broadcastReceiver, intentFilter,mContext.RECEIVER_EXPORTED);
		} else {
			mContext.registerReceiver(broadcastReceiver, intentFilter);
		}
		// Records the registration so that unregisterReceiver runs at most once per registration.
		isReceiver = true;
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("ihealth_disconnect".equals(intent.getAction())) {
				// 214 is 0xd6, so the timeout is cancelled only when Upgrade_Stop is in the armed
				// list. Then the receiver removes itself.
				stopTimeout(214);
				unregisterReceiver(context);
			}
		}
	};

	private boolean isReceiver = false;

	/**
	 * Synchronized and clears the flag before unregistering, so concurrent or repeated calls
	 * unregister only once.
	 */
	synchronized void unregisterReceiver(Context context) {
		if (broadcastReceiver != null && isReceiver) {
			isReceiver = false;
			context.getApplicationContext().unregisterReceiver(broadcastReceiver);
		}
	}

	/**
	 * First byte of every upgrade command, separate from the deviceType argument that identify and
	 * deciphering take.
	 */
	private byte deviceType = (byte) 0xf0;

	@Override
	public void queryInformation(DeviceInfoCallback deviceInfoCallback) {
		printMethodInfo("queryInformation");
		mDeviceInfoCallback = deviceInfoCallback;
		byte commandID = (byte) 0xd0; // 208

		byte[] returnCommand = new byte[2];
		returnCommand[0] = deviceType;
		returnCommand[1] = commandID;
		if (mType.equals("BG5S")) {
			startTimeout(Command.GetUpgradeInfo.what, 10000, Command.GetUpgradeInfo.what, Command.Upgrade_Stop.what);
		} else {
			startTimeout(Command.GetUpgradeInfo.what, 4000, Command.GetUpgradeInfo.what, Command.Upgrade_Stop.what);
		}

		baseCommProtocol.packageData(mAddress, returnCommand);
		mInsCallback.enterAction("action.up.device.up.info");
	}

	@Override
	public void startUpdate() {
		printMethodInfo("startUpdate");
		isSend = false;
		byte commandID = (byte) 0xd1;
		byte[] returnCommand = new byte[2];
		returnCommand[0] = deviceType;
		returnCommand[1] = commandID;
		if (mType.equals("BG5S")) {
			startTimeout(Command.FirmwareTransmission_Start.what, 10000, Command.FirmwareTransmission_Start.what, Command.Upgrade_Ready.what, Command.Upgrade_Stop.what);
		} else {
			// The armed list includes 0xd2, so a device that skips the start reply and reports
			// ready still cancels this timer.
			startTimeout(Command.FirmwareTransmission_Start.what, 8000, Command.FirmwareTransmission_Start.what, Command.Upgrade_Ready.what, Command.Upgrade_Stop.what);
		}
		baseCommProtocol.packageData(mAddress, returnCommand);
	}

	/**
	 * Called when the device reports Upgrade_Ready. The payload is the byte list from setInfo, so
	 * 4 info bytes give a 6-byte command.
	 */
	private void readyUpdate() {
		printMethodInfo("readyUpdate");
		byte commandID = (byte) 0xd2;
		byte[] returnCommand = new byte[2 + infoDatas.size()];
		returnCommand[0] = deviceType;
		returnCommand[1] = commandID;
		for (int i = 0; i < infoDatas.size(); i++) {
			returnCommand[i + 2] = (byte) infoDatas.get(i);
		}
		// The timer now waits for the device's first block request (0xd3) or a stop.
		startTimeout(Command.Upgrade_Ready.what, 8000, Command.FirmwareTransmission_InProgress.what, Command.Upgrade_Stop.what);
		baseCommProtocol.packageData(mAddress, returnCommand);
	}

	@Override
	public void setInfo(List<Byte> list) {
		printMethodInfo("setInfo", list);
		this.infoDatas = list;
	}

	@Override
	public void setFirmWare(FirmWare firmWare, List<byte[]> list) {
		printMethodInfo("setFirmWare", firmWare, list);
		mFirmWare = firmWare;
		upDatas = list;
	}

	/**
	 * Builds 0xf0, 0xd3, index low byte, index high byte, two CRC bytes, then the block; index 300
	 * is sent as 0x2C 0x01. Any exception, such as an index past the list, is reported as device
	 * error 406 and no block is sent.
	 */
	private void queryData(int count, String address, int process) {
		printMethodInfo("queryData", count, address, process);
		try {
			byte[] temp = upDatas.get(count);
			byte[] temp2 = (byte[]) mFirmWare.getCrcList().get(count);
			byte commandID = (byte) 0xd3;
			byte[] returnCommand = new byte[temp.length + 6];
			returnCommand[0] = deviceType;
			returnCommand[1] = commandID;
			returnCommand[2] = (byte) (count & 0xff);
			returnCommand[3] = (byte) ((count >> 8) & 0xff);
			returnCommand[4] = temp2[0];
			returnCommand[5] = temp2[1];
			System.arraycopy(temp, 0, returnCommand, 6, temp.length);
			String upgradeMode = upgradeModeMap.get(address);
			// Past 90 % progress, mode "100" waits 16 s and mode "101" waits 8 s. Otherwise the
			// wait is 10 s.
			if (upgradeMode != null && upgradeMode.equals("100") && process > 90) {
				startTimeout(Command.FirmwareTransmission_InProgress.what, 16000, Command.FirmwareTransmission_InProgress.what, Command.FirmwareTransmission_Finish.what,
						Command.Upgrade_Stop.what);
			} else if (upgradeMode != null && upgradeMode.equals("101") && process > 90) {
				startTimeout(Command.FirmwareTransmission_InProgress.what, 8000, Command.FirmwareTransmission_InProgress.what, Command.FirmwareTransmission_Finish.what,
						Command.Upgrade_Stop.what);
			} else {
				startTimeout(Command.FirmwareTransmission_InProgress.what, 10000, Command.FirmwareTransmission_InProgress.what, Command.FirmwareTransmission_Finish.what,
						Command.Upgrade_Stop.what);
			}
			baseCommProtocol.packageData(mAddress, returnCommand);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("device.up.error", 406);
				mInsCallback.onNotify(address, mType, "action.device.error", jsonObject.toString());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Set by stopUpdate and cleared by startUpdate. While it is set, block requests are ignored
	 * and a stop reply is not acknowledged.
	 */
	private boolean isSend = false;

	@Override
	public void stopUpdate() {
		printMethodInfo("stopUpdate");
		isSend = true;
		byte commandID = (byte) 0xd6;
		byte[] returnCommand = new byte[2];
		returnCommand[0] = deviceType;
		returnCommand[1] = commandID;
		startTimeout(Command.Upgrade_Stop.what, 4000, Command.Upgrade_Stop.what);
		baseCommProtocol.packageData(mAddress, returnCommand);
		stopTimeout(211);
	}

	/**
	 * Acknowledges a device report by echoing its command ID in a two-byte packet.
	 */
	private void allPkgOk(byte command) {
		byte[] returnCommand = new byte[2];
		returnCommand[0] = deviceType;
		returnCommand[1] = command;
		baseCommProtocol.packageData(mAddress, returnCommand);
	}

	@Override
	public void setCurrentState(String deviceMacAddress, boolean stateTemp) {
		printMethodInfo("setCurrentState", deviceMacAddress, stateTemp);
		upgradeStateMap.put(deviceMacAddress, stateTemp);
	}

	@Override
	public boolean getCurrentState(String deviceMacAddress) {
		printMethodInfo("getCurrentState", deviceMacAddress);
		// An address that was never set reads as false.
		if (!upgradeStateMap.isEmpty()) {
			if (upgradeStateMap.get(deviceMacAddress) != null)
				return (boolean) upgradeStateMap.get(deviceMacAddress);
			else
				return false;
		} else
			return false;
	}

	private List<byte[]> upDatas;

	private List<Byte> infoDatas;

	private static void printMethodInfo(String methodName, Object... parameter) {
		Log.p(TAG, Log.Level.INFO, methodName, parameter);
	}

	private byte[] inBlockNum;

	private DeviceInfoCallback mDeviceInfoCallback;

	private FirmWare mFirmWare;

	private int number;

	/**
	 * Wire command IDs used as report codes. Communicate_Timeout, 0x1f4, does not fit in one byte.
	 */
	private static enum Command {

		Unknown(0),

		GetUpgradeInfo(0xd0),

		FirmwareTransmission_Start(0xd1),

		Upgrade_Ready(0xd2),

		FirmwareTransmission_InProgress(0xd3),

		FirmwareTransmission_Finish(0xd5),

		Upgrade_Stop(0xd6),

		Communicate_Timeout(0x1f4);

		int what;

		Command(int what) {
			this.what = what;
		}

		/**
		 * A linear search over values(). An unmatched code gives Unknown, which both switches fall
		 * through without action.
		 */
		static Command parseCommand(final int what) {
			for (Command cmd : Command.values()) {
				if (cmd.what == what) {
					return cmd;
				}
			}
			return Unknown;
		}

		@Override
		public String toString() {
			// Renders as, for example, "Upgrade_Ready(0xD2)".
			return String.format("%s(0x%02X)", name(), what);
		}
	}

	@Override
	public void haveNewDataForUpgrade(int report, int commandid, byte[] data) {
		// report selects the branch and is the ID tested by stopTimeout. commandid is used only
		// for the Communicate_Timeout description.
		final Command command = Command.parseCommand(report);
		Log.p(TAG, Log.Level.DEBUG, "haveNewData", command, commandid, ByteBufferUtil.Bytes2HexString(data));
		stopTimeout(report);
		JSONObject jsonObject = new JSONObject();
		switch (command) {
			case GetUpgradeInfo: {
				if (data != null) {
					parsingDeviceInfo(data, jsonObject);
				}
				break;
			}
			case FirmwareTransmission_Start:
				// The status byte is passed on only for "BG5S", and other types always report 0.
				// data must hold at least one byte here.
				int status = data[0] & 0xFF;
				if (mType.equals("BG5S")) {
					startTimeout(Command.Upgrade_Ready.what, 10000, Command.Upgrade_Ready.what, Command.Upgrade_Stop.what);
				} else {
					status = 0;
					startTimeout(Command.Upgrade_Ready.what, 8000, Command.Upgrade_Ready.what, Command.Upgrade_Stop.what);
				}
				try {
					jsonObject.put("status", status);
					mInsCallback.onNotify(mAddress, mType, "action.device.start.up", jsonObject.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case Upgrade_Ready:
				readyUpdate();
				break;
			case FirmwareTransmission_InProgress:
				if (isSend)
					return;

				// The requested block index is little-endian: 0x2C, 0x01 gives 300. With 400
				// blocks, progress is 300*100/400 = 75, capped at 100.
				int count = ((data[1] & 0xFF) * 256) + (data[0] & 0xFF);
				int progress = (count * 100) / upDatas.size();
				if (progress > 100) {
					progress = 100;
				}
				queryData(count, mAddress, progress);
				try {
					jsonObject.put("progress", progress);
					mInsCallback.onNotify(mAddress, mType, "com.device.up.progress", jsonObject.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// 完成升级后返回 status：成功（0），不成功（>0）
			case FirmwareTransmission_Finish:
				// The finish report is acknowledged before parsing. A state of 0 means success.
				allPkgOk((byte) 0xd5);
				int stateNumber = data[0] & 0xFF;
				Log.i("IdentifyIns", "完成升级： FirmwareTransmission_Finish  stateNumber： " + stateNumber);

				try {
					jsonObject = new JSONObject();
					jsonObject.put("device.finish.up.flag", stateNumber);
					// 返回烧写速率
					if (!mType.equals("BG5S") && !mType.equals("BP5S")) {
						if (stateNumber == 0) {
							// The rate is a 24-bit little-endian value: 0x10, 0x27, 0x00 gives
							// 10000.
							int rate = (data[1] & 0xFF) + ((data[2] & 0xFF) * 256) + ((data[3] & 0xFF) * 256 * 256);
							Log.i("IdentifyIns", "DEVICE_BURNING_RATE    rate：" + rate + "  mType：" + mType);
							jsonObject.put("device.burning.rate", rate);
						}
					}
					if (mType.equals("BG5S") || mType.equals("BP5S")) {
						if (stateNumber == 1) {
							// For these two types, state 1 carries a pause reason in byte 1 and a
							// pause time in byte 2.
							jsonObject.put("pause.reason", data[1] & 0xFF);
							jsonObject.put("pause.time", data[2] & 0xFF);
							Log.i("IdentifyIns", "DEVICE_PAUSE_REASON   command[1]： " + (data[1] & 0xFF) + "command[2]： " + (data[2] & 0xFF) + " mType： " + mType);
						}
					}

					mInsCallback.onNotify(mAddress, mType, "action.up.device.finish.up", jsonObject.toString());

					Log.i("IdentifyIns", "带暂停原因的固件升级：   all is ok ");

				} catch (Exception e) {
					// 解析附加参数失败时，只带status参数重新封装
					Log.i("IdentifyIns", "带暂停原因的固件升级   Exception： " + e.toString());
					e.printStackTrace();
					// A payload too short for the extra fields throws here, so the notice is
					// rebuilt with only the flag.
					try {
						jsonObject = new JSONObject();
						jsonObject.put("device.finish.up.flag", stateNumber);
						mInsCallback.onNotify(mAddress, mType, "action.up.device.finish.up", jsonObject.toString());
					} catch (JSONException e2) {
						Log.i("IdentifyIns", "带暂停原因的固件升级   Exception2： " + e.toString());
						e2.printStackTrace();
					}

				}

				// Clears the upgrading state held for this address and type.
				returnComm();

				// For every type but "HS4S" the link is cast to AndroidBle and refreshed, so
				// baseComm must be that class.
				if (!mType.equals("HS4S")) {
					((AndroidBle) baseComm).refresh(mAddress);
				}
				break;

			case Upgrade_Stop:
				// The stop is acknowledged only when the device started it, not after stopUpdate.
				if (!isSend) {
					allPkgOk((byte) 0xd6);
				}
				if (mInsCallback != null) {
					mInsCallback.onNotify(mAddress, mType, "action.up.device.stop.up", null);
				}
				returnComm();
				break;
			case Communicate_Timeout:
				if (mInsCallback != null) {
					jsonObject = new JSONObject();
					try {
						// The description is built from commandid, not from the report code.
						jsonObject.put("communication_timeout_description", String.format("%1$s's %2$s method is timeout.", mType, getCommandDescription(commandid)));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					mInsCallback.onNotify(mAddress, mType, "action_communication_timeout", jsonObject.toString());
				}
				break;
		}
	}

	@Override
	public String getCommandDescription(int command) {
		final Command cmd = Command.parseCommand(command);
		switch (cmd) {
			case GetUpgradeInfo:
				return "queryUpgradeInfoFromDeviceAndCloud()";
			case FirmwareTransmission_Start:
				return "startUpdate()";
			case Upgrade_Ready:
				return "readyUpdate()";
			case Upgrade_Stop:
				return "stopUpgrade()";
		}
		return String.format("0x%02X", command);
	}

	/**
	 * Reply layout: bytes 0-1 block count (little-endian), 2 type, 3-18 NUL-terminated mode name,
	 * 19-21 hardware and 22-24 firmware version characters, 25-27 length, 28 upgrade flag. If
	 * present, 29-31 hold the mode string and 32 the block flag.
	 */
	private void parsingDeviceInfo(byte[] data, JSONObject jsonObject) {

		inBlockNum = new byte[2];
		inBlockNum[0] = data[0];
		inBlockNum[1] = data[1];
		int blockNum = (inBlockNum[0] & 0xff) + ((inBlockNum[1] & 0xff) << 8);

		byte[] deviceType = new byte[1];
		deviceType[0] = data[2];
		String deviceTypeString = ByteBufferUtil.Bytes2HexString(deviceType);
		// Pads to two hex digits if the helper returns a single one.
		if (deviceTypeString.length() < 2) {
			deviceTypeString = "0x0" + deviceTypeString;
		} else {
			deviceTypeString = "0x" + deviceTypeString;
		}

		byte[] deviceMode = new byte[16];
		String deviceModeString = "";
		// The name ends at the first zero byte, or after all 16 bytes if there is none.
		System.arraycopy(data, 3, deviceMode, 0, 16);
		int lenMode = 0;
		for (byte i : deviceMode) {
			if (i == 0)
				break;
			lenMode++;
		}
		try {
			deviceModeString = new String(ByteBufferUtil.bufferCut(deviceMode, 0, lenMode), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		byte[] hardwareByte = new byte[3];
		System.arraycopy(data, 19, hardwareByte, 0, 3);
		// The three version characters are dotted below, so "123" becomes "1.2.3". The decode uses
		// the platform default charset.
		String hardwareVersion = (new String(hardwareByte));

		byte[] firmwareByte = new byte[3];
		System.arraycopy(data, 22, firmwareByte, 0, 3);
		String firmwareVersion = (new String(firmwareByte));

		hardwareVersion = hardwareVersion.substring(0, 1) + "." + hardwareVersion.substring(1, 2) + "." + hardwareVersion.substring(2, 3);
		firmwareVersion = firmwareVersion.substring(0, 1) + "." + firmwareVersion.substring(1, 2) + "." + firmwareVersion.substring(2, 3);

		int upgradeFlag = data[28] & 0xFF;
		// Replies shorter than 32 bytes keep the default mode "100".
		String upgradeModeString = "100";
		if (data.length >= 32) {
			byte[] upgradeMode = new byte[3];
			System.arraycopy(data, 29, upgradeMode, 0, 3);
			upgradeModeString = (new String(upgradeMode));
		}

		upgradeModeMap.put(mAddress, upgradeModeString);

		// 5.0.1
		if (data[19] == 0 && data[20] == '1' && data[21] == '0') {
			// This override runs after the dotted formatting, so it replaces the whole version
			// string.
			hardwareVersion = "5.0.1";
		}
		// 5.0.3
		if (data[19] == 0 && data[20] == '5' && data[21] == '0') {
			hardwareVersion = "5.0.3";
		}

		int blockFlag = 1;
		if (!"100".equals(upgradeModeString) && !"101".equals(upgradeModeString)) {
			// Modes other than "100" and "101" read the block flag from byte 32, so those replies
			// need at least 33 bytes.
			blockFlag = data[32] & 0xFF;
		} else {
			// Counts 128-byte packages, rounding up: a length of 1000 gives 7 full packages plus
			// 104 bytes, so 8. The flag is 1 only when the device reports a nonzero block count
			// below that, such as 5 of 8.
			int recLength = (data[25] & 0xff) + ((data[26] & 0xff) * 256) + ((data[27] & 0xff) * 256 * 256);
			int totalBag = recLength % 128 != 0 ? recLength / 128 + 1 : recLength / 128;
			if (blockNum != 0 && blockNum < totalBag) {
				blockFlag = 1;
			} else {
				blockFlag = 0;
			}
		}

		try {
			jsonObject.put("up.device.up.type", mType);
			jsonObject.put("up.device.up.mac.address", mAddress);
			jsonObject.put("up.device.mode", deviceModeString);
			jsonObject.put("up.device.hardware.version", hardwareVersion);
			jsonObject.put("up.device.firmware.version", firmwareVersion);
			jsonObject.put("status", upgradeFlag);
			jsonObject.put("up.device.up.mode", upgradeModeString);
			jsonObject.put("up.device.upgrade.flag", blockFlag);
			// The listener gets the JSON before block.num is added. The DeviceInfoCallback
			// receives it with block.num.
			mInsCallback.onNotify(mAddress, mType, "action.up.device.up.info", jsonObject.toString());
			jsonObject.put("up.device.block.num", blockNum);
			returnComm();

			if (mDeviceInfoCallback != null) {
				mDeviceInfoCallback.setData(jsonObject);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Looks up the upgrade controller for this address and type and marks it idle. It does nothing
	 * when none is registered.
	 */
	private void returnComm() {
		UpDeviceControl mUpDeviceControl = UpgradeControl.getInstance().getUpDeviceControl(mAddress, mType);
		if (null != mUpDeviceControl) {
			mUpDeviceControl.setCurrentState(false);
		}
	}
}
