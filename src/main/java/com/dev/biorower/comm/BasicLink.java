/*
 * Link over a plain Connection that splits incoming bytes into frames with FramedReader and sends
 * through KeepAliveWriter. A restart on either side reaches the listener as a close. The listener
 * is given at construction, and the constructor does not register the link with the transport for
 * disconnect callbacks.
 */
package com.dev.biorower.comm;

public class BasicLink extends LinkBase implements DisconnectListener {

    public BasicLink(Connection transport, Listener listener){
        super(transport, listener);
    }

    @Override
    public void onDisconnected(){
        notifyDisconnected();
    }

    @Override
    public synchronized boolean connect(){
        if ( reader == null && session == null ) {
            if ( transport.connect() ){
                // handleFrame returns nothing, so the result of dispatchBytes is dropped here,
                // unlike in the Bluetooth readers.
                this.reader = new FramedReader(transport, this.buffer){
                    @Override
                    public void handleFrame(byte[] data, int offs, int len){
                        dispatchBytes(data, offs, len);
                    }

                    @Override
                    public void restart(){
                        notifyDisconnected();
                    }
                };

                // Each message the writer reports as sent is passed to the listener's onSent while
                // the link lock is held.
                this.session = new KeepAliveWriter(transport){
                    @Override
                    public void onSent(Object message){
                        dispatchMessage(message);
                    }

                    @Override
                    public void restart(){
                        notifyDisconnected();
                    }
                };
                return true;
            }
        }
        return false;
    }
}
