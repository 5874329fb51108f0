/*
 * Notified when a connection disconnects; BleConnection calls it after closing the GATT.
 */
package com.dev.biorower.comm;

public interface DisconnectListener
{
	public void onDisconnected();
}
