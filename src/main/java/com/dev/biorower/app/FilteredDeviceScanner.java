/*
 * Runs an unfiltered BLE scan for 8 s and keeps the strongest device whose advertisement records
 * contain an entry accepted by EntryChecker.containsMatchingEntry. reset() clears the pick and
 * starts the scan and its waiter. onEvent() updates device and bestResult while state is
 * STATE_SCANNING. When the wait runs out, FilteredScanWaiter stops the scan and sets STATE_IDLE,
 * which calls onStateChanged.
 */
package com.dev.biorower.app;

import android.bluetooth.BluetoothDevice;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.util.IntBitSet;
import com.dev.biorower.util.PausableThread;

import java.util.List;

public class FilteredDeviceScanner implements BiorowerApp.ServiceEventListener {
	BiorowerApp app;

	int state;
	BluetoothDevice device;
	DeviceController.DeviceData bestResult;
	
	FilteredScanWaiter waiter;
	
	public FilteredDeviceScanner (BiorowerApp app) {
		this.app = app;

		this.state = STATE_IDLE;
		this.device = null;
		this.bestResult = null;
		this.waiter = null;
	}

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
		
		// No waiter is created if startScanAll returns false, so nothing times the scan out in
		// that case.
		if (app.service.bleCallback.startScanAll(true)) {
			waiter = new FilteredScanWaiter();
			waiter.start();		
		}
	}

	private void stopWaiter() {
		if (waiter != null) {
			// This is skipped when the waiter itself calls stopWaiter from work().
			if (Thread.currentThread() != waiter) {
				waiter.stopAndWait();
			}
			waiter = null;
		}

		app.service.bleCallback.stopScan(true);
	}

	public void reset() {
		// The state is set without setState, so starting a scan does not call onStateChanged.
		this.state = STATE_SCANNING;
		this.device = null;
		this.bestResult = null;
		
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

            // An advertisement whose records fail to parse is handled like a null result and
            // dropped.
            try {
	            records = DataRecord.parse(message.data);
            } catch (Exception e) {
            }

            if (records == null) {
            	//invalid
            	return;
            }

            if (EntryChecker.containsMatchingEntry(records)) {
                // Ties keep the earlier device; only a strictly higher code replaces bestResult.
                if (bestResult == null || //no results found yet OR
                    (bestResult.code < message.code)) {//stronger signal
                    
				    device = scannedDevice;
		            bestResult = message;
                }
            }
       	}
    }


    //ends the scan after 8s
    private class FilteredScanWaiter extends PausableThread {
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

				// halt() wakes the wait through notify; running is checked again before the scan
				// is ended and STATE_IDLE set.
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
