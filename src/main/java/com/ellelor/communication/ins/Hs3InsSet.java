/*
 * Drives the HS3 scale's identify handshake and history download over classic Bluetooth. Each
 * request goes out through btcm with a timeout armed under its command id. haveNewData takes the
 * parsed reply, stops that timeout and picks the next step by id. The announced record count sits
 * in historyCount and the records gather in historyArray across several 0x41 frames, so one
 * download must finish before another starts. Results and device errors go to the InsCallback, and
 * a passed identify goes to the BaseCommCallback. createChannel comes first and destroy ends the
 * set.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.base.protocol.BtCommProtocol;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Command set of the HS3 scale over classic Bluetooth (BtCommProtocol). Frames are [0xA6, command
 * id, data...]:
 * <ul>
 * <li>0xFA..0xFE identify (IdentifyIns): the channel is set up when the device passes it;</li>
 * <li>0x40 history count: reply [count high, count low], a count of 0 →
 * action_no_historical_data, else the records are asked for;</li>
 * <li>0x41 history records: replies [n, n × (time s 4 bytes, weight ×100 2 bytes)] until the count
 * is reached → historical_data_hs;</li>
 * <li>0x50 (device) error [error number] → error_hs.</li>
 * </ul>
 */
public class Hs3InsSet extends IdentifyIns implements NewDataCallback {

	private static final String TAG = "Hs3InsSet";

	/** The device type. HS3 */
	private static final byte deviceType = (byte) 0xA6;

	private Context mContext;
	private String mAddress;
	private String mType;
	private BaseComm mComm;
	private BaseCommProtocol btcm;
	private InsCallback mInsCallback;
	private BaseCommCallback mBaseCommCallback;
	private String mUserName;

	/**
	 * Number of records the device announced in its last 0x40 reply; the 0x41 handling compares
	 * the gathered records against it.
	 */
	private int historyCount;
	private JSONArray historyArray = new JSONArray();

	public Hs3InsSet(String userName, BaseComm comm, Context context, String mac, String type,
			BaseCommCallback baseCommCallback, InsCallback insCallback) {
		mUserName = userName;
		mComm = comm;
		mContext = context;
		mAddress = mac;
		mType = type;
		mBaseCommCallback = baseCommCallback;
		mInsCallback = insCallback;
		btcm = new BtCommProtocol(comm, this);
		setInsSetCallback(insCallback, mac, type, comm, btcm, context);
	}

	/**
	 * 建立通道: identifies the scale.
	 */
	public void createChannel() {
		// The timeout is armed before the frame goes out; 0xFB, 0xFD and 0xFE are the replies
		// haveNewData acts on for this step.
		startTimeout(0xFA, 4000L, 0xFB, 0xFD, 0xFE);
		btcm.packageData(mAddress, identify(deviceType));
	}

	/**
	 * 查询历史数据条数 CMD: 0x40
	 */
	public void getOffLineDataNum() {
		Log.p(TAG, Log.Level.INFO, "getOffLineDataNum");
		send(0x40);
	}

	/**
	 * Sends a bare two-byte request and waits for the reply with the same id, e.g. 0x40 goes out
	 * as A6 40.
	 */
	private void send(int commandId) {
		startTimeout(commandId, 4000L, commandId);
		btcm.packageData(mAddress, new byte[] { deviceType, (byte) commandId });
	}

	@Override
	public void haveNewData(int what, int stateId, byte[] data) {
		Log.p(TAG, Log.Level.DEBUG, "haveNewData", String.format("0x%02X", what), stateId,
				ByteBufferUtil.Bytes2HexString(data));
		// Each reply first clears the timeout armed under its own id, before the frame is acted
		// on.
		stopTimeout(what);
		try {
			switch (what) {
			case 0xFB:
				startTimeout(0xFC, 4000L, 0xFD, 0xFE);
				// Answers the device's identify data with the deciphered reply and arms the last
				// wait, where 0xFD reports the link as connected and 0xFE drops it.
				btcm.packageData(mAddress, deciphering(data, mType, deviceType));
				break;
			case 0xFD:
				// Identify passed: reported to the BaseCommCallback as connection state 1.
				mBaseCommCallback.onConnectionStateChange(mAddress, mType, 1, 0, null);
				break;
			case 0xFE:
				mComm.disconnect();
				break;
			case 0x40:
				// Big-endian 16-bit count, e.g. [0x01, 0x2C] gives 300; the array is reset here so
				// records of an earlier download are not counted again.
				historyCount = (data[0] & 0xFF) << 8 | (data[1] & 0xFF);
				historyArray = new JSONArray();
				if (historyCount == 0) {
					// A count of zero ends the download at once, with no 0x41 request.
					mInsCallback.onNotify(mAddress, mType, "action_no_historical_data", null);
				} else {
					send(0x41);
				}
				break;
			case 0x41:
				// data[0] is the number of 6-byte records in this frame; record i starts at 1 +
				// 6i, so a frame with n records spans 1 + 6n bytes.
				for (int i = 0; i < (data[0] & 0xFF); i++) {
					int index = 1 + i * 6;
					// The top byte is widened to long first, so a time of 0x80000000 or more stays
					// positive.
					long time = ((data[index] & 0xFFL) << 24) | ((data[index + 1] & 0xFF) << 16)
							| ((data[index + 2] & 0xFF) << 8) | (data[index + 3] & 0xFF);
					int weight = (data[index + 4] & 0xFF) << 8 | (data[index + 5] & 0xFF);
					JSONObject record = new JSONObject();
					record.put("dataID", ByteBufferUtil.getDataID(mAddress, weight + "", time));
					// The weight comes in hundredths, e.g. 0x1D4C = 7500 gives 75.0.
					record.put("weight", weight / 100.0);
					record.put("measure_time", ByteBufferUtil.TS2String(time));
					historyArray.put(record);
					StatisticalManager.getInstance().statisticalPoint(2, ByteBufferUtil.TS2String(time), mType, mAddress);
				}
				// Records can span several 0x41 frames: while fewer than historyCount have come,
				// only the timeout is armed again and the next frame is awaited without a new
				// request; once the count is reached the whole list goes out in one notify.
				if (historyArray.length() < historyCount) {
					startTimeout(0x41, 4000L, 0x41);
				} else {
					JSONObject object = new JSONObject();
					object.put("history_data", historyArray);
					mInsCallback.onNotify(mAddress, mType, "historical_data_hs", object.toString());
				}
				break;
			case 0x50: {
				JSONObject object = new JSONObject();
				// The device's error byte, read as unsigned (0 to 255).
				object.put("error_num", data[0] & 0xFF);
				mInsCallback.onNotify(mAddress, mType, "error_hs", object.toString());
				break;
			}
			default:
				break;
			}
		} catch (JSONException e) {
			// A JSON error drops the rest of this frame, and for 0x41 no further timeout is armed
			// then.
			Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
		}
	}

	@Override
	public void haveNewDataUuid(String uuid, byte[] data) {
	}

	/**
	 * Unregisters the disconnect receiver from the context, then destroys and drops btcm;
	 * createChannel and send cannot be used after this.
	 */
	public void destroy() {
		stopTimeout(500);
		if (mContext != null) {
			unregisterDisconnectReceiver(mContext);
		}
		if (btcm != null) {
			btcm.destroy();
		}
		btcm = null;
		mInsCallback = null;
		mContext = null;
	}
}
