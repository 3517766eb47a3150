/*
 * Sends one command byte as a frame with first argument zero, on its own thread rather than the
 * caller's. It does nothing if no sender is set.
 */
package com.ellelor.communication.control;

final class SendCommandThread extends Thread
{
	private byte command;
	private Bg1Control control;
	
	SendCommandThread(final Bg1Control control, final byte command)
	{
		this.control = control;
		this.command = command;
	}

	public final void run()
	{
		// The sender is read twice, so another thread clearing it between the check and the call
		// would still fail.
		if (null != this.control.commandSender)
		{
			this.control.commandSender.sendFrame((byte)0, this.command);
		}
	}
}
