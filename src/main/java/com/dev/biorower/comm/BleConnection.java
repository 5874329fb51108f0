/*
 * Keeps a Bluetooth LE GATT link to one device and turns notifications from one characteristic
 * into timestamped packets that are read through an InputStream. connect() opens the GATT. The
 * callback then runs service discovery: at once, after 1.6 s if the device is bonded, or through
 * onBondStateChanged() once bonding ends. It enables notifications by writing the descriptor and
 * queues each notification value with its arrival time. inputStream() gives each queued value as
 * an 8-byte timestamp followed by the bytes, so a reader must ask for exactly the size available()
 * reports. close() disconnects and waits for the disconnect callback, which closes the GATT and
 * informs the DisconnectListener.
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
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BleConnection implements CallbackConnection, Channel {
    protected Context context;
    protected BluetoothDevice device;
    protected BluetoothGatt gatt;
    /**
     * Descriptor written to enable notifications; onDescriptorWrite reacts only to writes of this
     * exact object and rewrites it on failure.
     */
    protected BluetoothGattDescriptor notifyDescriptor;
    /**
     * Receives the success of each write to the notification characteristic in
     * onCharacteristicWrite; process() cancels it.
     */
    protected SignalFlag writeController;
    /**
     * Set by the STATE_DISCONNECTED callback and cleared by connect(); once set, read() throws
     * IOException and close() skips its wait.
     */
    protected boolean disconnected;
    /**
     * Bound to the main looper; discovery and GATT closing are posted here rather than run inside
     * the callback.
     */
    Handler handler;
    /**
     * True when the link connected while the device was still bonding, so discovery waits for
     * onBondStateChanged(); connect() clears it.
     */
    protected boolean discoverPending;
    protected DisconnectListener disconnectListener;
    /**
     * close() waits on this for at most 3 s; the posted disconnect runnable notifies it after
     * closing the GATT.
     */
    protected final Object disconnectLock;
    /**
     * Matched against the discovered service, its characteristics and the notification descriptor
     * in the callbacks below.
     */
    public static final UUID SERVICE_UUID = AppUtils.DeviceNames.uuidFromStandard(0x180D);
    public static final UUID CHARACTERISTIC_UUID = AppUtils.DeviceNames.uuidFromStandard(0x2A37);
    public static final UUID DESCRIPTOR_UUID = AppUtils.DeviceNames.uuidFromStandard(0x2902);
    protected BluetoothGattCallback gattCallback;
    /**
     * Holds up to 256 notification packets between the GATT callback and the stream's read(); when
     * it is full, new packets are dropped.
     */
    protected ArrayBlockingQueue<TimedPacket> readQueue;

    public BleConnection(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
        gatt = null;
        notifyDescriptor = null;
        disconnected = false;
        disconnectLock = new Object();

        readQueue = new ArrayBlockingQueue<TimedPacket>(256);
        writeController = new SignalFlag();
        handler = new Handler(context.getMainLooper());
        disconnectListener = null;

        gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                String address = gatt.getDevice().getAddress();
                // Every callback ignores events from a GATT whose device address differs from the
                // one this connection was built for.
                if (BleConnection.this.device.getAddress().equals(address)) {
                    switch (newState) {
                        case BluetoothProfile.STATE_CONNECTED:
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                // Bonded devices get a delay before service discovery. While the
                                // device is still bonding, discovery is deferred to onBondStateChanged().
                                long delay = 0L;
                                if (gatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
                                    delay = 1600L;
                                }
                                // Run the discovery on the main thread.
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        // The bond state is checked again when the delayed task
                                        // runs; if bonding is under way, discovery is left to
                                        // onBondStateChanged() through discoverPending.
                                        if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_BONDING) {
                                            gatt.discoverServices();
                                        } else {
                                            discoverPending = true;
                                        }
                                    }
                                }, delay);
                            } else {
                                // A connect that reports a non-success status is torn down, which
                                // leads to the STATE_DISCONNECTED branch and its cleanup.
                                gatt.disconnect();
                            }
                            break;

                        case BluetoothProfile.STATE_DISCONNECTED:
                            // Set right away, before the posted cleanup runs, so read() starts
                            // failing and close() skips its wait as soon as the link drops.
                            disconnected = true;
                            handler.post(new Runnable() {
                                public void run() {
                                    gatt.close();

                                    // Wake up close(), which waits for the disconnection.
                                    synchronized (disconnectLock) {
                                        disconnectLock.notify();
                                    }

                                    // The listener runs on the main thread after close() has been
                                    // woken; with no listener set, the disconnect is only
                                    // recorded.
                                    if (disconnectListener != null) {
                                        disconnectListener.onDisconnected();
                                    }
                                }
                            });
                            break;

                        default:
                            break;
                    }
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                String address = gatt.getDevice().getAddress();
                if (BleConnection.this.device.getAddress().equals(address)) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // If discovery failed or the service is absent, no notifications are
                        // enabled and nothing reaches readQueue.
                        BluetoothGattService service = gatt.getService(SERVICE_UUID);
                        if (service != null) {
                            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                                if (CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                                    // Set up notifications from the characteristic.
                                    gatt.setCharacteristicNotification(characteristic, true);

                                    // Enable the notifications through the descriptor.
                                    notifyDescriptor = characteristic.getDescriptor(DESCRIPTOR_UUID);
                                    if (notifyDescriptor != null) {
                                        notifyDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        gatt.writeDescriptor(notifyDescriptor);
                                        // Stops at the first matching characteristic that has the
                                        // descriptor; a match without it leaves the loop looking
                                        // at later characteristics.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                String address = gatt.getDevice().getAddress();
                if (BleConnection.this.device.getAddress().equals(address)) {
                    // Writes to any other descriptor are ignored.
                    if (descriptor == notifyDescriptor) {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            // On success, devices on API 21 and above are asked for the high
                            // connection priority; older ones keep the default.
                            if (Build.VERSION.SDK_INT >= 21)
                                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                        } else {
                            // A failed write is retried after 200 ms; the retry's own callback
                            // lands here again, so retries repeat with no count limit.
                            if (notifyDescriptor != null) {
                                try {
                                    Thread.sleep(200L);
                                } catch (Exception e) {
                                }
                                notifyDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                gatt.writeDescriptor(notifyDescriptor);
                            }
                        }
                    }
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                String address = gatt.getDevice().getAddress();
                if (BleConnection.this.device.getAddress().equals(address)) {
                    if (CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                        byte[] value = characteristic.getValue();
                        try {
                            // Stamps each value with ParseUtils.getElapsedMillis() at arrival, the
                            // value read() later writes ahead of the data; a full queue makes
                            // add() throw, and that packet is dropped.
                            readQueue.add(new TimedPacket(value, ParseUtils.getElapsedMillis()));
                        } catch (IllegalStateException e) {
                        }// n.b.: use add() vs. put() because we don't want to block
                    }
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                String address = gatt.getDevice().getAddress();
                if (BleConnection.this.device.getAddress().equals(address)) {
                    // Only writes to the notification characteristic are reported to
                    // writeController, as true on GATT_SUCCESS and false otherwise.
                    if (CHARACTERISTIC_UUID.equals(characteristic.getUuid()))
                        writeController.signal(status == BluetoothGatt.GATT_SUCCESS);
                }
            }
        };
    }

    // This handles the case where the device requires bonding
    public void onBondStateChanged(BluetoothDevice device, int state, int prevState)
    {
        // Runs the deferred discovery only when one was deferred, a GATT exists and this same
        // device has just reached BOND_BONDED; clearing the flag first limits it to one discovery.
        if ((discoverPending) && (gatt != null) && (state == BluetoothDevice.BOND_BONDED) && (device != null) && (device.getAddress().equals(gatt.getDevice().getAddress()))) {
            discoverPending = false;
            gatt.discoverServices();
        }
    }

    @Override
    public void setDisconnectListener(DisconnectListener disconnectListener) {
        this.disconnectListener = disconnectListener;
    }

    @Override
    public OutputStream outputStream() {
        return null;
    }

    @Override
    public InputStream inputStream() {
        return inputStream;
    }

    /**
     * Each read() consumes one whole queued packet, so callers must size the request with
     * available().
     */
    InputStream inputStream = new InputStream() {
        @Override
        public int read() {
            return 0;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            // Once disconnected, every read fails with IOException, which ends a reader thread's
            // loop.
            if (disconnected) {
                throw new IOException();
            } else if (length > 0) {
                int len = 0;
                TimedPacket packet = null;
                try {
                    // Waits up to 1 s for a packet; a timeout, an interrupt or an empty packet
                    // returns 0 so the reader loops again.
                    packet = readQueue.poll(1000L, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                }
                if ((packet != null) && (packet.data != null) && (packet.data.length > 0)) {
                    len = packet.data.length + 8;  // Add the BLE packet timestamp to the length
                    // The request must match the packet exactly: a 6-byte value needs length 14,
                    // which is 8 timestamp bytes plus 6. On a mismatch the exception comes after
                    // the packet has left the queue, so that packet is lost.
                    if (length != len) throw new IOException();
                    // The timestamp goes first, and the data is copied at the position writeLongAt
                    // returns.
                    int position = ByteWriter.writeLongAt(buffer, offset, packet.timestamp);
                    System.arraycopy(packet.data, 0, buffer, position, packet.data.length);
                }
                return len;
            } else return 0;
        }

        @Override
        public int available() {
            // Peeks without removing, so a single reader's next read() takes the packet whose size
            // this reports.
            TimedPacket packet = readQueue.peek();
            if ((packet != null) && (packet.data != null) && (packet.data.length > 0))
                return packet.data.length + 8;  // Add the BLE packet timestamp to the length

            return 0;
        }

        @Override
        public void close() {
        }
    };

    @Override
    public void process() {
        // ThrottledSender.halt() calls this when stopping its sender.
        writeController.cancel();
    }

    @Override
    public boolean send(byte[] data) {

        return true;
    }

    @Override
    public void close() {
        if (gatt != null) {
            if (!disconnected) {
                // The STATE_DISCONNECTED callback closes the GATT and notifies disconnectLock.
                gatt.disconnect();

                // Wait for the onConnectionStateChange to finish and close the GATT
                synchronized (disconnectLock) {
                    try {
                        // Bounded to 3 s so close() returns even if the disconnect callback never
                        // arrives.
                        disconnectLock.wait(3000L);
                    } catch (Exception e) {
                    }
                }
            }

            // Closed and cleared even when the wait times out without a disconnect callback.
            if (!disconnected) {
                // Reached when the wait ended with no disconnect seen, so the GATT is closed here
                // instead of in the callback.
                gatt.close();
            }
            // Cleared in both cases, which also stops onBondStateChanged() from starting a
            // discovery.
            gatt = null;
        }
    }

    @Override
    public boolean connect() {
        // Resets the state left by any previous session before opening a new GATT with autoConnect
        // false, which attempts a direct connection.
        discoverPending = false;
        disconnected = false;
        gatt = device.connectGatt(context, false, gattCallback);
        ParseUtils.refreshGatt(gatt);

        return true;
    }

    @Override
    public boolean isReady() {

        return true;
    }

    @Override
    public void release() {
    }
}
