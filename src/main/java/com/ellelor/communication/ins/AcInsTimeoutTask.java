/*
 * When the timeout timer fires, this task stops that timer and reports "error_po" with a JSON body
 * whose "error" field is 700.
 */
package com.ellelor.communication.ins;

import android.util.Log;

import java.util.TimerTask;

import org.json.JSONObject;

final class AcInsTimeoutTask extends TimerTask {
    private AcInsSet acInsSet;
    AcInsTimeoutTask(AcInsSet acInsSet) {
        this.acInsSet = acInsSet;
    }

    @Override
    public final void run() {
        acInsSet.stopTimeoutTimer();
        Log.e("AcInsSet", "4秒超时时间到");
        JSONObject myjObject = new JSONObject();
        try{
            // put can throw JSONException; a failure is printed and no notify is sent.
            myjObject.put("error",700);
            acInsSet.insCallback.onNotify(acInsSet.mac,acInsSet.deviceType,"error_po",myjObject.toString());
        }catch (Exception e){
            e.printStackTrace();
        }



    }



}
