/*
 * Receives UDP datagrams on a port using a background PausableThread, and passes each sender
 * address and its bytes to a PacketListener. start() creates the socket unbound, and the thread
 * binds it. stop() closes the socket from outside, which makes a blocked receive throw and ends
 * the loop. Both stop() and the thread's exit path close the socket and clear the shared field.
 */
package com.dev.biorower.comm;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.util.PausableThread;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class UdpReceiver {

    PausableThread thread;
    public int port;
    PacketListener listener;
    DatagramSocket socket;

    public interface PacketListener{
        void onPacket(InetAddress address, byte[] data, int offs, int len);
    }
    public UdpReceiver(BiorowerApp app, int port, PacketListener l){

        this.port = port;
        this.listener = l;

        this.thread = null;
        this.socket = null;
    }

    public void setPort(int port){
        boolean running = this.isRunning();
        if (running){
            stop();
        }
        this.port = port;
        if (running) {
            start();
        }
    }

    public boolean isRunning(){
        return this.thread != null && this.thread.running;
    }

    public void start(){
        // The socket exists before the thread starts, so stop() can always close it.
        try {
            socket = new DatagramSocket(null);
        } catch (SocketException e) {
            e.printStackTrace();
        }
        this.thread = new PausableThread(){
            @Override
            public void work() {
                try {

                    socket.bind(new InetSocketAddress(port));
                    // Datagrams longer than the 4096-byte buffer are cut short. The same packet
                    // and buffer are reused for each receive, so a listener that keeps the data
                    // must copy it before returning.
                    byte[] buf = new byte[4096];
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);

                    while (running) {
                        try {
                            // An IOException, such as the one raised when stop() closes the
                            // socket, ends the loop. Any other exception skips to the next
                            // receive.
                            socket.receive(packet);
                        }catch(IOException e){
                            e.printStackTrace();
                            break;
                        }catch(Exception e){
                            e.printStackTrace();
                            continue;
                        }
                        try {
                            if ( listener != null ) {
                                listener.onPacket(packet.getAddress(), packet.getData(), packet.getOffset(), packet.getLength());
                            }
                        }catch(Exception e){
                            // listener errors are ignored
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // On exit the thread closes the socket, unless stop() has already taken it and
                // cleared the field.
                DatagramSocket to_close = socket;
                if ( to_close != null ) {
                    to_close.close();
                    socket = null;
                }
            }
        };
        this.thread.start();
    }
    public void stop(){
        if ( thread != null ){
            // Closing the socket first unblocks receive(), so stopAndWait is not left waiting for
            // a datagram.
            DatagramSocket to_close = socket;
            if ( to_close != null ){
                socket = null;
                to_close.close();
            }
            thread.stopAndWait();
            thread = null;
        }
    }
}
