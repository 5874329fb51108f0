/*
 * Reads length-prefixed frames from a connection on a daemon thread that starts as soon as the
 * object is constructed. Bytes go into the shared ByteBuffer, where position marks the start of
 * unconsumed data and mark counts the unconsumed bytes. A header read with ByteUtils.readIntAt
 * gives each frame's length, and the frame is passed to handleFrame() and then onDataRead(). When
 * no data is available it checks the connection's socket, so the connection must be a
 * SocketConnection, and waits on lock4, which halt() notifies. Any read error, bad length or
 * closed socket closes the input and calls restart() from a new thread.
 */
package com.dev.biorower.comm;

import com.dev.biorower.util.ByteBuffer;
import com.dev.biorower.util.ByteUtils;
import com.dev.biorower.util.PausableThread;

import java.io.InputStream;

public class FramedReader extends PausableThread {
    protected Connection connection;
    protected ByteBuffer buffer;
    protected InputStream input;
    /**
     * Used only for the idle wait, so halt() can wake the thread before the 100 ms are up.
     */
    protected final Object lock4;

    public FramedReader(Connection connection, ByteBuffer buffer) {
        setDaemon(true);

        this.connection = connection;
        this.buffer = buffer;
        this.input = null;

        this.lock4 = new Object();

        start();
    }

    // Stub to be overridden by subclasses.
    public void handleFrame(byte data[], int off, int len) {throw null;}

    public void onDataRead() {}

    public void restart() {throw null;}

    @Override
    public void work() {
        try {
            input = connection.inputStream();
            while (running) {
                // Each frame is a 4-byte length followed by that many bytes of data.
                int l = input.available();
                if (l > 0) {
                    // offs is where new bytes go, just after the unconsumed ones. With a 1024-byte
                    // buffer, position 1000 and mark 24, offs is 1024, so the compaction below
                    // moves the 24 bytes to offset 0 and reads into the remaining 1000.
                    int offs = buffer.position + buffer.mark;
                    int remainder = buffer.bytes.length - offs;
                    // Buffer end reached: pending bytes, including any partial frame, are moved
                    // to offset 0 and reading continues after them.
                    if (remainder == 0) {
                        System.arraycopy(buffer.bytes, buffer.position, buffer.bytes, 0, buffer.mark);
                        buffer.position = 0;
                        offs = buffer.mark;
                        remainder = buffer.bytes.length - offs;
                    }
                    // Never asks for more than fits before the buffer end.
                    if (remainder <= l) l = remainder;
                    l = input.read(buffer.bytes, offs, l);
                    if (l > 0) {
                        buffer.mark += l;
                        // Loops so one read can yield several frames; the 4-byte header must be
                        // present before its length is read.
                        while (buffer.mark >= 4) {
                            int frameLength = (int) ByteUtils.readIntAt(buffer.bytes, buffer.position);
                            // A frame must have a non-negative length and fit in the buffer.
                            if ((frameLength < 0) || (frameLength > buffer.bytes.length - 4))
                                throw new Exception("");
                            // An incomplete frame stays in place with its header unconsumed, and
                            // parsing resumes after the next read.
                            if (buffer.mark - 4 < frameLength)
                                break;
                            buffer.position += 4;
                            buffer.mark -= 4;
                            // Errors from the handler are swallowed, and the frame is consumed
                            // either way, so one bad frame does not stop the stream.
                            try {
                                handleFrame(buffer.bytes, buffer.position, frameLength);
                                onDataRead();
                            } catch (Exception e) {
                            }
                            buffer.mark -= frameLength;
                            // With nothing left, position returns to 0 so the next read starts at
                            // the buffer start. Example: after reading 10 bytes that hold a 6-byte
                            // frame, position goes from 0 to 4 and mark from 10 to 6, then mark
                            // becomes 0 and position 0.
                            buffer.position = buffer.mark == 0 ? 0 : buffer.position + frameLength;
                        }
                    }
                } else {
                    // This cast requires a SocketConnection; a closed socket ends the loop through
                    // the catch below.
                    if (((SocketConnection) connection).socket.isClosed())
                        throw new Exception("");
                    // Wait up to 100 ms for more data to arrive.
                    synchronized (lock4) {
                        lock4.wait(100L);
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
            // restart() runs on its own new thread while this thread's work() returns.
            new Thread() {
                @Override
                public void run() {
                    restart();
                }
            }.start();
        }
    }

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
        synchronized (lock4) {
            lock4.notify();
        }
    }
}
