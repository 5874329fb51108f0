/*
 * Sends UDP datagrams at intervals on a background PausableThread. Each pass asks nextPayload()
 * for bytes, sends them to getAddress() on the current port, then waits interval milliseconds on
 * the shared lock. Subclasses supply the payload and may override the address. stop() notifies the
 * lock to wake the thread from its wait before stopping it.
 */
package com.dev.biorower.comm;

import com.dev.biorower.util.PausableThread;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class BroadcastSender {
    Object lock;
    PausableThread thread;
    int port;
    long interval;

    public BroadcastSender(int port, long interval){
        this.lock = new Object();
        this.port = port;
        this.interval = interval;

        this.thread = null;
    }

    /**
     * A running sender is stopped and restarted around the change. A stopped sender only records
     * the new port.
     */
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

    public byte[] nextPayload(){
        throw null;
    }

    /**
     * Destination of the datagrams, read when the loop starts: the limited broadcast address.
     */
    public String getAddress(){
        return "255.255.255.255";
    }

    public boolean isRunning(){
        return thread != null && thread.running;
    }
    public void start(){
        this.thread = new PausableThread(){
            @Override
            public void work() {
                try {
                    DatagramSocket socket = new DatagramSocket();
                    socket.setBroadcast(true);

                    // The address is resolved once per start, so a new getAddress() result applies
                    // only after a restart.
                    InetAddress address = InetAddress.getByName(getAddress());

                    for (;running;) {
                        try {
                            byte[] payload = nextPayload();
                            // A null or empty payload skips the send for this pass, but the thread
                            // still waits the interval.
                            if ( payload != null && payload.length > 0){
                                DatagramPacket packet = new DatagramPacket(payload, payload.length, address, port);
                                socket.send(packet);
                            }
                        }catch(Exception e){
                            // TODO: Send Failed
                            e.printStackTrace();
                        }
                        // delay and then try again
                        synchronized (lock) {
                            try {
                                // The thread waits on the lock instead of sleeping, so the notify
                                // in stop() can end the delay early.
                                lock.wait(interval);
                            }catch(Exception e){}
                        }
                    }
                } catch (Exception e) {
                    // TODO: Failed to Start
                }
            }
        };
        this.thread.start();
    }
    public void stop(){
        if (thread != null){
            // The notify wakes a thread parked in the interval wait before stopAndWait is called.
            synchronized(lock){
                lock.notify();
            }
            thread.stopAndWait();
            thread = null;
        }
    }
}
