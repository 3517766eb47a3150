/*
 * Timer task that calls linkHold on its instance each time the timer fires.
 */
package com.ellelor.communication.ins;

import java.util.TimerTask;

class Bg5InsSet$4
  extends TimerTask
{
  private Bg5InsSet insSet;
  
  Bg5InsSet$4(Bg5InsSet paramBg5InsSet)
  {
    this.insSet = paramBg5InsSet;
  }
  
  @Override
  public void run()
  {
    this.insSet.linkHold();
  }
}
