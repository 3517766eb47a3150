/*
 * Timer task that, when it fires, reports state 3 with error 0 for the captured address and type
 * through the connect thread's manager callback. It sends nothing when no callback is set.
 */
package com.ellelor.communication.manager;

import java.util.TimerTask;

class ConnectTimeoutTask
  extends TimerTask
{
  final String tempMac;
  final String tempType;
  final ConnectThread connectThread;

  ConnectTimeoutTask(ConnectThread connectThread, String tempMac, String tempType)
  {
    this.connectThread = connectThread;
    this.tempMac = tempMac;
    this.tempType = tempType;
  }
  
  @Override
  public void run()
  {
    if (this.connectThread.manager.connectionCallback != null) {
      this.connectThread.manager.connectionCallback.onConnectionStateChange(this.tempMac, this.tempType, 3, 0, null);
    }
  }
}
