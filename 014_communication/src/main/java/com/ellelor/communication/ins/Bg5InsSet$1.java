/*
 * Timer task that reports a successful bottle-message setting with a fixed start mode of 0, for
 * when the device supplies no startup mode of its own.
 */
package com.ellelor.communication.ins;

import com.ellelor.communication.utils.Log;

import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

class Bg5InsSet$1
  extends TimerTask
{
  private Bg5InsSet insSet;
  
  Bg5InsSet$1(Bg5InsSet paramBg5InsSet)
  {
    this.insSet = paramBg5InsSet;
  }
  
  @Override
  public void run()
  {
    Log.p("Bg5InsSet", Log.Level.INFO, "NO Device StartUp Modle ");
    try
    {
      JSONObject localJSONObject = new JSONObject();
      localJSONObject.put("set_bottle_message", true);
      // The start mode is always 0 here, since no device data is available to read it from.
      localJSONObject.put("start_mode", 0);
      // The event goes out through the owning instance's callback, tagged with that instance's
      // device MAC and type, and the JSON is passed as a string.
      this.insSet.callback.onNotify(this.insSet.deviceMac, this.insSet.deviceType, "action_set_bottle_message_success", localJSONObject.toString());
    }
    catch (JSONException localJSONException)
    {
      localJSONException.printStackTrace();
    }
  }
}
