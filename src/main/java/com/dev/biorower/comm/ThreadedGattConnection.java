/*
 * Wraps a GattConnection and forwards each Channel operation to it, except close(), which first
 * tries to send a ping payload on a separate thread. close() waits up to 2 s for that send. If it
 * started the send and the connection is still open, it sleeps another 1.5 s before closing the
 * inner connection.
 */
package com.dev.biorower.comm;

import java.io.InputStream;
import java.io.OutputStream;

public class ThreadedGattConnection implements CallbackConnection, Channel {

    public final static byte[] PING_PAYLOAD = new byte[]{0x00, 0x09};

    public GattConnection connection;
    public boolean open;
    public Boolean closing;

    public ThreadedGattConnection(GattConnection connection){

        this.connection = connection;

        this.open = true;
        this.closing = new Boolean(false);
    }

    @Override
    public OutputStream outputStream() {
        return connection.outputStream();
    }

    @Override
    public void setDisconnectListener(DisconnectListener listener) {
        this.connection.setDisconnectListener(listener);
    }

    @Override
    public boolean send(byte[] data) {
        return connection.send(data);
    }

    @Override
    public InputStream inputStream() {
        return connection.inputStream();
    }

    @Override
    public void process() {
        connection.process();
    }

    @Override
    public void close() {
        if ( this.open && !this.closing ) {
            // The ping is tried only when the inner connection is still up and has a write
            // characteristic.
            if ( !connection.closed && connection.gatt != null && connection.characteristic != null) {
                synchronized (closing) {
                    boolean started = false;
                    if (!closing){
                        started = true;
                        // send() can block for seconds waiting on write results, so it runs on its
                        // own thread, and close() limits how long it waits for it.
                        new Thread() {
                            @Override
                            public void run() {
                                connection.send(getPingPayload());
                                closing = true;
                                synchronized (closing) {
                                    closing.notifyAll();
                                }
                            }
                        }.start();
                    }
                    if ( !closing ) {
                        try {
                            closing.wait(2000);
                        } catch (Exception e) {
                        }
                    }
                    if ( started ) {
                        if ( !connection.closed ) {
                            try {
                            Thread.sleep(1500); // wait 1.5 seconds to close
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        }
        // The inner connection is closed in every case, including when no ping was sent.
        connection.close();
    }

    @Override
    public boolean connect() {
        return connection.connect();
    }

    @Override
    public boolean isReady() {
        return connection.isReady();
    }

    @Override
    public void release() {
        connection.release();
    }

    /**
     * Subclasses can override this to send a different payload when closing.
     */
    public byte[] getPingPayload(){
        return PING_PAYLOAD;
    }

}
