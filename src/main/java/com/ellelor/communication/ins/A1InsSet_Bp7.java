/*
 * Extends the Bp5 handler with an arm-angle step, command 0x3A, which reports the arm and the
 * angle before measuring. The angleImg flag gates angle reporting: angleYes sends the confirm
 * frame and sets the flag, so the next 0x3A frame is swallowed. A 0x3A frame, a result or error
 * frame, or interruptMeasure clears the flag again. haveNewData updates the flag, then hands every
 * frame on to the Bp5 handler.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class A1InsSet_Bp7 extends A1InsSet_Bp5 {

	/**
	 * Own tag and timeout reference, because the parent's fields are private.
	 */
	private String tag2 = A1InsSet_Bp7.class.getSimpleName();

	private boolean angleImg = false;
	private IdentifyInterface timeoutInterface2;

	public A1InsSet_Bp7(Context context, BaseComm baseComm, String userName, String mac, String modelType,
						InsCallback insCallback, BaseCommCallback mCallback, boolean isBasecomm, IdentifyInterface identifyInterface) {
		super(context, baseComm, userName, mac, modelType, insCallback, mCallback, isBasecomm, identifyInterface);

		Log.p(tag2, Log.Level.INFO, tag2 + "——Constructor", userName, mac, modelType);
		timeoutInterface2 = identifyInterface;
	}

	/**
	 * Reports only while no confirmation is pending, and rearms the 0x3A timeout for the next
	 * angle frame.
	 */
	private void reportAngle(byte[] returnData) {

		if (!angleImg) {
			timeoutInterface2.startTimeout(0x3A, 4000, 0x3A, 0x30, 0x3E, 0x3C, 0x3D, 0x3B, 0x38, 0x37);

			int arm = returnData[1] & 0xFF;
			int which_arm;
			// The second byte picks the arm: 45 gives 0 and 120 gives 1.
			if (arm < 90) {
				which_arm = 0;
			} else {
				which_arm = 1;
			}

			int angle = returnData[0] & 0xFF;
			JSONObject json = new JSONObject();
			try {
				json.put("which_arm", which_arm);
				json.put("value", angle);
				insCallback.onNotify(mac, modelType, "angle_bp", json.toString());
			} catch (JSONException e) {
				Log.p(tag2, Log.Level.WARN, "Exception", e.getMessage());
			}
		}
	}

	public void angleYes() {
		Log.p(tag2, Log.Level.INFO, "angleYes");

		// This local array hides the field of the same name, which is why the flag is set through
		// this.angleImg below.
		byte[] angleImg = new byte[5];
		angleImg[0] = (byte) 0xA1;
		angleImg[1] = (byte) 0x3A;
		angleImg[2] = (byte) 0x00;
		angleImg[3] = 0x00;
		angleImg[4] = 0x00;
		protocol.packageData(mac, angleImg);
		this.angleImg = true;

		// Replaces the angle timeout with one that waits for the measurement frames.
		timeoutInterface2.stopTimeout(0x3A);
		timeoutInterface2.startTimeout(0x3A, 4000, 0x30, 0x32, 0x37, 0x38, 0x3B);
	}

	@Override
	public void interruptMeasure() {
		super.interruptMeasure();

		this.angleImg = false;
	}

	@Override
	public String getCommandDescription(int command) {
		String description = "";
		switch (command) {
		case 0x3A:
			description = "conformAngle()";
			break;
		default:
			description = super.getCommandDescription(command);
			break;
		}
		return description;
	}

	@Override
	public void haveNewData(int cmdID, int state, byte[] returnData) {
		Log.p(tag2, Log.Level.DEBUG, "haveNewData", String.format("0x%02X", cmdID), state, ByteBufferUtil.Bytes2HexString(returnData));

		timeoutInterface2.stopTimeout(cmdID);

		switch (cmdID) {
		case 0x3A:
			reportAngle(returnData);
			// Cleared after reporting, so exactly one 0x3A frame is skipped after each angleYes.
			angleImg = false;
			break;

		case 0x36:
			angleImg = false;
			break;

		case 0x38:
			angleImg = false;
			break;
		}

		// Runs for every command, so Bp5 still acknowledges the frame and cancels its timeout a
		// second time.
		super.haveNewData(cmdID, state, returnData);
	}
}
