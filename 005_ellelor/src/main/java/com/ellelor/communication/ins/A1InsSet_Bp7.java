/*
 * Extends the Bp5 handler with arm-angle reporting: 0x3A angle packets are turned into "angle_bp"
 * notifications until angleYes confirms the angle. The getAngleOver flag joins the two: angleYes
 * sets it, while interruptMeasure and the 0x3A, 0x36 and 0x38 replies clear it. haveNewData
 * handles the angle-related codes here first and then always passes every reply to the Bp5 handler
 * for the usual parsing.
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
    private String TAG = "A1InsSet_Bp7";
    /**
     * Own copy of the IdentifyInterface also given to the parent, used for the angle timeouts.
     */
    private IdentifyInterface identifyInterface;

    public A1InsSet_Bp7(Context context, BaseComm btcm, String userName, String mac, String type, InsCallback insCallback,
                        BaseCommCallback mBaseCommCallback, boolean isNewBaseComm, IdentifyInterface identifyInterface) {
        super(context, btcm, userName, mac, type, insCallback, mBaseCommCallback, isNewBaseComm, identifyInterface);

        Log.p(TAG, Log.Level.INFO, "A1InsSet_Bp7——Constructor", userName, mac, type);
        this.identifyInterface = identifyInterface;
    }

    /**
     * @Description confirm angle
     */
    public void angleYes() {
        Log.p(TAG, Log.Level.INFO, "angleYes");
        byte[] returnCommand = new byte[5];
        returnCommand[0] = (byte) 0xA1;
        returnCommand[1] = (byte) 0x3A;
        returnCommand[2] = 0x00;
        returnCommand[3] = (byte) 0x00;
        returnCommand[4] = (byte) 0x00;
        btcm.packageData(mac, returnCommand);
        // Setting the flag makes analyzeAngle stop reporting and re-arming its timeout.
        getAngleOver = true;
        identifyInterface.stopTimeout(0x3a);
        // After confirmation the timeout waits for zeroing (0x30, 0x32) or for stop, error or
        // interrupt codes instead of more angle packets.
        identifyInterface.startTimeout(0x3a, 4000, 0x30, 0x32, 0x37, 0x38, 0x3b);
    }

    @Override
    public void interruptMeasure() {
        super.interruptMeasure();
        // Cleared so the next measurement reports angles again.
        getAngleOver = false;
    }

    private boolean getAngleOver = false;// Set once the angle has been confirmed

    // To accept data
    @Override
    public void haveNewData(int what, int stateId, byte[] returnData) {
        Log.p(TAG, Log.Level.DEBUG, "haveNewData", String.format("0x%02X", what), stateId, ByteBufferUtil.Bytes2HexString(returnData));
        // The timeout is stopped here and again in the parent handler, which is called for every
        // code.
        identifyInterface.stopTimeout(what);
        switch (what) {
            case 0x3a:// Angle data
                // With no break, an angle packet also falls into the lines below, so getAngleOver
                // is false once this packet has been handled.
                analyzeAngle(returnData); /*there is no break here*/
            case 0x36:
                getAngleOver = false;
            case 0x38:
                getAngleOver = false;
                break;
            default:
                break;
        }
        // Every code, including 0x3A, 0x36 and 0x38, then goes through the Bp5 dispatch.
        super.haveNewData(what, stateId, returnData);
    }

    /**
     * Reports the angle data until the angle has been confirmed.
     */
    private void analyzeAngle(byte[] returnData) {
        if (!getAngleOver) {
            identifyInterface.startTimeout(0x3a, 4000, 0x3a, 0x30, 0x3e, 0x3c, 0x3d, 0x3b, 0x38, 0x37);
            int angle_Values = (int) (returnData[0] & 0xff);
            int arm = 0x00;
            // Byte 1 below 90 marks arm 0 and any other value marks arm 1. For example, 45 gives 0
            // and 120 gives 1.
            if ((int) (returnData[1] & 0xff) < 90) {
                arm = 0x00;
            } else {
                arm = 0x01;
            }
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("which_arm", arm);
                jsonObject.put("value", angle_Values);
                mInsCallback.onNotify(mac, mType, "angle_bp", jsonObject
                        .toString());
            } catch (JSONException e) {
                Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
            }
        }
    }

    /**
     * @param command
     * @return
     * @Description getCommandDescription,you can find command description by
     * command
     */
    @Override
    public String getCommandDescription(int command) {
        String message = "";
        switch (command) {
            // Only 0x3A is described here; other codes go to the Bp5 descriptions.
            case (byte) 0x3a:

                message = "conformAngle()";
                break;
            default:
                message = super.getCommandDescription(command);
                break;
        }
        return message;
    }

}
