/*
 * Wraps a BroadcastReceiver for Bluetooth adapter state changes. A subclass implements
 * onStateChanged and calls register and unregister with a Context.
 */
package com.dev.biorower.app;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Reports adapter on/off changes (ACTION_STATE_CHANGED) to onStateChanged. Only STATE_ON and
 * STATE_OFF are passed on; the turning states are ignored.
 */
public abstract class BReceiverBTState extends BroadcastReceiver {

    /**
     * Built once in the constructor and reused for every register.
     */
    protected IntentFilter filter;

    public BReceiverBTState() {
        filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    }

    public abstract void onStateChanged(boolean enabled);

    public void register(Context ctx) {
        ctx.registerReceiver(this, filter);
    }

    /**
     * Context.unregisterReceiver throws if this receiver isn't registered there, so each call must
     * follow a register on the same context.
     */
    public void unregister(Context ctx) {
        ctx.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            // A missing state extra reads as ERROR, which matches neither branch and is dropped.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON) {
                onStateChanged(true);
            } else if (state == BluetoothAdapter.STATE_OFF) {
                onStateChanged(false);
            }
        }
    }
}
