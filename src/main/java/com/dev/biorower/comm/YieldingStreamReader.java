/*
 * StreamReader that yields the processor after each successful read so other threads get a turn.
 */
package com.dev.biorower.comm;

import com.dev.biorower.util.ByteBuffer;

public class YieldingStreamReader extends StreamReader {
    public YieldingStreamReader(Connection connection, ByteBuffer buffer) {
        super(connection, buffer);
    }

    @Override
    public void onDataRead() {
        super.onDataRead();
        Thread.yield();
    }
}
