/*
 * Broadcast receiver for classic Bluetooth discovery that turns the three discovery broadcasts
 * into overridable callbacks. register and unregister must be called in pairs on the same context.
 */
package com.dev.biorower.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class DiscoveryReceiver extends BroadcastReceiver {

    protected IntentFilter filter;

    public DiscoveryReceiver() {
        filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    }

    public void onDiscoveryStarted() {}

    public void onDiscoveryFinished() {}

    public void onDeviceFound(BluetoothDevice device, int rssi) {}

    public void register(Context ctx) {
        ctx.registerReceiver(this, filter);
    }

    public void unregister(Context ctx) {
        ctx.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // Each action maps to one hook; any other action is ignored, though the filter admits only
        // these three.
        if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
            onDiscoveryStarted();
        } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
            onDiscoveryFinished();
        } else if (action.equals(BluetoothDevice.ACTION_FOUND)) {
            // RSSI arrives as a short extra; when it is missing the value becomes Short.MIN_VALUE
            // (-32768), widened to int.
            onDeviceFound((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE), (int) intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE));
        }

    }
}
