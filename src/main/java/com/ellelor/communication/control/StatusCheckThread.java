/*
 * Works like ConnectCheckThread but ignores skipCheck. After two seconds it marks the control
 * connected if the check passes, and always clears checking.
 */
package com.ellelor.communication.control;

import android.os.SystemClock;

final class StatusCheckThread extends Thread
{
	private Bg1Control control;
	
	StatusCheckThread(final Bg1Control control)
	{
		this.control = control;
	}

	public final void run()
	{
		SystemClock.sleep(2000L);
		if (this.control.checkConnection())
		{
			this.control.setConnected(true);
		}
		this.control.setChecking(false);
	}
}
