/*
 * Writes queued packets unchanged to the connection's output stream on the QueuedWriter thread and
 * fills idle gaps with a ping. When no packet arrives within 2.5 s, or a null or empty packet is
 * taken, such as the one halt() enqueues, it writes pingHeader, a 4-byte length, and then the
 * bytes of Message(0). A failed write closes the output and calls restart() from a new thread.
 */
package com.dev.biorower.comm;

import com.dev.biorower.protocol.message.Message;
import com.dev.biorower.util.ByteWriter;

import java.util.concurrent.TimeUnit;

public class KeepAliveWriter extends QueuedWriter {

    public KeepAliveWriter(Connection connection) {
        super(connection);
    }

    public final static byte pingPacket[] = new Message(0).toBytes();

    /**
     * Must stay after pingPacket, because static fields initialize in textual order and
     * buildPingHeader() reads pingPacket.length.
     */
    public final static byte pingHeader[] = buildPingHeader();

    public static byte[] buildPingHeader() {
        byte[] header = new byte[4];
        ByteWriter.writeIntAt(header, 0, pingPacket.length);
        return header;
    }

    @Override
    public void work() {
        // Process the queue while the thread is running.
        try {
            output = connection.outputStream();

            while (running) {
                QueuedPacket packet = queue.poll(2500L, TimeUnit.MILLISECONDS);
                // Only send non-empty packets
                if ((packet != null) && (packet.data != null) && (packet.data.length > 0)) {
                    output.write(packet.data);
                    if (packet.callbackRequested) onSent(packet.token);
                } else {
                    // Nothing was queued, so send a ping to keep the connection alive.
                    output.write(pingHeader);
                    output.write(pingPacket);
                }
            }
        } catch (Exception e) {
            if (output != null) {
                try {
                    output.close();
                    output = null;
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
}
