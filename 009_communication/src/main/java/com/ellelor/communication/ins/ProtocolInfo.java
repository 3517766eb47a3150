/*
 * Holds an int position and a String label, both visible within the package.
 */
package com.ellelor.communication.ins;

public final class ProtocolInfo {
	int position;
	String label;

	public ProtocolInfo(Bg5InsSet insSet) {
	}
}
