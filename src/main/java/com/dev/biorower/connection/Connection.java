/*
 * Holds a transport and a state byte, and registers itself as the transport's listener so
 * transport callbacks reach it. The base callbacks do nothing except onClosed, which disconnects;
 * subclasses override them.
 */
package com.dev.biorower.connection;

import com.dev.biorower.comm.Transmitter;

public class Connection implements DeviceType {
    public final ConnectionKey key;
    /**
     * 0 on creation; disconnect sets 2, markClosing sets 3, and subclasses set 1 while connecting.
     */
    public byte state = 0;
    public final Transmitter transport;

    public Connection(ConnectionKey key, Transmitter transport) {
        this.key = key;
        this.transport = transport;
        if (this.transport != null)
            this.transport.setListener(this);
    }

    @Override
    public void onSent(Object tag) {

    }

    @Override
    public void onClosed() {
        disconnect();
    }

    public boolean disconnect() {
        // Acts once: a second call finds state 2 and returns false. The listener is cleared first
        // so this object stops getting callbacks from the transport it is closing.
        if (state != 2) {
            if (this.transport != null)
                this.transport.setListener(null);
            state = 2;
            if (this.transport == null || this.transport.disconnect())
                return true;
        }
        return false;
    }

    public ConnectionKey getKey() {
        return key;
    }

    @Override
    public void onBytesReceived(byte[] buffer, int offset, int count) {

    }

    public void markClosing() {
        state = 3;
    }

    public void close() {
        disconnect();
    }
}
