/*
 * Handshake that sends nothing: it waits once for up to eight seconds, and any packet arriving
 * meanwhile stops the task and is forwarded to the connection.
 */
package com.dev.biorower.connection;

public class DirectHandshake extends HandshakeTask {


    public DirectHandshake(Connection d, int n, long n2) {
        super(d, n, n2);
    }

    public DirectHandshake(Connection d) {
        this(d, 1, 8000L);
    }

    @Override
    public void onBytesReceived(byte[] data, int numBytes, int numBytesReceived) {
        this.abort();
        this.connection.onBytesReceived(data, numBytes, numBytesReceived);
    }

    @Override
    public boolean tryHandshake(Connection d) {
        return false;
    }
}
