/*
 * Lifecycle contract for a device controller: set up, drop the link, release.
 */
package com.ellelor.communication.control;

public interface DeviceControl {

	public void init();

	public void disconnect();

	public void destroy();
}
