/*
 * Framed connection that shares its link with a proxied device: packets whose frame byte has the
 * proxyMarker bit set go to the relay connection's transport, the rest are handled as normal
 * frames. Its handshake choice defaults to AltHandshake.
 */
package com.dev.biorower.connection;

import com.dev.biorower.comm.Transmitter;

public class RelayConnection extends FramedConnection {


    public FramedConnection relay;

    public RelayConnection(ConnectionKey connectionKey, Transmitter transmitter, FramedConnection.FrameListener frameListener, int n) {
        super(connectionKey, transmitter, frameListener, n);
        this.relay = null;
    }


    @Override
    public void onBytesReceived(byte[] array, int n, int n2) {
        if (array == null) {
            return;
        }
        byte proxyMarker = ProxyConnection.proxyMarker;
        // Keeps only the top bit: 0x85 & 0x80 gives 0x80 and is relayed, 0x05 gives 0 and is
        // handled here.
        byte b = (byte) (array[n + 8] & proxyMarker);
        if (b == proxyMarker) {
            // With no relay set, marked packets are dropped.
            if (this.relay != null) {
                ((ProxyTransport) this.relay.transport).onBytesReceived(array, n, n2);
            }
        } else {
            super.onBytesReceived(array, n, n2);
        }
    }


    @Override
    public void startHandler() {
        synchronized (this.lock) {
            this.stopHandler();
            HandshakeTask handler;
            // Types 0, 1 and other values get AltHandshake; 2 ExtendedHandshake; 3
            // DirectHandshake.
            switch (this.handlerType) {
                case 0: {
                    handler = new AltHandshake(this);
                    break;
                }
                case 2: {
                    handler = new ExtendedHandshake(this);
                    break;
                }
                case 3: {
                    handler = new DirectHandshake(this);
                    break;
                }
                default: {
                    handler = new AltHandshake(this);
                    break;
                }
            }
            this.handler = handler;
        }
    }


}
