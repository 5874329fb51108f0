/*
 * Matches scanned devices against the EntryList in devices by address and stores each scanned
 * BluetoothDevice in its entry. The scan ends when every entry has a device or after 12 s.
 * startScan() decides whether to scan and onEvent() fills entries; both the last match and the
 * waiter's timeout stop the scan and set STATE_IDLE. scanActive lets a second lookup through
 * findByHash accept devices that the first lookup missed.
 */
package com.dev.biorower.app;

import android.bluetooth.BluetoothDevice;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.util.IntBitSet;
import com.dev.biorower.util.PausableThread;

public class PairingScanner implements BiorowerApp.ServiceEventListener {
	BiorowerApp app;

	int state;
	boolean scanActive;
	boolean autoConnect;

	EntryList devices;
	PairingScanWaiter waiter;

	public PairingScanner (BiorowerApp app) {
		this.app = app;

		this.state = STATE_IDLE;
		this.scanActive = false;
		this.autoConnect = false;
		this.devices = null;
		this.waiter = null;
	}

	/**
	 * There is no change check here, so onStateChanged runs even when state is already STATE_IDLE.
	 */
	private void setState(int state) {
		this.state = state;

		onStateChanged(this.state);
	}

	private void startWaiter() {
		if (waiter != null) {
			waiter.stopAndWait();
			waiter = null;
		}
		
		if (app.service.bleCallback.startScanAll(true)) {
			waiter = new PairingScanWaiter();
			waiter.start();		
		}
	}

	private void stopWaiter() {
		if (waiter != null) {
			// This only signals halt without waiting, and is skipped when the waiter itself calls
			// it.
			if (Thread.currentThread() != waiter) {
				waiter.halt();
			}
			waiter = null;
		}

		app.service.bleCallback.stopScan(true);
	}

	public void start() {
		startScan(true, false);
	}

	public void stop() {
		// This still scans if entries are missing, but with scanActive false only entries found by
		// findByName are filled.
		startScan(false, true);
	}

	public void abort() {
		stopWaiter();
	}

	public void startScan(boolean scanActive, boolean autoConnect) {
		this.scanActive = scanActive;
		this.autoConnect = autoConnect;

		// With devices null, empty or all filled, no scan is started and STATE_IDLE is reported.
		if (devices != null && devices.size() > 0 && 
			!allDevicesFound()) {
			
			state = STATE_ACTIVE;//don't notify: just silently switch state

			startWaiter();
		} else {
			setState(STATE_IDLE);
		}
	}

	/**
	 * Returns true for an empty list and false as soon as one entry lacks a device; for example,
	 * two of three entries filled gives false.
	 */
	public boolean allDevicesFound() {
		for (DeviceEntry d: devices) {
			if (d.bluetoothDevice == null) {
				return false;
			}
		}

		return true;
	}

	public void onStateChanged(int state) {
		throw null;
    }

    @Override
	public void onEvent(IntBitSet flags, Object param) {
		if (flags.contains(12)) {

			DeviceController.DeviceData message = (DeviceController.DeviceData) param;

			BluetoothDevice scannedDevice = message.device;

			String deviceHash = scannedDevice.getAddress();

			DeviceEntry found = devices.findByName(deviceHash);

            boolean allFound = false;

            if (found != null) {
            	// Repeated advertisements for an entry that is already filled are ignored.
            	if (found.bluetoothDevice != null) {
            		//already found this one
            		return;
            	}

            	found.bluetoothDevice = scannedDevice;
            	
            	// For protocol 50 the entry's priority becomes the version byte; a parse failure
            	// leaves the previous priority.
            	if (found.scanResult.protocol.matches((byte) 50)) {
            		try {
			            found.priority = 
				            AppUtils.DeviceNames.findVersionByte(
					            DataRecord.parse(message.data));
            		} catch (Exception e) {
            		}
                }

            	allFound = allDevicesFound();
				
            } else if (scanActive) {
        		//we are accepting stuff!
	            found = devices.findByHash(deviceHash);

	            if (found == null) {
	            	return;
	            }

	            found.bluetoothDevice = scannedDevice;
	            found.scanned = true;

	            allFound = allDevicesFound();
	        } else {
        		//not accepting random stuff
        		return;
        	}
            
            if (allFound) {//we have found everything!
                stopWaiter();//stop the scanner

                setState(STATE_IDLE);
            }
		}
    }

    //ends the scan after 12s
    private class PairingScanWaiter extends PausableThread {
		protected final Object lock = new Object();

		@Override
		public void work() {
			if (running) {
				synchronized(lock) {
					try {
                        // Waits at most 12 s; halt() notifies the lock to end the wait early, and
                        // running is checked again afterwards.
                        lock.wait(autoConnect ? 12000 : 12000);
					} catch (Exception e) {
					}
				}

				if (running) {//stop the scan and conclude event
					stopWaiter();

					setState(STATE_IDLE);
				}
			}
		}

		@Override
		public void halt() {
			super.halt();

			synchronized(lock) {
				lock.notify();
			}
		}
	}

	public static final int STATE_IDLE = 2;
	public static final int STATE_ACTIVE = 1;
}
