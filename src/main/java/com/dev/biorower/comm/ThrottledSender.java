package com.dev.biorower.comm;

import java.util.concurrent.TimeUnit;

/**
 * Writer that sends each queued packet through the connection's Channel, at least 70 ms apart. The
 * connection must implement Channel.
 */
public class ThrottledSender extends QueuedWriter {
    protected long lastWriteTime;

    public ThrottledSender(Connection connection) {
        super(connection);

        // Starting 70 ms in the past lets the first packet go out without waiting.
        lastWriteTime = System.nanoTime() - 70000000L;
    }

    // Waits until at least 70 ms have passed since the last write.
    private void throttle() {
        long delta = System.nanoTime() - lastWriteTime;
        if (delta < 0L) delta = 0L;
        if (delta < 70000000L)
            try {
                // The sleep rounds down to whole milliseconds: with 30.5 ms elapsed it sleeps 39
                // ms, not 39.5.
                Thread.sleep((70000000L - delta) / 1000000L);
            } catch (Exception e) {
            }
    }

    @Override
    public void work() {
        // Process the queue while the thread is running.
        try {
            // ThrottledSender requires the connection to be a Channel
            Channel channel = (Channel) connection;
            // If the channel isn't ready, work() returns without sending anything.
            if ((running) && (channel.isReady()))
                while (running) {
                    QueuedPacket packet = queue.poll(10000L, TimeUnit.MILLISECONDS);
                    // Only send non-empty packets
                    if ((packet != null) && (packet.data != null) && (packet.data.length > 0)) {
                        throttle();
                        if (channel.send(packet.data)) {
                            if (packet.callbackRequested) onSent(packet.token);
                        }
                        // Updated even when send() fails, so failed sends are spaced out too.
                        lastWriteTime = System.nanoTime();
                    }
                }
        } catch (Exception e) {
            new Thread() {
                @Override
                public void run() {
                    restart();
                }
            }.start();
        }
    }

    @Override
    public void halt() {
        super.halt();
        // ThrottledSender requires the connection to be a Channel
        ((Channel) connection).process();
        enqueue(null, false, null);
    }
}
