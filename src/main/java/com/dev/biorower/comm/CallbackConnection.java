/*
 * Connection that also reports disconnection to a registered DisconnectListener.
 */
package com.dev.biorower.comm;

public interface CallbackConnection extends Connection
{
	public void setDisconnectListener(DisconnectListener disconnectListener);
}
