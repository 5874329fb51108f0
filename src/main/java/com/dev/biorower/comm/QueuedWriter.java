/*
 * Base for writer threads that drain a 256-slot queue of packets, each with an optional
 * sent-callback token. The thread starts in the constructor, and subclasses supply work();
 * onSent() and restart() throw unless overridden.
 */
package com.dev.biorower.comm;

import com.dev.biorower.util.PausableThread;

import java.io.OutputStream;
import java.util.concurrent.ArrayBlockingQueue;

// Queue of packets that subclasses write to the connection from a background thread,
// so the caller isn't blocked by the write operation.
public abstract class QueuedWriter extends PausableThread {
    protected Connection connection;
    protected OutputStream output;

    protected ArrayBlockingQueue<QueuedPacket> queue;

    public QueuedWriter(Connection connection) {
        this.connection = connection;
        this.output = null;

        queue = new ArrayBlockingQueue<QueuedPacket>(256);

        start();
    }

    /**
     * put() blocks while all 256 slots are full; if the wait is interrupted, the packet is
     * silently dropped.
     */
    public void enqueue(byte[] data, boolean confirm, Object token) {
        try {
            queue.put(new QueuedPacket(data, confirm, token));
        } catch (Exception e) {
        }
    }

    public void onSent(Object token) {throw null;}

    public class QueuedPacket {
        public byte[] data;
        public boolean callbackRequested;
        /**
         * Passed to onSent() after the write when callbackRequested is true.
         */
        public Object token;

        public QueuedPacket(byte[] data, boolean callbackRequested, Object p_packetData) {
            this.data = data;
            this.callbackRequested = callbackRequested;
            this.token = p_packetData;
        }
    }

    public void restart() {throw null;}

    @Override
    public void halt() {
        super.halt();
        if (output != null) {
            try {
                output.close();
                output = null;
            } catch (Exception e) {
            }
        }
        // A null packet wakes a worker blocked in poll(); the workers skip packets that have no
        // data.
        enqueue(null, false, null);
    }
}
