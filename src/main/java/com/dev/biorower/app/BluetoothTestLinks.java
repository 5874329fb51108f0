/*
 * Opens and closes three kinds of test connection to the two saved sensors, each kind in two
 * slots. The toggles are synchronized on this object, so two calls can't open the same slot at
 * once. Each close helper accepts null and returns null, which is assigned back to clear the
 * handle. savedName and savedDevice read the pairing settings for the current device mode, so the
 * same call reaches different sensors when the mode changes.
 */
package com.dev.biorower.app;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.text.TextUtils;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.comm.AltBluetoothLink;
import com.dev.biorower.comm.GattConnection;
import com.dev.biorower.comm.MaskedGattConnection;
import com.dev.biorower.comm.ThreadedGattConnection;
import com.dev.biorower.connection.ConnectionKey;
import com.dev.biorower.connection.DeviceTypes;
import com.dev.biorower.connection.FramedConnection;
import com.dev.biorower.connection.RelayConnection;

import java.util.UUID;

/**
 * Test links of ActivityTestBT to the saved sensors 0 and 1: a classic RFCOMM socket, a GATT
 * channel, and a full device link (service.device0/device1) handed to the DeviceController as
 * its link of that slot. Each connect call toggles: it connects when its handle is null, and
 * otherwise disconnects and clears the handle. A failed connect leaves the handle null.
 */
public class BluetoothTestLinks {
    /** Serial Port Profile service class. */
    public static final UUID SPP_UUID = AppUtils.DeviceNames.uuidFromStandard(0x1101);

    public BiorowerApp app;
    /**
     * Open RFCOMM socket of sensor 0, or null while closed; the next field holds sensor 1's.
     */
    public BluetoothSocket socket0Handle = null;
    public BluetoothSocket socket1Handle = null;
    /**
     * GATT channels of sensors 0 and 1, under the same null-while-closed rule.
     */
    public ThreadedGattConnection channel0Handle = null;
    public ThreadedGattConnection channel1Handle = null;

    public BluetoothTestLinks(BiorowerApp app) {
        this.app = app;
    }

    public synchronized void connectSocket0() {
        // Example: the first call, with a null handle, stores the opened socket, or null if
        // opening failed; the next call closes it and stores null.
        socket0Handle = socket0Handle == null ? openSocket(0) : closeSocket(socket0Handle);
    }

    public synchronized void connectSocket1() {
        socket1Handle = socket1Handle == null ? openSocket(1) : closeSocket(socket1Handle);
    }

    public synchronized void connectChannel0() {
        channel0Handle = channel0Handle == null ? openChannel(0) : closeChannel(channel0Handle);
    }

    public synchronized void connectChannel1() {
        channel1Handle = channel1Handle == null ? openChannel(1) : closeChannel(channel1Handle);
    }

    public synchronized void connectDevice0() {
        // The device links live in the service as device0 and device1, where other code sees them;
        // this class only toggles them.
        app.service.device0 = app.service.device0 == null ? openDevice(0) : closeDevice(app.service.device0);
    }

    public synchronized void connectDevice1() {
        app.service.device1 = app.service.device1 == null ? openDevice(1) : closeDevice(app.service.device1);
    }

    public synchronized void disconnectAll() {
        // Each close helper takes null, so this works whatever is open.
        socket0Handle = closeSocket(socket0Handle);
        socket1Handle = closeSocket(socket1Handle);
        channel0Handle = closeChannel(channel0Handle);
        channel1Handle = closeChannel(channel1Handle);
        app.service.device0 = closeDevice(app.service.device0);
        app.service.device1 = closeDevice(app.service.device1);
    }

    /**
     * Saved name of sensor 0 (the current side) or sensor 1 (the second sensor of a pair), as the
     * pairing stores them.
     */
    protected String savedName(int sensor) {
        // Both keys come from DeviceModeConfig for the current mode, and a name that isn't saved
        // reads as empty.
        return app.service.settings.getString2(sensor == 0 ? AppUtils.DeviceModeConfig.currentNameKey() : AppUtils.DeviceModeConfig.currentNameKeyAlt(), "");
    }

    /**
     * The saved sensor's device, or null when none is saved or Bluetooth is off.
     */
    protected BluetoothDevice savedDevice(int sensor) {
        // Sensor 0's address comes from currentAddressKey and sensor 1's from
        // DeviceModeConfig.nameKey(). An empty value or a disabled adapter returns null before
        // getRemoteDevice is reached.
        String address = app.service.settings.getString2(sensor == 0 ? AppUtils.DeviceModeConfig.currentAddressKey() : AppUtils.DeviceModeConfig.nameKey(), "");
        if (TextUtils.isEmpty(address) || !app.service.bleCallback.isEnabled()) {
            return null;
        }
        return app.service.bleCallback.adapter.getRemoteDevice(address);
    }

    protected BluetoothSocket openSocket(int sensor) {
        BluetoothDevice device = savedDevice(sensor);
        BluetoothSocket socket = null;
        if (device != null) {
            try {
                // connect blocks until the socket is up or fails, and any exception closes what
                // was made.
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
            } catch (Exception e) {
                e.printStackTrace();
                // closeSocket returns null, so a failed or half-made socket is never kept.
                socket = closeSocket(socket);
            }
        }
        return socket;
    }

    protected BluetoothSocket closeSocket(BluetoothSocket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Connects GATT and waits (up to 30 s) until notifications are on and the write
     * characteristic is found.
     */
    protected ThreadedGattConnection openChannel(int sensor) {
        BluetoothDevice device = savedDevice(sensor);
        if (device == null) {
            return null;
        }
        // A channel that connects but isn't ready is closed rather than kept.
        ThreadedGattConnection channel = new ThreadedGattConnection(new GattConnection(app.service, device));
        if (channel.connect() && channel.isReady()) {
            return channel;
        }
        return closeChannel(channel);
    }

    protected ThreadedGattConnection closeChannel(ThreadedGattConnection channel) {
        if (channel != null) {
            channel.close();
        }
        return null;
    }

    /**
     * Builds the sensor link as DeviceConnector does for a found sensor and hands it to the
     * DeviceController in slot 0 or 1, which connects it and runs its handshake.
     */
    protected FramedConnection openDevice(int sensor) {
        String name = savedName(sensor);
        BluetoothDevice device = savedDevice(sensor);
        if (device == null || TextUtils.isEmpty(name)) {
            return null;
        }
        // The key uses the type DeviceTypes.findByType returns for 50 and the serial part of the
        // name. That part is parsed as a long and cast to int, so only its low 32 bits are kept,
        // and a part that isn't a number throws NumberFormatException out of this call.
        ConnectionKey key = new ConnectionKey(DeviceTypes.findByType((byte) 50), (int) Long.parseLong(AppUtils.DeviceNames.serialPart(name)));
        FramedConnection link;
        // Names that isTypeFour accepts get a RelayConnection over a MaskedGattConnection, and the
        // rest get a FramedConnection over a plain GattConnection; sensor is passed as the slot.
        if (AppUtils.isTypeFour(name)) {
            link = new RelayConnection(key, new AltBluetoothLink(new ThreadedGattConnection(new MaskedGattConnection(app.service, device))), app.service.deviceListener, sensor);
        } else {
            link = new FramedConnection(key, new AltBluetoothLink(new ThreadedGattConnection(new GattConnection(app.service, device))), app.service.deviceListener, sensor);
        }
        // The link is returned at once, while connecting and the handshake run under the
        // DeviceController.
        app.service.deviceListener.startHandler(link);
        return link;
    }

    /**
     * The DeviceController drops the link if it still holds it in that slot; otherwise the link
     * is disconnected here.
     */
    protected FramedConnection closeDevice(FramedConnection link) {
        if (link != null) {
            DeviceController controller = app.service.deviceListener;
            // Compared by identity with the controller's two links.
            if (link == controller.primaryLink || link == controller.secondaryLink) {
                controller.assignLink(null, link.handlerType);
            } else {
                link.disconnect();
            }
        }
        return null;
    }
}
