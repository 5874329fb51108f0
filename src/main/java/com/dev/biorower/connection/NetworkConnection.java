/*
 * Connection without key or handshake: outgoing data gets a 4-byte length prefix, and received
 * bytes are copied out and passed to a NetListener together with an 8-byte value read at the start
 * offset. connect moves straight to state 3 once the transport connects.
 */
package com.dev.biorower.connection;

import com.dev.biorower.comm.Transmitter;
import com.dev.biorower.util.ByteUtils;
import com.dev.biorower.util.ByteWriter;

import java.net.InetAddress;

public class NetworkConnection extends Connection {
    protected NetListener listener;

    public NetworkConnection(InetAddress host, Transmitter transport, NetworkConnection.NetListener listener) {
        super(null, transport);
        this.listener = listener;
    }

    @Override
    public void onClosed() {
        super.onClosed();
        if (this.listener != null) {
            // The transport's close reaches the listener through onConnected, after super.onClosed
            // has disconnected.
            this.listener.onConnected(this);
        }
    }

    @Override
    public void onSent(Object o) {
        super.onSent(o);
        if (this.listener != null) {
            this.listener.onMessage(this, o);
        }
    }

    @Override
    public void onBytesReceived(byte[] array, int n, int n2) {
        super.onBytesReceived(array, n, n2);
        // A negative count drops the packet; a zero count dispatches null data.
        if (array == null || n2 < 0) {
            return;
        }
        byte[] array2 = null;
        if (n2 > 0) {
            array2 = new byte[n2];
            System.arraycopy(array, n, array2, 0, array2.length);
        }
        // The long is read from the same start offset as the copied data.
        this.dispatchData(array2, ByteUtils.readLong8At(array, n));
    }

    public void dispatchData(byte[] array, long n) {
        if (this.listener != null) {
            this.listener.onData(this, array, n);
        }
    }

    public boolean send(byte[] array) {
        return sendWithLength(array, false, null);
    }

    public boolean sendWithLength(byte[] data, boolean withTimestamp, Object tag) {
        if (this.transport != null && data != null && data.length > 0) {
            // Five data bytes make a 9-byte packet with 5 written at offset 0 by
            // ByteWriter.writeIntAt; null or empty data returns false without sending.
            byte[] packet = new byte[data.length + 4];
            ByteWriter.writeIntAt(packet, 0, data.length);
            System.arraycopy(data, 0, packet, 4, data.length);
            return this.transport.sendPacket(packet, withTimestamp, tag);
        }
        return false;
    }

    public boolean connect() {
        boolean b = true;
        this.state = 1;
        if (this.transport != null) {
            // Registers again because disconnect clears the listener, so a reconnect gets its
            // callbacks.
            this.transport.setListener(this);
            if (this.transport.connect()) {
                // With no handshake, success goes straight to state 3; markClosing isn't called,
                // so the listener gets no onConnected here.
                this.state = 3;
            } else {
                b = false;
                this.state = 2;
            }
        } else {
            // Without a transport, markClosing sets state 3 and connect still returns true.
            this.markClosing();
        }
        return b;
    }

    public interface NetListener {
        void onConnected(NetworkConnection p0);

        void onData(NetworkConnection p0, byte[] p1, long p2);

        void onMessage(NetworkConnection p0, Object p1);
    }
}
