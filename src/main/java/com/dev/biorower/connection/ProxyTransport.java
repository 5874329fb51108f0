/*
 * Implements Transmitter for a sensor reached through another connection: sends go straight to the
 * parent's transport, and received bytes go to whichever listener is set at that moment.
 */
package com.dev.biorower.connection;

import com.dev.biorower.comm.Listener;
import com.dev.biorower.comm.Transmitter;

/**
 * Transport of a ProxyConnection, whose sensor has no link of its own: packets go out through the
 * parent's link (ProxyConnection.sendFrame puts proxyMarker in byte 0), and the parent's RelayConnection hands the marked
 * packets it receives to this transport's listener (the handshake task while it runs, then the
 * proxy connection).
 */
public class ProxyTransport implements Transmitter {
    private final Transmitter parentLink;
    /**
     * volatile so a listener set on one thread is seen by the thread that delivers received bytes.
     */
    private volatile Listener listener;

    public ProxyTransport(FramedConnection parent) {
        // The parent's transport reference is taken once here; a later change to parent.transport
        // is not followed.
        this.parentLink = parent.transport;
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The parent owns the link, so there is nothing to open or close here.
     */
    @Override
    public boolean connect() {
        return true;
    }

    @Override
    public boolean disconnect() {
        return true;
    }

    @Override
    public boolean sendPacket(byte[] data, boolean callbackRequested, Object token) {
        return this.parentLink.sendPacket(data, callbackRequested, token);
    }

    public void onBytesReceived(byte[] bytes, int offset, int length) {
        // Read once into a local so a concurrent setListener cannot null it between the check and
        // the call; bytes that arrive with no listener set are dropped.
        Listener listener = this.listener;
        if (listener != null) {
            listener.onBytesReceived(bytes, offset, length);
        }
    }
}
