package com.dev.biorower.comm;

/**
 * Link over a plain stream transport whose packets carry no timestamp header. FramedConnection
 * decodes its packets with PacketDecoder instead of the framed layout.
 */
public class RawLink extends LinkBase {
    public RawLink(Connection transport){
        super(transport);
    }

    /**
     * Reads through StreamReader and writes through ThrottledSender. Returns false if already
     * connected or if transport.connect() fails.
     */
    @Override
    public synchronized boolean connect(){
        if ( reader == null && session == null ) {
            if ( transport.connect() ){
                this.reader = new StreamReader(transport, this.buffer){
                    @Override
                    public boolean handleData(byte[] data, int offs, int len){
                        return dispatchBytes(data, offs, len);
                    }

                    @Override
                    public void restart(){
                        notifyDisconnected();
                    }
                };

                this.session = new ThrottledSender(transport){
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
