/*
 * Default handshake: sends command 18 up to four times, four seconds apart, and parses the
 * replies. An 18 reply carries the protocol version; from 2030 it sends 24 and keeps waiting,
 * otherwise it finishes. A 24 reply sets scaleFactor from an integer in thousandths and finishes.
 * Finishing aborts the task and forwards the reply packet to the connection.
 */
package com.dev.biorower.connection;

import com.dev.biorower.util.ByteUtils;

public class PollHandshake extends HandshakeTask {


    public PollHandshake(Connection device, int n, long n2) {
        super(device, n, n2);
    }

    public PollHandshake(Connection device) {
        this(device, 4, 4000L);
    }

    @Override
    public void onClosed() {
        // Unlike the base class, a missing transport is tolerated before closing.
        if (this.connection.transport != null) {
            this.connection.transport.setListener(this.connection);
        }
        this.connection.close();
    }

    @Override
    public boolean tryHandshake(Connection device) {
        ((FramedConnection) device).send((byte) 18);
        return false;
    }

    @Override
    public void onBytesReceived(byte[] data, int numBytes, int numBytesReceived) {
        int n = numBytes + 8;
        // The frame starts after the 8-byte prefix; anything shorter than its two frame bytes is
        // ignored.
        if (numBytesReceived >= n + 2) {
            byte command = data[n + 1];
            // 18 answers with the protocol version, 24 with the scale factor
            if (command == 18) {
                // A version reply missing its two bytes is ignored, so the next try asks again.
                if (numBytesReceived < n + 2 + 2) {
                    return;
                } else {
                    final FramedConnection framedConnection = (FramedConnection) this.connection;
                    final int n3 = n + 2;
                    framedConnection.protocolVersion = ((data[n3] & 0xFF) + ((data[n3 + 1] & 0xFF) << 8));
                    final FramedConnection framedConnection2 = (FramedConnection) this.connection;
                    if (framedConnection2.protocolVersion >= 2030) {
                        framedConnection2.send((byte) 24);
                        return;
                    }
                }
            }
            else if (command == 24) {
                // Needs four payload bytes; a value of 850 gives a scaleFactor of 0.85.
                if (numBytesReceived < n + 2 + 4) {
                    return;
                } else {
                    ((FramedConnection) this.connection).scaleFactor = ByteUtils.readIntAt(data, n + 2) / 1000.0;
                }
            } else {
                // Other commands are ignored while the handshake runs.
                return;
            }
            this.abort();
            this.connection.onBytesReceived(data, numBytes, numBytesReceived);
            return;

        }
    }
}
