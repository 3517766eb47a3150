/*
 * Background thread that finishes a history sync. It processes any pending readings, sends them to
 * the callback as JSON, clears the buffer and then uploads the sync time.
 */
package com.ellelor.communication.ins;

import com.ellelor.communication.cloud.tools.CloudTime;
import com.ellelor.communication.utils.BgSyncData;

import org.json.JSONException;
import org.json.JSONObject;

class Bg5InsSet$3
  extends Thread
{
  private Bg5InsSet insSet;
  
  Bg5InsSet$3(Bg5InsSet paramBg5InsSet)
  {
    this.insSet = paramBg5InsSet;
  }
  
  @Override
  public void run()
  {
    if (this.insSet.historyData.length() > 0)
    {
      // Processing runs only when readings exist. processData's result replaces the buffer between
      // the two helper calls.
      Bg5InsSet.access$400(this.insSet);
      Bg5InsSet localBg5InsSet = this.insSet;
      localBg5InsSet.historyData = BgSyncData.processData(this.insSet.context, this.insSet.deviceMac, this.insSet.historyData);
      Bg5InsSet.access$700(this.insSet);
    }
    try
    {
      JSONObject localJSONObject = new JSONObject();
      // The array is wrapped under the key "history" inside "his_data_bg".
      localJSONObject.put("his_data_bg", Bg5InsSet.arrayToJson("history", this.insSet.historyData));
      this.insSet.callback.onNotify(this.insSet.deviceMac, this.insSet.deviceType, "action_historicaldata_bg", localJSONObject.toString());
    }
    catch (JSONException localJSONException)
    {
      localJSONException.printStackTrace();
    }
    // The buffer is cleared only after the notify, because the JSON built above reads from it.
    this.insSet.historyData = null;
    // A syncTime of 0 means no time was recorded, so the current cloud time is uploaded instead.
    long l = this.insSet.syncTime == 0L ? CloudTime.currentTime() : this.insSet.syncTime;
    BgSyncData.uploadSyncTime(this.insSet.context, this.insSet.deviceMac, l);
  }
}
