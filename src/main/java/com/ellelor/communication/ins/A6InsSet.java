package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.base.protocol2.BleCommProtocol2;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Command set of the HS2 scale, framed like its sibling Hs2sInsSet (BleCommProtocol2, device type
 * 0xA6). Frames are [0xA6, command id, data...]:
 * <ul>
 * <li>0xFA..0xFE identify (IdentifyIns);</li>
 * <li>0x11 battery: reply [battery] → battery_hs;</li>
 * <li>0x12 unit and user: [unit, user], reply acknowledged only;</li>
 * <li>0x13 link mode: [1] online measure, reply [1] → ready_measure_hs; [2] history, reply
 * [2, count high, count low], a count of 0 → action_no_historical_data;</li>
 * <li>0x41 (device) online result [status, weight ×100 high, low] → online_result_hs;</li>
 * <li>0x31 (device) history records [n, n × (time s 4 bytes, weight ×100 2 bytes)], 0x32 (device)
 * end of history → action_historical_data_complete_hs;</li>
 * <li>0x50 (device) error [error number] → error_hs.</li>
 * </ul>
 * Device frames are acknowledged with [0xA6, id]. Other ids are the upgrade commands of
 * IdentifyIns.
 */
public class A6InsSet extends IdentifyIns implements NewDataCallback {

	private static final String TAG = "A6InsSet";

	/** The device type. HS2 */
	private static final byte deviceType = (byte) 0xA6;

	private Context mContext;
	private String mAddress;
	private String mType;
	private BaseComm mComm;
	private BaseCommProtocol btcm;
	private InsCallback mInsCallback;
	private BaseCommCallback mBaseCommCallback;
	private String mUserName;

	/** The history records received since the history was asked for. */
	private JSONArray historyArray = new JSONArray();

	public A6InsSet(String userName, Context context, BaseComm comm, String mac, String type,
			BaseCommCallback baseCommCallback, InsCallback insCallback) {
		mUserName = userName;
		mContext = context;
		mComm = comm;
		mAddress = mac;
		mType = type;
		mBaseCommCallback = baseCommCallback;
		mInsCallback = insCallback;
		btcm = new BleCommProtocol2(context, comm, mac, deviceType, this);
		setInsSetCallback(insCallback, mac, type, comm, btcm, context);
	}

	/**
	 * 认证指令
	 */
	public void identify() {
		// The wait is registered under 0xFA and ends on 0xFB (challenge), 0xFD (success) or 0xFE
		// (failure).
		startTimeout(0xFA, 4000L, 0xFB, 0xFD, 0xFE);
		btcm.packageData(mAddress, identify(deviceType));
	}

	/**
	 * 查询电量 CMD: 0x11
	 */
	public void getBattery() {
		Log.p(TAG, Log.Level.INFO, "getBattery");
		send(0x11);
	}

	/**
	 * 设置单位和用户 CMD: 0x12
	 */
	public void setUnitAndUserId(int unit, int userId) {
		Log.p(TAG, Log.Level.INFO, "setUnitAndUserId", unit, userId);
		send(0x12, unit, userId);
	}

	/**
	 * 切换连接模式 CMD: 0x13; 1 online measurement, 2 history data.
	 */
	public void stopLink(int mode) {
		Log.p(TAG, Log.Level.INFO, "stopLink", mode);
		// Mode 2 begins a new history read, so records collected before are dropped.
		if (mode == 2) {
			historyArray = new JSONArray();
		}
		send(0x13, mode);
	}

	private void send(int commandId, int... data) {
		// Each data value is cut to its low byte, so 300 goes out as 0x2C.
		byte[] command = new byte[2 + data.length];
		command[0] = deviceType;
		command[1] = (byte) commandId;
		for (int i = 0; i < data.length; i++) {
			command[2 + i] = (byte) data[i];
		}
		// The reply carries the same id, and haveNewData stops the wait by that id.
		startTimeout(commandId, 4000L, commandId);
		btcm.packageData(mAddress, command);
	}

	private void ack(int commandId) {
		btcm.packageData(mAddress, new byte[] { deviceType, (byte) commandId });
	}

	@Override
	public void haveNewData(int what, int stateId, byte[] data) {
		Log.p(TAG, Log.Level.DEBUG, "haveNewData", String.format("0x%02X", what), stateId,
				ByteBufferUtil.Bytes2HexString(data));
		// Stops the wait of this id first; device-initiated frames such as 0x31 have none to stop.
		stopTimeout(what);
		try {
			switch (what) {
			case 0xFB:
				// Answers the challenge. The new wait under 0xFC lasts until success or failure
				// arrives.
				startTimeout(0xFC, 4000L, 0xFD, 0xFE);
				btcm.packageData(mAddress, deciphering(data, mType, deviceType));
				break;
			case 0xFD:
				mBaseCommCallback.onConnectionStateChange(mAddress, mType, 1, 0, null);
				break;
			case 0xFE:
				mComm.disconnect(mAddress);
				break;
			case 0x11: {
				JSONObject object = new JSONObject();
				object.put("battery", data[0] & 0xFF);
				mInsCallback.onNotify(mAddress, mType, "battery_hs", object.toString());
				break;
			}
			case 0x12:
				break;
			case 0x13:
				// Reply [1] means ready to measure. For [2, high, low] the count is big-endian, so
				// [2, 0x01, 0x2C] is 300 records. Only an empty history is reported here;
				// otherwise the 0x31 frames follow.
				if ((data[0] & 0xFF) == 1) {
					mInsCallback.onNotify(mAddress, mType, "ready_measure_hs", null);
				} else if (((data[1] & 0xFF) << 8 | (data[2] & 0xFF)) == 0) {
					mInsCallback.onNotify(mAddress, mType, "action_no_historical_data", null);
				}
				break;
			case 0x31:
				// Records are 6 bytes each after the count byte, so record i starts at 1 + 6i.
				for (int i = 0; i < (data[0] & 0xFF); i++) {
					int index = 1 + i * 6;
					// The first byte is masked as long so a time with its top bit set stays
					// positive.
					long time = ((data[index] & 0xFFL) << 24) | ((data[index + 1] & 0xFF) << 16)
							| ((data[index + 2] & 0xFF) << 8) | (data[index + 3] & 0xFF);
					// Weight is in hundredths: 0x1E 0x14 is 7700, reported as 77.0.
					int weight = (data[index + 4] & 0xFF) << 8 | (data[index + 5] & 0xFF);
					JSONObject record = new JSONObject();
					record.put("dataID", ByteBufferUtil.getDataID(mAddress, weight + "", time));
					record.put("weight", weight / 100.0);
					record.put("measure_time", ByteBufferUtil.TS2String(time));
					historyArray.put(record);
					StatisticalManager.getInstance().statisticalPoint(2, ByteBufferUtil.TS2String(time), mType, mAddress);
				}
				// Acknowledged only after every record of the frame is stored.
				ack(0x31);
				break;
			case 0x32: {
				ack(0x32);
				JSONObject object = new JSONObject();
				object.put("history_data", historyArray);
				// Reset after handing over, so the next history starts empty.
				historyArray = new JSONArray();
				mInsCallback.onNotify(mAddress, mType, "action_historical_data_complete_hs", object.toString());
				break;
			}
			case 0x41: {
				ack(0x41);
				int weight = (data[1] & 0xFF) << 8 | (data[2] & 0xFF);
				JSONObject object = new JSONObject();
				// The online result carries no time, so the dataID uses the current time.
				object.put("dataID", ByteBufferUtil.getDataID(mAddress, weight + "", ByteBufferUtil.getTs()));
				object.put("status", data[0] & 0xFF);
				object.put("weight", weight / 100.0);
				mInsCallback.onNotify(mAddress, mType, "online_result_hs", object.toString());
				StatisticalManager.getInstance().statisticalPoint(1, null, mType, mAddress);
				break;
			}
			case 0x50: {
				ack(0x50);
				JSONObject object = new JSONObject();
				object.put("error_num", data[0] & 0xFF);
				mInsCallback.onNotify(mAddress, mType, "error_hs", object.toString());
				break;
			}
			default:
				// Unlisted ids are left to the upgrade handling of IdentifyIns.
				haveNewDataForUpgrade(what, stateId, data);
				break;
			}
		} catch (JSONException e) {
			Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
		}
	}

	@Override
	public void haveNewDataUuid(String uuid, byte[] data) {
	}

	public void destroy() {
		stopTimeout(500);
		if (mContext != null) {
			unregisterDisconnectReceiver(mContext);
		}
		if (btcm != null) {
			btcm.destroy();
		}
		// Protocol, callback and context are released here; the set is not used again after
		// destroy.
		btcm = null;
		mInsCallback = null;
		mContext = null;
	}
}
