/*
 * Timer task that reports a successful bottle-message setting, using the startup mode that the
 * device sent in the captured reply bytes.
 */
package com.ellelor.communication.ins;

import com.ellelor.communication.utils.Log;

import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

class Bg5InsSet$2
  extends TimerTask
{
  /**
   * Raw reply from the device, held until the task runs. It must hold at least three bytes,
   * because index 2 is read.
   */
  private byte[] recData;
  private Bg5InsSet insSet;
  
  Bg5InsSet$2(Bg5InsSet paramBg5InsSet, byte[] paramArrayOfByte)
  {
    this.insSet = paramBg5InsSet;
    this.recData = paramArrayOfByte;
  }
  
  @Override
  public void run()
  {
    // Index 2 of the reply carries the startup mode. A reply shorter than three bytes throws
    // ArrayIndexOutOfBoundsException here, before anything is sent.
    Log.p("Bg5InsSet", Log.Level.INFO, "Device StartUp Modle " + this.recData[2]);
    try
    {
      JSONObject localJSONObject = new JSONObject();
      localJSONObject.put("set_bottle_message", true);
      // Java bytes are signed, so the stored mode ranges from -128 to 127.
      localJSONObject.put("start_mode", this.recData[2]);
      this.insSet.callback.onNotify(this.insSet.deviceMac, this.insSet.deviceType, "action_set_bottle_message_success", localJSONObject.toString());
    }
    catch (JSONException localJSONException)
    {
      localJSONException.printStackTrace();
    }
  }
}
