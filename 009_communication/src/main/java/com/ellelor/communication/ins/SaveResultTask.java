/*
 * As a TimerTask, sends one finished measurement to the owner's callback as JSON and then stores
 * it in the local database. It then starts the PO_InAuthor step for the owner's user. The raw
 * bytes feed only the notification; the stored record uses the owner's resultValues array. Any
 * exception is printed, and the remaining steps after it are skipped.
 */
package com.ellelor.communication.ins;

import com.ellelor.communication.cloud.data.DataBaseTools;
import com.ellelor.communication.cloud.data.Data_PO_Result;
import com.ellelor.communication.cloud.data.Make_Data_Util;
import com.ellelor.communication.cloud.data.PO_InAuthor;

import java.util.TimerTask;

import org.json.JSONObject;

final class SaveResultTask extends TimerTask {
	private PoInsSet owner;
	private byte[] resultBytes;
	
	SaveResultTask(PoInsSet insSet, byte[] bytes) {
		super();
		this.owner = insSet;
		this.resultBytes = bytes;
	}

	@Override
	public final void run() {
		// The owner's timer is cancelled first, so the work below is done once, whether or not it
		// then succeeds.
		owner.cancelTimer();
		try {
			JSONObject resultJson = new JSONObject();
			String strHsResultFileContent = InsDataUtil.formatResult(resultBytes);
			resultJson.put("resultData", strHsResultFileContent);
			this.owner.callback.onNotify(owner.mac, owner.type, "resultData_po",
					resultJson.toString());
			
			//数据库存储
			int high = this.owner.resultValues[0] & 0xFF,sys = this.owner.resultValues[1] & 0xFF,dia = this.owner.resultValues[2] & 0xFF;
			
			// Each value is masked to 0–255 and passed in the order sys, high, dia, so index 1 of
			// resultValues is the first argument.
			Data_PO_Result singlePo = Make_Data_Util.makeDataSinglePo(this.owner.userName, sys, high, dia, this.owner.mac);
			
			DataBaseTools dataBase = new DataBaseTools(this.owner.context);
			dataBase.addData("TB_HSResult", singlePo);
			
			// The author step runs only after the database insert has returned without throwing.
			PO_InAuthor poInAuthor = PO_InAuthor.getInstance();
			poInAuthor.initAuthor(this.owner.context, this.owner.userName);
			poInAuthor.run();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
