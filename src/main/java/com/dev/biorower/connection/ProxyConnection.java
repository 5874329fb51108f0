/*
 * Framed connection without its own outgoing link: frames go out through the parent connection's
 * transport with byte 0 set to proxyMarker, and name and address come from the parent. Incoming
 * packets arrive on its own transport, which a RelayConnection feeds with packets carrying the
 * marker bit.
 */
package com.dev.biorower.connection;

import com.dev.biorower.app.AppUtils;
import com.dev.biorower.comm.PacketFramer;
import com.dev.biorower.comm.Transmitter;

public class ProxyConnection extends FramedConnection {


    public static byte proxyMarker;
    /**
     * Connection whose transport carries this proxy's outgoing packets.
     */
    FramedConnection parent;

    public ProxyConnection(FramedConnection sentinalConnection, ConnectionKey connectionKey, Transmitter transmitter, FramedConnection.FrameListener frameListener, int n) {
        super(connectionKey, transmitter, frameListener, n);
        this.parent = sentinalConnection;
    }

    @Override
    public boolean sendFrame(byte command, byte[] data, boolean withTimestamp, Object tag) {
        if (this.parent.transport != null) {
            int n = 0;
            if (data != null) {
                n = data.length;
            }
            if (n > 18) {
                // Long frames go through PacketFramer with the extra true flag, unlike
                // FramedConnection.
                return PacketFramer.sendFrames(command, data, withTimestamp, tag, this.parent.transport, true);
            }
            byte[] packet = new byte[n + 2];
            // Byte 0 holds the marker where FramedConnection leaves 0.
            packet[0] = ProxyConnection.proxyMarker;
            packet[1] = command;
            if (n > 0) {
                System.arraycopy(data, 0, packet, 2, n);
            }
            return this.parent.transport.sendPacket(packet, withTimestamp, tag);
        }
        return false;
    }

    @Override
    public boolean disconnect() {
        this.parent = null;
        return super.disconnect();
    }


    @Override
    public boolean connect() {
        // No link to open here: state 1 is set, the handshake starts at once and true is returned.
        this.state = 1;
        this.startHandler();
        return true;
    }

    @Override
    public String getDeviceName() {
        return AppUtils.DeviceNames.toggleVersionSuffix(parent.getDeviceName());
    }

    @Override
    public String getDeviceAddress() {
        String deviceAddresss = parent.getDeviceAddress();
        return deviceAddresss;
    }

    static {
        // -128 is 0x80, the top bit RelayConnection tests.
        ProxyConnection.proxyMarker = -128;
    }

}
