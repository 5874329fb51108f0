/*
 * Handshake that sends command 31 with payload {2} up to ten times, one second apart. A 31 reply
 * whose first payload byte is 2 triggers command 18; the version and scale-factor replies then
 * follow the same steps as in PollHandshake. On finishing it forwards the packet to the connection
 * and also sends command -13.
 */
package com.dev.biorower.connection;

import com.dev.biorower.util.ByteUtils;

public class ExtendedHandshake extends PollHandshake {


    /**
     * Compared with the first payload byte of the device's 31 reply.
     */
    private byte[] extraPayload = new byte[]{2};


    public ExtendedHandshake(Connection d) {
        super(d, 10, 1000L);
    }


    @Override
    public boolean tryHandshake(Connection d) {
        ((FramedConnection) d).send((byte) 31, extraPayload);
        return false;
    }


    @Override
    public void onBytesReceived(byte[] tmp, int offset, int n) {
        int n2 = offset + 8;
        if (n - offset < n2 + 2) {
            return;
        }
        byte packetType = tmp[n2 + 1];
        if (packetType != 18) {
            if (packetType != 24) {
                if (packetType == 31) {
                    // A 31 reply needs at least one payload byte to be checked.
                    if (n < n2 + 2 + 1) {
                        return;
                    }
                    byte customByte = tmp[n2 + 2];
                    if (customByte == 2) {
                        ((FramedConnection) this.connection).send((byte) 18);
                    }
                    return;
                }
                return;
            }
            if (n < n2 + 2 + 4) {
                return;
            }
            ((FramedConnection) this.connection).scaleFactor = ByteUtils.readIntAt(tmp, n2 + 2) / 1000.0;
        } else {
            if (n < n2 + 2 + 2) {
                return;
            }
            ((FramedConnection) this.connection).protocolVersion = ((tmp[n2 + 2] & 0xFF) + ((tmp[n2 + 2 + 1] & 0xFF) << 8));
            // From 2030 the handshake waits for the 24 reply instead of finishing here.
            if (((FramedConnection) this.connection).protocolVersion >= 2030) {
                ((FramedConnection) this.connection).send((byte) 24);
                return;
            }
        }
        // Reached for a version below 2030 or once the scale factor is set.
        this.abort();
        this.connection.onBytesReceived(tmp, offset, n);
        ((FramedConnection) this.connection).send((byte) -13);

    }
}
