/*
 * Receives close events, sent-packet confirmations and incoming byte ranges from a transport.
 */
package com.dev.biorower.comm;

public interface Listener {
    public void onClosed();

    public void onSent(Object packetData);

    public void onBytesReceived(byte[] bytes, int offset, int length);
}
