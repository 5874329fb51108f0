/*
 * Runs a handshake that first sends command 31 with two bytes, 1 and the configured mode index,
 * and waits for the device to echo them. A matching echo triggers command 18, whose reply carries
 * the protocol version; a version of 2030 or more then triggers command 24 for the scale factor.
 * When a version below 2030 or the scale factor arrives, the task aborts and the reply packet goes
 * on to the connection. By default the inherited loop sends up to four times, four seconds apart.
 */
package com.dev.biorower.connection;

import com.dev.biorower.app.AppUtils;
import com.dev.biorower.util.ByteUtils;

public class AltHandshake extends PollHandshake {


    private byte[] expectedReply;

    {
        // Byte 0 stays 1, and the constructor overwrites byte 1 with the mode index; a 31 reply
        // must carry both bytes unchanged.
        this.expectedReply = new byte[]{1, 0};
    }

    public AltHandshake(Connection d, int n, long n2) {
        super(d, n, n2);
        this.expectedReply[1] = (byte) AppUtils.DeviceModeConfig.modeIndex;
    }

    public AltHandshake(Connection d) {
        this(d, 4, 4000L);
    }

    @Override
    public void onClosed() {
        if (this.connection.transport != null) {
            this.connection.transport.setListener(this.connection);
        }
        this.connection.close();
    }

    @Override
    public boolean tryHandshake(Connection d) {
        ((FramedConnection) d).send((byte) 31, this.expectedReply);
        return false;
    }

    @Override
    public void onBytesReceived(byte[] data, int numBytes, int numBytesReceived) {
        // Each packet has an 8-byte prefix before the frame, so the frame starts at numBytes + 8,
        // its command byte is one later and its payload starts at n + 2.
        final int n = numBytes + 8;
        if (numBytesReceived < n + 2) {
            return;
        }
        final byte b = data[n + 1];
        if (b == 18) {
            if (numBytesReceived < n + 2 + 2) {
                return;
            }
            final FramedConnection framedConnection = (FramedConnection) this.connection;
            final int n3 = n + 2;
            // Little-endian: payload bytes 0xEE then 0x07 give 238 + 7 * 256 = 2030.
            framedConnection.protocolVersion = ((data[n3] & 0xFF) + ((data[n3 + 1] & 0xFF) << 8));
            final FramedConnection framedConnection2 = (FramedConnection) this.connection;
            if (framedConnection2.protocolVersion >= 2030) {
                framedConnection2.send((byte) 24);
                return;
            }
        } else if (b == 24) {
            if (numBytesReceived < n + 2 + 4) {
                return;
            }
            ((FramedConnection) this.connection).scaleFactor = ByteUtils.readIntAt(data, n + 2) / 1000.0;
        } else {
            if (b != 31) {
                return;
            }
            // A short or mismatched echo is ignored, so the work loop sends 31 again on its next
            // try.
            if (numBytesReceived < n + 2 + 2 || data[n + 2] != this.expectedReply[0] || data[n + 2 + 1] != this.expectedReply[1]) {
                return;
            }
            ((FramedConnection) this.connection).send((byte) 18);
            return;
        }
        this.abort();
        this.connection.onBytesReceived(data, numBytes, numBytesReceived);
    }
}
