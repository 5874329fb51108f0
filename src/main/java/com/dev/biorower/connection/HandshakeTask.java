/*
 * Base for handshake threads: the constructor makes the task the transport's listener and starts
 * the thread, whose work loop calls tryHandshake up to retriesLeft times with a wait of
 * timeoutMillis between tries. Subclasses end early by calling abort from onBytesReceived, which
 * hands the listener back, calls markClosing and halts; halt wakes the wait at once. If the loop
 * ends without abort, finish closes the connection on a separate thread. state is 0 at start, 1
 * after finish and 2 after abort.
 */
package com.dev.biorower.connection;

import com.dev.biorower.comm.Listener;
import com.dev.biorower.util.PausableThread;

public abstract class HandshakeTask extends PausableThread implements Listener {
    protected Connection connection;
    protected byte state;
    protected int retriesLeft;
    protected long timeoutMillis;
    /**
     * Monitor for the wait between tries; halt notifies it to cut the wait short.
     */
    protected final Object lock5;


    public HandshakeTask(Connection device, int retries, long timeoutMillis) {
        this.connection = device;
        this.state = 0;
        this.retriesLeft = retries;
        this.timeoutMillis = timeoutMillis;
        this.lock5 = new Object();
        this.connection.transport.setListener(this);
        this.start();
    }

    @Override
    public void onSent(Object o) {
    }

    @Override
    public void onClosed() {
        this.connection.transport.setListener(this.connection);
        this.connection.close();
    }

    public boolean tryHandshake(Connection device) {
        throw null;
    }


    @Override
    public void work() {
        // Post-decrement: retriesLeft 4 gives four tries; the loop also stops once running is
        // cleared.
        while (this.running && this.retriesLeft-- > 0) {
            // A true result ends the loop without waiting.
            if (this.tryHandshake(this.connection)) {
                this.abort();
                break;
            }


            // With a zero timeout the tries run back to back.
            if (this.timeoutMillis > 0L) {
                synchronized (this.lock5) {
                    try {
                        this.lock5.wait(this.timeoutMillis);
                    } catch (Exception ex) {
                    }
                }
            }
        }


    }

    @Override
    public synchronized void finish() {
        // Runs only if neither abort nor an earlier finish has set state; the close happens on a
        // new thread instead of the calling one.
        if (this.state == 0) {
            this.state = 1;
            new Thread() {
                @Override
                public void run() {
                    HandshakeTask.this.closeConnection();
                }
            }.start();
        }
        super.finish();
    }

    @Override
    public void halt() {
        super.halt();

        if (this.timeoutMillis > 0L) {
            synchronized (this.lock5) {
                this.lock5.notify();
            }
        }
    }

    protected void abort() {
        // After finish has set state 1, abort does nothing, so a late reply does not call
        // markClosing on a connection being closed.
        if (this.state != 1) {
            this.state = 2;
            beginHandshake();
            this.halt();
        }
    }

    public void beginHandshake() {
        // Listener goes back to the connection before markClosing, so packets after the handshake
        // reach the connection.
        this.connection.transport.setListener(this.connection);
        this.connection.markClosing();

    }

    public void closeConnection() {
        this.connection.transport.setListener(this.connection);
        this.connection.close();
    }
}
