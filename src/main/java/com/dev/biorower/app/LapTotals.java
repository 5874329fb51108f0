/*
 * Broadcast receiver that routes two Bluetooth broadcasts into overridable hooks; a subclass
 * overrides onDeviceEvent or onDeviceStateChanged, calls register with a context and later
 * unregister with the same context.
 */
package com.dev.biorower.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Device broadcasts that are not part of classic discovery, the counterpart of DiscoveryReceiver:
 * an ACL link coming up goes to onDeviceEvent, and a profile connection state change goes to
 * onDeviceStateChanged with the previous and the new state. Both hooks do nothing unless
 * overridden.
 */
public class LapTotals extends BroadcastReceiver {

    /**
     * Built once in the constructor; actions added later would be received, but onReceive only
     * routes these two.
     */
    protected IntentFilter filter;

    public LapTotals() {
        filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
    }

    public void onDeviceEvent(BluetoothDevice device) {}

    public void onDeviceStateChanged(BluetoothDevice device, int previousState, int state) {}

    public void register(Context ctx) {
        ctx.registerReceiver(this, filter);
    }

    public void unregister(Context ctx) {
        // Must follow a successful register, since Android throws when asked to unregister a
        // receiver it does not know.
        ctx.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Read for both actions before the action is checked; it is null when the broadcast
        // carries no device.
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            onDeviceEvent(device);
        } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            // A missing state extra arrives as BluetoothAdapter.ERROR, so overrides must accept
            // that value for either state.
            onDeviceStateChanged(device,
                    intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, BluetoothAdapter.ERROR),
                    intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.ERROR));
        }
    }
}
