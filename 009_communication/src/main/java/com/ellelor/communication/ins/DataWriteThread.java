/*
 * Runs InsDataUtil.writeData on its own thread, reading the owning PoInsSet's context and mac when
 * run starts.
 */
package com.ellelor.communication.ins;

final class DataWriteThread extends Thread {
	private PoInsSet owner;
	
	DataWriteThread(PoInsSet insSet) {
		super();
		this.owner = insSet;
	}

	@Override
	public final void run() {
		super.run();
		InsDataUtil.writeData(this.owner.context, this.owner.mac);
	}
}
