/*
 * A TimerTask that, when it fires, starts a new thread to disconnect the device at the stored
 * address through Ble.
 */
package com.ellelor.communication.base.ble;

import java.util.TimerTask;

class CommandTimeoutTask extends TimerTask
{
	final String address;
	final Ble ble;

	CommandTimeoutTask(Ble ble, String address)
	{
		this.ble = ble;
		this.address = address;
	}

	@Override
	public void run()
	{
		new Thread(new TimeoutDisconnectRunnable(this)).start();
	}
}
