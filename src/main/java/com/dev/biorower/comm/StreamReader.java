/*
 * Reads raw bytes from a connection on a daemon thread started in the constructor and hands
 * everything gathered so far to handleData() after each read. The ByteBuffer's position and mark
 * bound the pending bytes. When handleData() returns true they count as consumed and the buffer
 * resets; otherwise they stay, and later reads append to them. With no data available it waits on
 * lock3 for 200 ms, and halt() notifies that lock. A read error closes the input and calls
 * restart() from a new thread.
 */
package com.dev.biorower.comm;

import com.dev.biorower.util.ByteBuffer;
import com.dev.biorower.util.PausableThread;

import java.io.InputStream;

public class StreamReader extends PausableThread {
    protected Connection connection;
    protected ByteBuffer buffer;
    protected InputStream input;
    protected final Object lock3;

    public StreamReader(Connection connection, ByteBuffer buffer) {
        setDaemon(true);

        this.connection = connection;
        this.buffer = buffer;
        input = null;

        lock3 = new Object();

        start();
    }

    public boolean handleData(byte data[], int off, int len) {throw null;}

    public void onDataRead() {}

    @Override
    public void work() {
        try {
            input = connection.inputStream();
            while (running) {
                int l = input.available();
                if (l > 0) {
                    int offs = buffer.position + buffer.mark;
                    // Only read up to the end of the buffer.
                    int remainder = buffer.bytes.length - offs;
                    // A full buffer drops the pending bytes, and reading restarts at offset 0.
                    // With 512 bytes, position 0 and mark 512, pending data that handleData()
                    // never accepted is overwritten.
                    if (remainder == 0) {
                        buffer.position = 0;
                        buffer.mark = 0;
                        offs = 0;
                    } else if (remainder <= l) l = remainder;
                    l = input.read(buffer.bytes, offs, l);
                    if (l > 0) {
                        buffer.mark += l;
                        try {
                            // The third argument is the pending byte count, not an end index.
                            if (handleData(buffer.bytes, buffer.position, buffer.mark)) {
                                buffer.position = 0;
                                buffer.mark = 0;
                            }
                            // Called after every successful read, whether or not handleData()
                            // consumed the data.
                            onDataRead();
                        } catch (Exception e) {
                        }
                    }
                } else {
                    synchronized (lock3) {
                        lock3.wait(200L);
                    }
                }
            }
        } catch (Exception e) {
            if (input != null) {
                try {
                    input.close();
                    input = null;
                } catch (Exception ex) {
                }
            }
            new Thread() {
                @Override
                public void run() {
                    restart();
                }
            }.start();
        }
    }

    public void restart() {throw null;}

    @Override
    synchronized public void finish() {
        if (input != null) {
            try {
                input.close();
                input = null;
            } catch (Exception e) {
            }
        }
        super.finish();
    }

    @Override
    public void halt() {
        super.halt();
        synchronized (lock3) {
            lock3.notify();
        }
    }
}
