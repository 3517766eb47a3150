/*
 * Waits two seconds and then checks the connection. It marks the control connected only when
 * skipCheck is false and the check passes.
 */
package com.ellelor.communication.control;

import android.os.SystemClock;

final class ConnectCheckThread extends Thread
{
	private Bg1Control control;
	
	ConnectCheckThread(final Bg1Control control)
	{
		this.control = control;
	}

	public final void run()
	{
		SystemClock.sleep(2000L);
		if ((!this.control.skipCheck) && (this.control.checkConnection()))
		{
			this.control.setConnected(true);
		}
		// Runs on every path, including a skipped or failed check, so the checking flag is always
		// released.
		this.control.setChecking(false);
	}
}
