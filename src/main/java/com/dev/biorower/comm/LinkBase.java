/*
 * Base class for links. It holds the transport, the reader thread and QueuedWriter session that
 * subclasses build in connect(), and a 1 MiB ByteBuffer for the reader. Received bytes, sent
 * messages and closes are passed under lock to one Listener, so setListener never swaps the
 * listener in the middle of a callback. disconnect() takes the reader and session down and closes
 * the transport.
 */
package com.dev.biorower.comm;

import com.dev.biorower.util.ByteBuffer;
import com.dev.biorower.util.PausableThread;

public abstract class LinkBase implements Transmitter {
    protected Connection transport;

    protected PausableThread reader;
    protected QueuedWriter session;

    public final Object lock;
    protected ByteBuffer buffer;
    protected Listener listener;

    public LinkBase(Connection transport){
        this(transport, null);
    }

    public LinkBase(Connection transport, Listener listener){
        this.transport = transport;
        this.listener = listener;

        this.lock = new Object();
        this.buffer = new ByteBuffer(1048576);

        this.reader = null;
        this.session = null;
    }

    @Override
    public void setListener(Listener listener){
        synchronized (lock) {
            this.listener = listener;
        }
    }

    public void dispatchMessage(Object message){
        synchronized (lock) {
            if (this.listener != null) {
                this.listener.onSent(message);
            }
        }
    }
    public boolean dispatchBytes(byte[] data, int offs, int len){
        synchronized (lock) {
            if ( listener != null ) {
                listener.onBytesReceived(data, offs, len);
            }
            // Reports the bytes as handled whether or not a listener is set.
            return true;
        }
    }

    /**
     * Packets are queued only while a session exists. Before connect() or after disconnect() this
     * returns false.
     */
    @Override
    public synchronized boolean sendPacket(byte[] data, boolean sending, Object message){
        if ( session != null ) {
            session.enqueue(data, sending, message);
            return true;
        }
        return false;
    }


    public void notifyDisconnected(){
        synchronized (lock) {
            if ( this.listener != null ) {
                listener.onClosed();
            }
        }
    }

    /**
     * The reader halts first. Waiters on a Channel transport are then released before stopAndWait
     * on the session, and the transport is closed last. Both fields are set to null, so a later
     * connect() can build new ones.
     */
    @Override
    public synchronized boolean disconnect(){
        if ( reader != null ){
            reader.halt();
            reader = null;
        }
        if ( session != null ) {
            if ( transport instanceof Channel ){
                ((Channel)transport).release();
            }
            session.stopAndWait();
            session = null;
        }

        transport.close();
        return true;
    }
}
