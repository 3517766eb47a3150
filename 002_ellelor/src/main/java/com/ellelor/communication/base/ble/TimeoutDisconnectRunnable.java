/*
 * The worker started by CommandTimeoutTask, which logs a command timeout and then asks Ble to
 * disconnect the address that task holds.
 */
package com.ellelor.communication.base.ble;

import com.ellelor.communication.utils.Log;

class TimeoutDisconnectRunnable
	implements Runnable
{
	final CommandTimeoutTask task;

	TimeoutDisconnectRunnable(CommandTimeoutTask task)
	{
		this.task = task;
	}

	@Override
	public void run()
	{
		Log.w(Ble.TAG, "commandAddTimeoutForDevice() time out");
		this.task.ble.disconnectBluetooth(this.task.address);
	}
}
