/*
 * Packet sender with a listener; sendPacket() reports success, and a requested callback carries
 * the token.
 */
package com.dev.biorower.comm;

public interface Transmitter {
    public void setListener(Listener listener);

    public boolean connect();

    public boolean disconnect();

    public boolean sendPacket(byte[] data, boolean callbackRequested, Object token);
}
