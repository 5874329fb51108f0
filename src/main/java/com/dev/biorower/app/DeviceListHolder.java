/*
 * Holds a public list of BluetoothDevice objects for other code to fill and read; the list starts
 * empty and every event passed to onEvent is ignored.
 */
package com.dev.biorower.app;

import android.bluetooth.BluetoothDevice;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.util.IntBitSet;

import java.util.ArrayList;

public class DeviceListHolder extends BaseController {
	public ArrayList<BluetoothDevice> devices;

	public DeviceListHolder(BiorowerApp app) {
		super(app);
		
		//initial values
        devices = new ArrayList<BluetoothDevice>();

        clearDevices();
	}

	public void clearDevices() {
		devices.clear();
	}

	@Override
	public void onEvent(IntBitSet flags, Object param) {
		
	}
}
