/*
 * Decodes device frames from a blood-pressure measurement and turns them into named JSON
 * notifications on the InsCallback, extending A1InsSetCommon. haveNewData is the single entry
 * point. It stops the pending timeout for the incoming code, re-arms one for the in-progress
 * stages (zeroing, zeroing done, pulse wave, pressure), and hands the payload to a private parser
 * that builds JSON and calls onNotify. The inherited isStopMeasure flag is shared across calls:
 * result, error and stop frames set it, after which later stage frames are dropped. Codes not
 * handled here go to the superclass.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;
import com.ellelor.communication.utils.MD5;

import org.json.JSONException;
import org.json.JSONObject;

public class A1InsSet_Bp3l extends A1InsSetCommon {

    private String logTag = "A1InsSet_Bp3l";
    /**
     * Kept alongside the copy given to the superclass; used here to stop and start per-code
     * timeouts.
     */
    private IdentifyInterface identifyInterface;
	/**
	 * Sequence byte of the previous pulse-wave frame, starting at 0; parsePulseWave compares the
	 * next frame's byte against this plus one to choose the frame layout.
	 */
	private int lastCommand = 0;

    public A1InsSet_Bp3l(Context context, BaseComm com1, String userName, String mac, String type, InsCallback insCallback, BaseCommCallback mBaseCommCallback, boolean isNewBaseComm, IdentifyInterface identifyInterface) {
        super(context, com1, userName, mac, type, insCallback, mBaseCommCallback, isNewBaseComm,identifyInterface);
        Log.p(logTag, Log.Level.INFO, "A1InSet_KN550BT  Constructor", new Object[]{userName, mac,type});
        this.identifyInterface = identifyInterface;
    }


    /**
     * Dispatches one frame by its code what; the layout of returnData depends on the code. Every
     * handled case returns, so only unhandled codes reach super.haveNewData at the end.
     */
    @Override
    public void haveNewData(int what, int stateId, byte[] returnData) {

        Log.p(logTag, Log.Level.DEBUG, "haveNewData", new Object[]{String.format("0x%02X", what),stateId, ByteBufferUtil.Bytes2HexString(returnData)});

        // Runs for every code, handled or not, before any startTimeout below, so a stage handler
        // always re-arms after the previous timeout for that code is stopped.
        identifyInterface.stopTimeout(what);
        switch (what) {
            case 0x20:
                parseBattery(returnData);
                return;
            case 0x30://校零
                // Once a result, error or stop frame has set isStopMeasure, late stage frames are
                // dropped silently and also skip the superclass.
                if (!isStopMeasure) {
                    //启动下一条指令的超时任务
                    identifyInterface.startTimeout(0x30, 4000L, new int[]{0x30, 0x32, 0x3b, 0x38, 0x37});
                    insCallback.onNotify(mac, modelType, "zoreing_bp", new JSONObject().toString());
                }
                return;
            case 0x32://校零结束
                if (!isStopMeasure) {
                    identifyInterface.startTimeout(0x32, 4000L, new int[]{0x32, 0x3e, 0x3b, 0x38, 0x37});
                    // Besides re-arming the timeout, the zeroing-done code is echoed back to the
                    // device with sendCommand before the notification.
                    sendCommand((byte) what);
                    insCallback.onNotify(mac, modelType, "zoreover_bp", new JSONObject().toString());
                }
                return;
            case 0x3c://脉搏波数据
                if (!isStopMeasure) {
                    // The code sets passed for the pulse-wave and pressure stages include 0x36,
                    // the result code, which the zeroing stages do not list.
                    identifyInterface.startTimeout(0x3c, 4000L, new int[]{0x3c, 0x3d, 0x3e, 0x36, 0x3b, 0x38, 0x37, 0xff});
                    parsePulseWave(returnData, false);
                }
                return;
            case 0x3d://脉搏波数据（心跳）
                if (!isStopMeasure) {
                    identifyInterface.startTimeout(0x3d, 4000L, new int[]{0x3c, 0x3d, 0x3e, 0x36, 0x3b, 0x38, 0x37, 0xff});
                    // Plain pulse frames pass false and 0x3d frames pass true, which becomes the
                    // heartbeat flag in the JSON.
                    parsePulseWave(returnData, true);
                }
                return;
            case 0x3e://压力值
                if (!isStopMeasure) {
                    identifyInterface.startTimeout(0x3e, 4000L, new int[]{0x3e, 0x3c, 0x3d, 0x3b, 0x38, 0x37, 0xff});
                    parsePressure(returnData);
                }
                return;
            case 0x36:
                // Set before parsing, so stage frames arriving later are ignored even if
                // parseResult throws on a short payload.
                isStopMeasure = true;
                parseResult(returnData);
                return;
            case 0x37:
                // Interruption only notifies with a null payload; it leaves isStopMeasure
                // unchanged.
                insCallback.onNotify(mac, modelType, "interrupted_bp", null);
                return;
            case 0x38:
                isStopMeasure = true;
                parseError(returnData);
                // The error code is echoed to the device after the error notification.
                sendCommand((byte) what);
                return;
            case 0x3b:
                isStopMeasure = true;
                insCallback.onNotify(mac, modelType, "stop",null);
                return;
        }
        super.haveNewData(what, stateId, returnData);
    }


    /**
     * 电量
     */
    private void parseBattery(byte[] data) {
        int battery = data[0] & 0xff;
        // Readings of 0 or above 100 are reported as 100: byte 0x00 gives 100, while 0x37 gives
        // 55.
        if (battery <= 0 || battery > 100) {
            battery = 100;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("battery", battery);
            // A JSON failure is only logged, and no notification is sent.
            insCallback.onNotify(mac, modelType, "battery_bp", json.toString());
        } catch (JSONException e) {
            Log.p(logTag, Log.Level.WARN, "Exception", new Object[]{e.getMessage()});
        }
    }

    private void parsePressure(byte[] data) {
        // Cuff pressure from a big-endian 16-bit count scaled by 300/4096 with integer division:
        // bytes 0x10,0x00 give (4096*300+150)/4096 = 300, and 0x00,0x00 give 0.
        int pressure = (((data[0] & 0xff) * 256 + (data[1] & 0xff)) * 300 + 150) / 4096;  // 得到袖带压, 单位为mmHg
        JSONObject json = new JSONObject();
        try {
            json.put("pressure", pressure);
            insCallback.onNotify(mac, modelType, "online_pressure_bp", json.toString());
        } catch (JSONException e) {
            Log.p(logTag, Log.Level.WARN, "Exception", new Object[]{e.getMessage()});
        }
    }

    private void parseResult(byte[] data) {
        // Recorded before decoding, so the measurement is counted even if building the JSON fails.
        StatisticalManager.getInstance().statisticalPoint(1, null, modelType, mac);
        int sys = data[0] & 0xff;
        int dia = data[1] & 0xff;
        int pulse = data[2] & 0xff;
        int arr = data[3] & 0xff;
        int hsd = data[4] & 0xff;
        // The reported sys is the sum of the first two bytes: sys byte 40 and dia byte 80 give
        // 120.
        int fullSys = sys + dia;
        try {
            JSONObject json = new JSONObject();
            json.put("sys", fullSys);
            json.put("dia", dia);
            json.put("heartRate",pulse);
            // Any nonzero byte counts as true for both arrhythmia and hsd.
            if (arr == 0) {
                json.put("arrhythmia", false);
            } else {
                json.put("arrhythmia", true);
            }
            if (hsd == 0) {
                json.put("hsd", false);
            } else {
                json.put("hsd", true);
            }
            // Int addition runs before string concatenation, so the seed is the decimal sum of the
            // raw bytes: sys 40, pulse 72 and dia 80 give "192". It uses the raw sys byte, not
            // fullSys.
            String strSeed = sys + pulse + dia + "";
            // dataID is the MD5 of an id built from the MAC, that seed and the timestamp from
            // getTs.
            json.put("dataID", MD5.md5String(ByteBufferUtil.getBPDataID(mac, strSeed, ByteBufferUtil.getTs())));
            insCallback.onNotify(mac, modelType, "online_result_bp", json.toString());
        } catch (JSONException e) {
            Log.p(logTag, Log.Level.WARN, "Exception", new Object[]{e.getMessage()});
        }
    }

    /**
     * Byte 0 is a sequence counter and bytes 1-2 the cuff pressure, on the same scale as
     * parsePressure; wave samples start at byte 3.
     */
    private void parsePulseWave(byte[] data, boolean isStartPulse) {
        int pressure = (((data[1] & 0xff) * 256 + (data[2] & 0xff)) * 300 + 150) / 4096;  // 得到袖带压, 单位为mmHg
        int[] wave = new int[5];
		String pressure_str;
		int cmd = (data[0] & 0xff);
		// A counter of 0, or one more than the last frame's, selects the 5-sample layout; any
		// other value reads 10 samples. With lastCommand 4, counter 5 reads bytes 3-7, while
		// counter 7 reads bytes 3-12. After 255, lastCommand+1 is 256, which no unsigned byte
		// matches, so only 0 takes the short path.
		if(cmd == 0 || (cmd == (lastCommand + 1))) {
			for (int index = 0; index < 5; index ++) {
				wave[index] = (data[index+3] & 0xff);
			}

			// The samples go out as bracketed text stored as a JSON string, not as a JSON array.
			pressure_str = "[" + String.valueOf(wave[0] & 0xff) + "," + String.valueOf(wave[1] & 0xff) + "," + String.valueOf(wave[2] & 0xff) +
					"," + String.valueOf(wave[3] & 0xff) + "," + String.valueOf(wave[4] & 0xff) + "]";
		} else {
			// The 10-sample layout needs at least 13 payload bytes, and its second group of five
			// is listed first in the output.
			wave = new int[10];
			for (int index = 0; index < 10; index ++) {
				wave[index] = (data[index+3] & 0xff);
			}
			pressure_str = "[" + String.valueOf(wave[5] & 0xff) + "," + String.valueOf(wave[6] & 0xff) + "," + String.valueOf(wave[7] & 0xff) +
                    "," + String.valueOf(wave[8] & 0xff) + "," + String.valueOf(wave[9] & 0xff) + "," + String.valueOf(wave[0] & 0xff) + "," +
					String.valueOf(wave[1] & 0xff) + "," + String.valueOf(wave[2] & 0xff) + "," + String.valueOf(wave[3] & 0xff) +
					"," + String.valueOf(wave[4] & 0xff) + "]";
		}

        JSONObject json = new JSONObject();
		try {
            json.put("pressure", pressure);
            json.put("wave", pressure_str);
            json.put("heartbeat", isStartPulse);
            insCallback.onNotify(mac, modelType, "online_pulsewave_bp", json.toString());
        } catch (Exception e) {
            Log.p(logTag, Log.Level.WARN, "Exception", new Object[]{e.getMessage()});
        }
		// Updated after the notification, even when building the JSON failed, so the next frame is
		// compared against this counter.
		lastCommand = cmd;
    }

    private void parseError(byte[] data) {
        int error = data[0] & 0xff;
        JSONObject json = new JSONObject();
        try {
            json.put("type", modelType);
            json.put("error", error);
            // The text comes from the superclass's getErrorDescription for the raw error byte.
            json.put("description", getErrorDescription(error));
            insCallback.onNotify(mac, modelType, "error_bp", json.toString());
        } catch (JSONException e) {
            Log.p(logTag, Log.Level.WARN, "Exception", new Object[]{e.getMessage()});
        }
    }

    /**
     * Only logs, then leaves all teardown to the superclass.
     */
    @Override
    public void destroy() {

        Log.p(logTag, Log.Level.INFO, "destroy");

        super.destroy();
    }
}
