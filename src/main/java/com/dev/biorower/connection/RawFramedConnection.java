/*
 * Receive-only framed connection using handshake type 3: sendFrame always returns false, and each
 * received packet goes to the listener whole after its 8-byte prefix, as command 0 with header 0.
 */
package com.dev.biorower.connection;

import com.dev.biorower.comm.Transmitter;
import com.dev.biorower.util.ByteUtils;

public class RawFramedConnection extends FramedConnection {

    public RawFramedConnection(ConnectionKey connectionKey, Transmitter transmitter, FramedConnection.FrameListener frameListener) {
        super(connectionKey, transmitter, frameListener, 3);
    }

    @Override
    public boolean sendFrame(byte command, byte[] data, boolean withTimestamp, Object tag) {
        return false;
    }

    @Override
    public void onBytesReceived(byte[] buffer, int start, int totalLength) {

        start += 8;
        // totalLength counts the prefix: 20 gives 12 data bytes, and 8 or less dispatches nothing.
        int len = totalLength - 8;
        byte[] data = null;
        if (buffer != null && len > 0) {
            data = new byte[len];
            System.arraycopy(buffer, start, data, 0, data.length);
            dispatchFrame((byte) 0, data, 0, ByteUtils.readLong8At(buffer, start - 8));
        }
    }
}
