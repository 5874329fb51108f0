/*
 * Adds framing and a handshake phase to Connection. connect opens the transport, then startHandler
 * installs a HandshakeTask chosen by handlerType, which takes the transport's listener until it
 * has read version and scale data and gives it back. Incoming packets are then split into command
 * byte, header byte, payload and an 8-byte prefix value for the FrameListener; frames spread over
 * several packets are assembled in pendingFrame first. Outgoing payloads of up to 18 bytes go as
 * one packet, longer ones through PacketFramer.sendFrames.
 */
package com.dev.biorower.connection;

import android.bluetooth.BluetoothDevice;

import com.dev.biorower.app.PacketDecoder;
import com.dev.biorower.comm.BluetoothLink;
import com.dev.biorower.comm.DisconnectListener;
import com.dev.biorower.comm.PacketFramer;
import com.dev.biorower.comm.RawLink;
import com.dev.biorower.comm.Transmitter;
import com.dev.biorower.util.ByteUtils;

public class FramedConnection extends Connection {
    /**
     * Partial multi-packet frame: created on the first -14 packet and cleared after it completes
     * or fails to parse.
     */
    protected PacketFramer pendingFrame;
    /**
     * -1 until a handshake reads the version from the device's 18 reply.
     */
    public int protocolVersion;
    protected FrameListener listener;
    protected final Object lock;
    /**
     * Written only by meetsVersion.
     */
    public boolean ready;
    protected HandshakeTask handler;
    /**
     * Picks the handshake in startHandler: 2 ExtendedHandshake, 3 DirectHandshake, any other value
     * PollHandshake.
     */
    public int handlerType;
    /**
     * 0.85 until a 24 reply replaces it with the device's integer divided by 1000, e.g. 900 gives
     * 0.9.
     */
    public double scaleFactor;
    public int rangeMin;
    public int rangeMax;
    public float offsetX;
    public float offsetY;
    public byte sequence = -1;


    public FramedConnection(ConnectionKey connectionKey, Transmitter transmitter, FramedConnection.FrameListener frameListener, int n) {
        super(connectionKey, transmitter);
        this.listener = frameListener;
        this.handler = null;
        this.lock = new Object();
        this.protocolVersion = -1;
        this.ready = false;
        this.scaleFactor = 0.85;
        this.rangeMin = -1;
        this.rangeMax = -1;
        this.offsetX = 0.0f;
        this.offsetY = 0.0f;
        this.sequence = -1;
        this.handlerType = n;
        this.pendingFrame = null;
    }

    @Override
    public void onClosed() {
        super.onClosed();
        if (this.listener != null) {
            this.listener.onClosed(this);
        }
    }

    public void dispatchFrame(byte b, byte[] array, int n, long n2) {
        if (this.listener != null) {
            this.listener.onFrame(this, b, array, n, n2);
        }
    }

    public void reportDeviceEvent(BluetoothDevice bluetoothDevce, int n, int n2) {
        if (this.transport != null && this.transport instanceof BluetoothLink) {
            ((BluetoothLink) this.transport).onBondStateChanged(bluetoothDevce, n, n2);
        }
    }

    public void reportEvent(DisconnectListener disconnectListener) {
        if (this.transport != null && this.transport instanceof BluetoothLink) {
            ((BluetoothLink) this.transport).attachTransport(disconnectListener);
        }
    }

    @Override
    public void onSent(Object o) {
        super.onSent(o);
        if (this.listener != null) {
            this.listener.onMessage(this, o);
        }
    }

    @Override
    public void onBytesReceived(byte[] array, int n, int n2) {
        super.onBytesReceived(array, n, n2);
        if (array == null) {
            return;
        }
        Transmitter transport = this.transport;
        if (transport != null && transport.getClass() == RawLink.class) {
            // Raw links skip frame parsing: PacketDecoder derives the command from the packet
            // start, and the whole array goes on with header 0 and time 0.
            dispatchFrame(PacketDecoder.readPacketBits(array, n), array, 0, 0L);
        } else {
            int n3 = n + 8;
            byte b = array[n3 + 1];
            // command -14 marks a frame spread over several packets
            if (b != -14) {
                // Payload length is the count minus the 8-byte prefix and the 2 frame bytes: a
                // count of 14 copies 4 bytes from n + 10. A negative length drops the packet, and
                // 0 dispatches null data.
                int n4 = n2 - 8 - 2;
                if (n4 >= 0) {
                    byte[] array2 = null;
                    if (n4 > 0) {
                        array2 = new byte[n4];
                        System.arraycopy(array, n3 + 2, array2, 0, array2.length);
                    }
                    // The header byte goes out unsigned (0 to 255), with the prefix at n read as a
                    // long.
                    dispatchFrame(b, array2, array[n3] & 0xFF, ByteUtils.readLong8At(array, n));
                }
            } else {
                if (this.pendingFrame == null) {
                    this.pendingFrame = new PacketFramer();
                }
                // A parse failure discards the partial frame; a parsed but incomplete frame is
                // kept for the next -14 packet.
                if (this.pendingFrame.parseFrame(array, n3)) {
                    if (!this.pendingFrame.isComplete()) {
                        return;
                    }
                    // As for a single packet, listeners get the command byte and the header byte.
                    Byte b2 = new Byte(this.pendingFrame.command);
                    PacketFramer pendingFrame = this.pendingFrame;
                    dispatchFrame(b2, pendingFrame.payload, pendingFrame.header, ByteUtils.readLong8At(array, n));
                }
                // Also reached after dispatch, so the next -14 packet starts a fresh frame.
                this.pendingFrame = null;
            }
        }
    }

    public boolean send(byte b, byte[] array) {
        return sendFrame(b, array, false, (Object) null);
    }

    public boolean send(byte b) {
        return this.sendFrame(b, (byte[]) null, false, (Object) null);
    }

    public boolean sendFrame(byte command, byte[] data, boolean withTimestamp, Object tag) {
        if (this.transport != null) {
            int n = 0;
            if (data != null) {
                n = data.length;
            }
            // Above 18 payload bytes PacketFramer splits the frame; otherwise the packet is n + 2
            // bytes with byte 0 left 0, the command in byte 1 and the payload after it, e.g. 3
            // payload bytes make a 5-byte packet.
            if (n > 18) {
                return PacketFramer.sendFrames(command, data, withTimestamp, tag, this.transport);
            }
            byte[] packet = new byte[n + 2];
            packet[1] = command;
            if (n > 0) {
                System.arraycopy(data, 0, packet, 2, n);
            }
            return this.transport.sendPacket(packet, withTimestamp, tag);
        }
        return false;
    }

    public boolean meetsVersion(int n) {
        // Stores the result in ready as well, e.g. version 2030 checked against 2000 sets ready to
        // true.
        return this.ready = (this.protocolVersion >= n);
    }

    @Override
    public boolean disconnect() {
        // The handshake thread is stopped and waited for before the base class clears the listener
        // and sets state 2.
        this.stopHandler();
        return super.disconnect();
    }

    @Override
    public void markClosing() {
        super.markClosing();
        if (this.listener != null) {
            // Reaching state 3 is reported as onConnected; a handshake calls markClosing through
            // beginHandshake when it finishes.
            this.listener.onConnected(this);
        }
    }

    @Override
    public void close() {
        // The listener is told of the close even when disconnect returned false.
        super.close();
        if (this.listener != null) {
            this.listener.onDisconnected(this);
        }
    }

    public boolean connect() {
        boolean b = true;
        // A failed transport connect sets state 2 and returns false; with no transport the
        // handshake is skipped and markClosing is called at once.
        this.state = 1;
        if (this.transport != null) {
            if (this.transport.connect()) {
                this.startHandler();
            } else {
                b = false;
                this.state = 2;
            }
        } else {
            this.markClosing();
        }
        return b;
    }

    public String getDeviceName() {
        String name = "";
        if (this.transport != null && this.transport instanceof BluetoothLink) {
            name = ((BluetoothLink) this.transport).getName();
        }
        return name;
    }

    public String getDeviceAddress() {
        String address = "";
        if (this.transport != null && this.transport instanceof BluetoothLink) {
            address = ((BluetoothLink) this.transport).getAddress();
        }
        return address;
    }

    public void startHandler() {
        // The lock orders start and stop, so the old handler is stopped before a new one takes the
        // transport listener.
        synchronized (this.lock) {
            this.stopHandler();
            HandshakeTask handler;
            switch (this.handlerType) {
                // Cases 0 and 1 build the same handshake as the default.
                case 0: {
                    handler = new PollHandshake(this);
                    break;
                }
                case 1: {
                    handler = new PollHandshake(this);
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
                    handler = new PollHandshake(this);
                    break;
                }
            }
            this.handler = handler;
        }
    }

    protected void stopHandler() {
        synchronized (this.lock) {
            if (this.handler != null) {
                // Blocks until the handshake thread has ended.
                this.handler.stopAndWait();
                this.handler = null;
            }
        }
    }

    public interface FrameListener {
        void onConnected(FramedConnection p0);

        void onFrame(FramedConnection p0, byte p1, byte[] p2, int p3, long p4);

        void onMessage(FramedConnection p0, Object p1);

        void onDisconnected(FramedConnection p0);

        void onClosed(FramedConnection p0);
    }
}
