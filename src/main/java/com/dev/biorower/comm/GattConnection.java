/*
 * BLE transport that talks to a peer through one write characteristic and one notify
 * characteristic of a single GATT service. connect() calls connectGatt. The callback then
 * discovers services, or waits for bonding first, stores the write characteristic and enables
 * notifications, and a successful descriptor write wakes isReady(). Notified values are queued
 * with their arrival time and handed out through inputStream() as timestamped packets. send()
 * writes one fixed 20-byte frame at a time and blocks on writeGate until the write callback
 * reports back. A disconnect marks the object closed, closes the GATT on the main-thread handler,
 * and wakes close() and the disconnect listener.
 */
package com.dev.biorower.comm;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.dev.biorower.app.AppUtils;
import com.dev.biorower.app.SignalFlag;
import com.dev.biorower.util.ByteWriter;
import com.dev.biorower.util.ParseUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class GattConnection implements CallbackConnection, Channel {

    public final static UUID SERVICE_UUID;

    static{
        SERVICE_UUID = AppUtils.DeviceNames.uuidFromShort(0x1623);
    }
    public final static UUID NOTIFY_UUID;

    static{
        NOTIFY_UUID = AppUtils.DeviceNames.uuidFromShort(0x1624);
    }
    public final static UUID WRITE_UUID;

    static{
        WRITE_UUID = AppUtils.DeviceNames.uuidFromShort(0x1625);
    }
    public final static UUID CCC_UUID;

    static{
        CCC_UUID = AppUtils.DeviceNames.uuidFromStandard(0x2902);
    }


    protected Context context = null;
    protected BluetoothDevice device;
    protected BluetoothGattCallback gattCallback;

    /**
     * The write characteristic, set during service discovery. send() refuses to write and
     * isReady() reports false while it is null.
     */
    protected BluetoothGattCharacteristic characteristic;
    /**
     * The notification descriptor of the notify characteristic. The descriptor callback compares
     * by identity against this field and ignores any other descriptor write.
     */
    protected BluetoothGattDescriptor descriptor;

    protected BluetoothGatt gatt;
    /**
     * Set by the disconnect callback and never cleared, so after a disconnect send() returns false
     * and reads throw for the rest of this object's life.
     */
    protected boolean closed;
    protected final Object connectLock;
    /**
     * True while service discovery is put off because bonding was in progress. onBondStateChanged
     * uses it to start discovery once and then clears it.
     */
    protected boolean connected;
    /**
     * Holds up to 256 notified packets, and notifications that arrive while it is full are
     * dropped.
     */
    protected ArrayBlockingQueue<TimedPacket> readQueue;

    protected final Object waitLock;
    /**
     * Carries the result of each characteristic write from the GATT callback to the thread waiting
     * in send().
     */
    protected SignalFlag writeGate;

    /**
     * Every outgoing frame is exactly 20 bytes, and byte 0 is overwritten with the sequence
     * number.
     */
    byte[] writeBuffer;
    byte sequence;

    /**
     * Bound to the main looper, so the follow-up work from connection-state changes runs on the
     * main thread.
     */
    Handler handler;
    protected DisconnectListener listener;

    public GattConnection(Context context, BluetoothDevice device){
        this.context = context;
        this.device = device;

        this.gatt = null;
        this.characteristic = null;
        this.descriptor = null;

        this.closed = false;
        this.connectLock = new Object();

        this.readQueue = new ArrayBlockingQueue<>(256);

        this.waitLock = new Object();
        this.writeGate = new SignalFlag();

        this.writeBuffer = new byte[20];
        this.sequence = (byte)0;

        this.handler = new Handler(context.getMainLooper());
        this.listener = null;

        this.gattCallback = new BluetoothGattCallback() {
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){
                String address = gatt.getDevice().getAddress();
                // Notifications from another device or another characteristic are ignored. add
                // throws when the queue is full, and that packet is discarded.
                if ( device.getAddress().equals(address) && NOTIFY_UUID.equals(characteristic.getUuid()) ) {
                    byte[] data = characteristic.getValue();

                    try {
                        readQueue.add(new TimedPacket(data, ParseUtils.getElapsedMillis()));
                    }catch(IllegalStateException e){}

                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                String address = gatt.getDevice().getAddress();
                if ( device.getAddress().equals(address) && WRITE_UUID.equals(characteristic.getUuid()) ){
                    writeGate.signal(status == BluetoothGatt.GATT_SUCCESS);
                }
            }

            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState){
                String address = gatt.getDevice().getAddress();

                if ( !device.getAddress().equals(address) ){
                    return;
                }

                switch ( newState ) {
                    case BluetoothProfile.STATE_CONNECTED:
                        // A device that is already bonded gets a 1600 ms pause before discovery.
                        // Otherwise discovery starts at once, or, while bonding is in progress,
                        // waits for the bond state change.
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    int bond_state = gatt.getDevice().getBondState();
                                    if ( bond_state != BluetoothDevice.BOND_BONDING ) {
                                        gatt.discoverServices();
                                    }else{
                                        // discovery waits for the bond state change
                                        connected = true;
                                    }
                                }
                            }, (gatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) ? 1600 : 0);
                        }else{
                            gatt.disconnect();
                        }
                        break;

                    case BluetoothProfile.STATE_DISCONNECTED:
                        // closed is set at once on the callback thread, so send() and reads stop
                        // immediately. Closing the GATT and waking waiters are deferred to the
                        // handler.
                        closed = true; // note: we don't nullify the gatt.

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                gatt.close();
                                synchronized(connectLock) {
                                    // Wakes a close() that is waiting for the disconnect, before
                                    // the listener is told.
                                    connectLock.notify();
                                }
                                if ( listener != null ){
                                    listener.onDisconnected();
                                }
                            }
                        });
                        break;

                    default:

                    ParseUtils.sendBroadcastMessage(device.getName() + " " + address +" CommSocketBLE state changed state " + newState + " status " + status);
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                String address = gatt.getDevice().getAddress();
                // Comparing by identity with the stored descriptor ignores writes to any other
                // descriptor.
                if (device.getAddress().equals(address) && GattConnection.this.descriptor == descriptor ){
                    // On success it raises the connection priority on API 21 and above, then wakes
                    // isReady(). On failure it sleeps 200 ms on the callback thread and writes the
                    // same notification enable again, and it repeats this after each failed write.
                    if ( status == BluetoothGatt.GATT_SUCCESS ){
                        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                        }
                        GattConnection.this.notifyWaiters();
                    }else {
                        if ( GattConnection.this.descriptor != null ){
                            // try again
                            try { Thread.sleep(200); }catch(Exception e){}
                            GattConnection.this.descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(GattConnection.this.descriptor);
                        }
                    }
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status){
                String address = gatt.getDevice().getAddress();
                if (!device.getAddress().equals(address) ){
                    return;
                }else if ( status != BluetoothGatt.GATT_SUCCESS ){
                    return;
                }
                // If the service is missing, characteristic stays null and isReady() returns false
                // once its wait ends.
                BluetoothGattService service = gatt.getService(SERVICE_UUID);
                if ( service == null ){
                    return;
                }
                // The write characteristic is stored before any descriptor write is issued, so it
                // is already set when a successful write wakes isReady().
                for ( BluetoothGattCharacteristic ic : service.getCharacteristics() ){
                    if ( WRITE_UUID.equals(ic.getUuid()) ){
                        characteristic = ic;
                        break;
                    }
                }
                for ( BluetoothGattCharacteristic ic : service.getCharacteristics() ){
                    if ( NOTIFY_UUID.equals(ic.getUuid()) ) {
                        // Only the first notify characteristic that has the configuration
                        // descriptor is enabled, and the return ends the search there.
                        gatt.setCharacteristicNotification(ic, true);
                        descriptor = ic.getDescriptor(CCC_UUID);
                        if ( descriptor != null ){
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(descriptor);
                            return;
                        }
                    }
                }
            }
        };
    }

    /**
     * Finishes a discovery that was put off during bonding. It acts only when connected was set,
     * the bond is now BONDED and the device matches this GATT. It clears the flag first, so
     * discovery starts once.
     */
    public void onBondStateChanged(BluetoothDevice device, int bond_state, int prev_state){
        if ( this.connected ) {
            if ( this.gatt != null ){
                if ( bond_state == BluetoothDevice.BOND_BONDED && device != null ) {
                    if ( device.getAddress().equals(this.gatt.getDevice().getAddress()) ) {
                        this.connected = false;
                        this.gatt.discoverServices();
                    }
                }
            }
        }
    }


    @Override
    public OutputStream outputStream(){
        return null;
    }

    @Override
    public void setDisconnectListener(DisconnectListener listener){
        this.listener = listener;
    }

    @Override
    public boolean send(byte[] data){
        // Longer data is cut to 20 bytes and shorter data is padded with zeros. For example, 5
        // bytes fill bytes 0 to 4 and 15 zeros follow. Byte 0 is then replaced by the sequence
        // number.
        if ( closed || gatt == null || characteristic == null ){
            return false;
        }
        int t = (data.length < 20)? data.length : 20;

        System.arraycopy(data, 0, writeBuffer, 0, t);
        if ( data.length < 20 ){
            Arrays.fill(writeBuffer, data.length, 20, (byte)0);
        }
        nextSequence();

        // Clearing flagValue keeps an earlier write's success from being read as this write's
        // result.
        writeGate.flagValue = false;

        boolean prepared = false;

        // The loop runs up to 15 rounds. While the gate is not signalled it waits up to 300 ms and
        // gives up if no signal comes. Once signalled, it sets the value, starts the write and
        // waits up to 5 s for the callback result. A refused writeCharacteristic marks the gate
        // signalled again, so the next round retries. A write that completes with failure ends the
        // loop with false.
        for (int x = 15; x > 0; x-- ){
            if ( writeGate.signalled ) {
                if ( !prepared ) {
                    if ( characteristic.setValue(writeBuffer) ){
                        prepared = true;
                    }
                }
                if ( prepared ) {
                    writeGate.signalled = false;
                    if ( gatt.writeCharacteristic(characteristic) ){
                        writeGate.awaitSignal(5000);
                        if ( writeGate.flagValue ) {
                            return true;
                        }
                        break;
                    }else{
                        writeGate.signalled = true;
                    }
                }
            }else{
                if ( !writeGate.awaitSignal(300) ){
                    break;
                }
            }
        }
        return false;
    }

    /**
     * The sequence counter is a byte, so after 127 it wraps to -128.
     */
    public void nextSequence(){
        writeBuffer[0] = sequence++;
    }

    InputStream inputStream = new InputStream() {

        @Override
        public void close() {
            // Nothing.
        }

        // Gives the size the next read must ask for, which is the head packet plus its 8-byte
        // timestamp, or 0 when the queue is empty.
        @Override
        public int available(){
            TimedPacket chunk = readQueue.peek();
            if ( chunk == null || chunk.data == null || chunk.data.length <= 0 ){
                return 0;
            }
            return chunk.data.length + 8;
        }

        @Override
        public int read() {
            // Unsupported
            return 0;
        }

        // Each call hands out one whole packet, and length must equal 8 plus the packet size, for
        // example 28 for a 20-byte notification. A mismatch throws, and that packet is lost
        // because it was already polled. The call returns 0 when no packet arrives within 1 s.
        @Override
        public int read(byte[] b, int offset, int length) throws IOException {
            if (closed) {
                throw new IOException();
            }
            // NOTE: each packet is preceded by its 8 byte timestamp.
            if (length > 0 ){
                TimedPacket chunk = null;
                try {
                    chunk = readQueue.poll(1000, TimeUnit.MILLISECONDS);
                } catch(Exception e){}

                if (chunk != null) {
                    if ( chunk.data != null && chunk.data.length > 0 ) {
                        if ( length != (8 + chunk.data.length) ) {
                            // We error out.
                            throw new IOException();
                        }

                        // The index returned by writeLongAt is where the packet data is copied,
                        // right after the timestamp.
                        int t = ByteWriter.writeLongAt(b, offset, chunk.timestamp);
                        System.arraycopy(chunk.data, 0, b, t, chunk.data.length);
                        return 8 + chunk.data.length;
                    }
                }
            }
            return 0;
        }
    };

    @Override
    public InputStream inputStream() {
        return inputStream;
    }


    @Override
    public void process() {
        writeGate.cancel();
    }

    @Override
    public void close() {
        release(); // notifies.

        // While the connection is still open, close() requests a disconnect and waits up to 3 s
        // for the callback to notify connectLock. If closed is still false after that, it closes
        // the GATT itself.
        if ( gatt != null && !closed ) {
            gatt.disconnect();

            synchronized(connectLock){
                if ( !closed ){
                    try {
                        connectLock.wait(3000);
                    }catch(Exception e){}
                }
            }
            if ( !closed ) {
                gatt.close();
            }
            gatt = null;
        }
    }

    @Override
    public boolean connect(){
        this.connected = false;
        // connect() returns true once connectGatt is issued. Whether the link can be used is
        // learned later from isReady().
        gatt = device.connectGatt(context, false, gattCallback);
        ParseUtils.refreshGatt(gatt);
        return true;
    }

    /**
     * Blocks until waitLock is notified, by a successful descriptor write, release() or close(),
     * or until 30 s pass. It then reports whether the write characteristic was found.
     */
    @Override
    public boolean isReady() {
        synchronized(waitLock) {
            try {
                waitLock.wait(30000);
            }catch(Exception e){}
        }
        return this.characteristic != null;
    }

    @Override
    public void release() {
        notifyWaiters();
    }

    protected void notifyWaiters() {
        synchronized (waitLock) {
            waitLock.notifyAll();
        }
    }

}
