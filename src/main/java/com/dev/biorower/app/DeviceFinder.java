/*
 * Scans for advertisements of GattConnection.SERVICE_UUID and keeps the strongest device whose
 * name passes the new or alphanumeric format check and whose parsed records yield a version byte.
 * reset() clears the previous pick and starts the scan and an 8 s SingleScanWaiter. onEvent()
 * changes the pick only while state is STATE_SCANNING. When the wait runs out, the waiter stops
 * the scan and sets STATE_IDLE, and onStateChanged then reports the pick held in device, bestIndex
 * and bestResult.
 */
package com.dev.biorower.app;

import android.bluetooth.BluetoothDevice;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.comm.GattConnection;
import com.dev.biorower.util.IntBitSet;
import com.dev.biorower.util.PausableThread;

import java.util.List;

public class DeviceFinder implements BiorowerApp.ServiceEventListener {
	BiorowerApp app;

	int state;
	BluetoothDevice device;
	DeviceController.DeviceData bestResult;
	/**
	 * Version byte from the chosen device's records; -1 means no candidate has been accepted yet.
	 */
	int bestIndex;
	
	SingleScanWaiter waiter;
	
	public DeviceFinder (BiorowerApp app) {
		this.app = app;

		this.state = STATE_IDLE;
		this.device = null;
		this.bestResult = null;
		this.bestIndex = -1;
		this.waiter = null;
	}

	/**
	 * onStateChanged is called only on a real change, so a repeated STATE_IDLE stays silent.
	 */
	private void setState(int state) {
		if (this.state != state) {
			this.state = state;

			onStateChanged(this.state);
		}		
	}

	private void startWaiter() {
		if (waiter != null) {
			waiter.stopAndWait();
			waiter = null;
		}
		
		// A waiter is created only when the scan starts; if startScanForUuid returns false, no
		// timer will move state to STATE_IDLE.
		if (app.service.bleCallback.startScanForUuid(true, GattConnection.SERVICE_UUID)) {
			waiter = new SingleScanWaiter();
			waiter.start();		
		}
	}

	private void stopWaiter() {
		if (waiter != null) {
			// work() calls stopWaiter from the waiter thread itself, so stopping and waiting is
			// skipped in that case.
			if (Thread.currentThread() != waiter) {
				waiter.stopAndWait();
			}
			waiter = null;
		}

		app.service.bleCallback.stopScan(true);
	}

	public void reset() {
		// The state is set directly rather than through setState, so starting a scan does not call
		// onStateChanged.
		this.state = STATE_SCANNING;
		this.device = null;
		this.bestResult = null;
		this.bestIndex = -1;
		
		startWaiter();
	}

	public void stop() {
		//stop the scan and conclude event
		stopWaiter();
	}

	public void onStateChanged(int state) {
		throw null;
    }

    @Override
	public void onEvent(IntBitSet flags, Object param) {
		if (state == STATE_SCANNING &&
			flags.contains(12)) {

			DeviceController.DeviceData message = (DeviceController.DeviceData) param;
			
			BluetoothDevice scannedDevice = message.device;
			
            List<DataRecord> records = null;

            try {
	            records = DataRecord.parse(message.data);
            } catch (Exception e) {
            }

            if (records == null) {
            	//invalid
            	return;
            }

            String name = scannedDevice.getName();
            int scannedIndex = AppUtils.DeviceNames.findVersionByte(records);
            
            if ((AppUtils.DeviceNames.isNewFormat(name) ||
            	AppUtils.DeviceNames.isAlnumFormat(name)) && scannedIndex != -1) {

                // Only a strictly higher code replaces the pick: with a best code of 5, another 5
                // is ignored and a 6 wins.
                if (bestResult == null || //no results found yet OR
                    (bestResult.code < message.code)) {//stronger signal
                    
	    			this.device = scannedDevice;
					this.bestIndex = scannedIndex;
				
	                this.bestResult = message;
                }
            }
       	}
    }


    //ends the scan after 8s
    private class SingleScanWaiter extends PausableThread {
		protected final Object lock = new Object();

		@Override
		public void work() {
			if (running) {
				synchronized(lock) {
					try {
                        lock.wait(8000);
					} catch (Exception e) {
					}
				}

				// halt() notifies the lock so a stop ends the wait early; running is checked again
				// before the scan is ended and STATE_IDLE set.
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

	public static final int STATE_IDLE = 1;//not scanning, or scan concluded
	public static final int STATE_SCANNING = 2;//scanning
}
