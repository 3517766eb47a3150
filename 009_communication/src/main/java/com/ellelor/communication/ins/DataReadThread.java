/*
 * Runs InsDataUtil.readData on its own thread, reading the owning PoInsSet's context and mac when
 * run starts.
 */
package com.ellelor.communication.ins;

final class DataReadThread extends Thread {
	private PoInsSet owner;
	
	DataReadThread(PoInsSet insSet) {
		super();
		this.owner = insSet;
	}

	@Override
	public final void run() {
		super.run();
		InsDataUtil.readData(this.owner.context, this.owner.mac);
	}
}
