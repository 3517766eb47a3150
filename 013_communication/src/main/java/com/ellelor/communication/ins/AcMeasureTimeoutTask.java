/*
 * When the measure timer fires, this task stops that timer and first reports the raw bytes as JSON
 * under "resultData_po". It then builds a single result from the last result bytes, saves it to
 * table "TB_HSResult", and runs the author singleton for the current user. Any exception in this
 * chain is only printed, and the steps after it are skipped.
 */
package com.ellelor.communication.ins;

import android.util.Log;

import com.ellelor.communication.cloud.data.DataBaseTools;
import com.ellelor.communication.cloud.data.Data_PO_Result;
import com.ellelor.communication.cloud.data.HS_InAuthor;
import com.ellelor.communication.cloud.data.Make_Data_Util;

import java.util.TimerTask;

import org.json.JSONObject;

final class AcMeasureTimeoutTask extends TimerTask {
    private AcInsSet acInsSet;
    private final  byte[] rawData;
    AcMeasureTimeoutTask(AcInsSet acInsSet,byte[] rawData) {
        this.acInsSet = acInsSet;
        this.rawData =rawData;
    }

    @Override
    public final void run() {
        Log.e("AcInsSet", "measure timeout timer arrive");
        // The timer is stopped before any step that can throw, so it is stopped even when
        // reporting or saving fails.
        acInsSet.stopMeasureTimer();
        JSONObject myjObject = new JSONObject();
        try {
            myjObject.put("resultData", POMethod.changeData2JSON(rawData));
            acInsSet.insCallback.onNotify(acInsSet.mac, acInsSet.deviceType, "resultData_po", myjObject.toString());
            // last result bytes: [0] SpO2, [1] pulse rate, [2] abnormal flag
            int abnormal = acInsSet.lastResult[2]&0xff;
            // Masking with 0xff reads each signed byte as 0 to 255, so byte 0xC8 gives 200, not
            // -56.
            int pr = acInsSet.lastResult[1]&0xff;
            int spo = acInsSet.lastResult[0]&0xff;
            Data_PO_Result data_PO_Result = Make_Data_Util.makeDataSinglePo(acInsSet.userName,pr,spo,abnormal,acInsSet.mac);
            DataBaseTools dataBaseTools = new DataBaseTools(acInsSet.context);
            // The row is saved before the author step, so it stays stored even if initAuthor or
            // run throws.
            dataBaseTools.addData("TB_HSResult", data_PO_Result);
            HS_InAuthor hs_inAuthor = HS_InAuthor.getInstance();
            hs_inAuthor.initAuthor(acInsSet.context,acInsSet.userName);
            hs_inAuthor.run();

        }catch (Exception e){
            e.printStackTrace();
        }


    }


}
