/*
 * Bluetooth link that reads incoming bytes with a YieldingStreamReader and sends through a
 * ThrottledSender. It inherits disconnect handling and the address, name and bond helpers from
 * BluetoothLink, and changes only how connect() builds the reader.
 */
package com.dev.biorower.comm;

public class AltBluetoothLink extends BluetoothLink {
    public AltBluetoothLink(CallbackConnection transport){
        super(transport);
        transport.setDisconnectListener(this);
    }

    @Override
    public synchronized boolean connect(){
        // A new reader and sender pair is built only when neither exists. A second call while
        // connected returns false and does not touch the transport.
        if ( reader == null && session == null ) {
            if ( transport.connect() ){
                // Received bytes go straight to the link listener, and a reader restart is
                // reported to it as a close rather than retried.
                this.reader = new YieldingStreamReader(transport, this.buffer){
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
