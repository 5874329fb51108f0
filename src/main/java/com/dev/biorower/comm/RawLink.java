/*
 * Adds no behaviour to BluetoothLink and passes the transport straight to its constructor; only
 * its type differs.
 */
package com.dev.biorower.comm;

/**
 * Link over a Bluetooth transport whose packets carry no timestamp header. FramedConnection
 * decodes its packets with PacketDecoder instead of the framed layout.
 */
public class RawLink extends BluetoothLink {
    public RawLink(CallbackConnection transport){
        super(transport);
    }
}
