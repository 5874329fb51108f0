/*
 * Scans for GattConnection.SERVICE_UUID for 8 s and accepts devices whose name passes the new or
 * alphanumeric format check and whose records yield a version byte. With enabled set, it tracks
 * two picks: device for names the V1 check accepts and fallbackDevice for the rest, kept related
 * through matchesDevice. With enabled cleared, it keeps the single strongest device that mode
 * allows. reset() clears all picks and starts the scan and waiter, onEvent() updates the picks
 * while state is STATE_SCANNING, and PreferredScanWaiter ends the scan and sets STATE_IDLE,
 * calling onStateChanged.
 */
package com.dev.biorower.app;

import android.bluetooth.BluetoothDevice;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.comm.GattConnection;
import com.dev.biorower.util.IntBitSet;
import com.dev.biorower.util.PausableThread;

import java.util.List;

public class PreferredDeviceScanner implements BiorowerApp.ServiceEventListener {
	BiorowerApp app;

	/**
	 * Used only when enabled is false: MODE_ALL accepts any device, MODE_V1_ONLY only V1 names,
	 * and MODE_V2_ONLY only the others.
	 */
	public int mode;
	public boolean enabled;

	int state;
	BluetoothDevice device;
	/**
	 * Pick for devices whose name fails the V1 check; fallbackIndex holds its version byte, or -1
	 * when there is none.
	 */
	BluetoothDevice fallbackDevice;
	DeviceController.DeviceData bestResult;
	int bestIndex;
	int fallbackIndex;
	
	PreferredScanWaiter waiter;
	
	public PreferredDeviceScanner (BiorowerApp app) {
		this.app = app;

		this.enabled = true;
		this.mode = MODE_ALL;

		this.state = STATE_IDLE;
		this.device = null;
		this.fallbackDevice = null;
		this.bestResult = null;
		this.bestIndex = -1;
		this.fallbackIndex = -1;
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
		
		// No waiter starts if the scan fails to start, so nothing moves state to STATE_IDLE in
		// that case.
		if (app.service.bleCallback.startScanForUuid(true, GattConnection.SERVICE_UUID)) {
			waiter = new PreferredScanWaiter();
			waiter.start();		
		}
	}

	private void stopWaiter() {
		if (waiter != null) {
			// This is skipped when the waiter's own work() calls stopWaiter.
			if (Thread.currentThread() != waiter) {
				waiter.stopAndWait();
			}
			waiter = null;
		}

		app.service.bleCallback.stopScan(true);
	}

	public void reset() {
		// The state is set directly, so starting a scan does not call onStateChanged.
		this.state = STATE_SCANNING;
		this.device = null;
		this.fallbackDevice = null;
		this.bestResult = null;
		this.bestIndex = -1;
		this.fallbackIndex = -1;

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
            
            boolean isNewFormat = AppUtils.DeviceNames.isNewFormat(name);
            // The alphanumeric check runs only for names that fail the new-format check, so at
            // most one flag is true, and that flag decides which V1 check applies below.
            boolean isAlnumFormat = !isNewFormat && AppUtils.DeviceNames.isAlnumFormat(name);
            
            if (!isNewFormat && !isAlnumFormat) {
                //invalid name
            	return;
            }

            int scannedIndex = AppUtils.DeviceNames.findVersionByte(records);
            if (scannedIndex == -1) {
            	//invalid version
            	return;
            }

            // isOldFormatV1 applies to new-format names and isAlnumFormatV1 to alphanumeric ones.
            boolean isV1Device = 
	            isNewFormat ?
		    		AppUtils.DeviceNames.isOldFormatV1(name) :
		    		AppUtils.DeviceNames.isAlnumFormatV1(name);

			// For example, a non-V1 advert A at code 3 becomes fallbackDevice, and a V1 advert B
			// at code 2 that matches A fills device. A V1 advert C at code 5 then replaces device
			// and keeps A only if matchesDevice(C's name, true, A).
			if (enabled) {
				//select the best match based on best scan results
	            
	            if (bestResult != null) {//already found
	                
	                // Only a strictly higher code moves bestResult; a lower or equal code can only
	                // fill an empty slot below and never replaces a filled one.
	                if (bestResult.code < message.code) {
	                    //with locked on the best scan results here (otherwise keep going)
	                    this.bestResult = message;
	                    
	                    if (isV1Device) {
	                        // A different BluetoothDevice object replaces the pick; the same
	                        // object only updates bestResult above.
	                        if (this.device != scannedDevice) {//assign preferred
	                            //unlock/remove previous..
	                            this.device = scannedDevice;
	                            this.bestIndex = scannedIndex;
	                            
	                            // The old fallback survives only if matchesDevice relates the new
	                            // V1 name to it; otherwise both fallback fields are cleared.
	                            if (this.fallbackDevice != null) {
	                                //previous fallback didn't make the cut!
	                                if (!AppUtils.DeviceNames.matchesDevice(name, isV1Device, this.fallbackDevice)) {
	                                    this.fallbackDevice = null;
	    					            this.fallbackIndex = -1;
	                                }
	                            }
	                        }
	                    } else {
	                        if (this.fallbackDevice != scannedDevice) {
	                            //unlock/remove previous
	                            this.fallbackDevice = scannedDevice;
	    					        this.fallbackIndex = scannedIndex;
	                            
	                            // This mirrors the V1 case: the current device stays only if it
	                            // matches the new non-V1 name.
	                            if (this.device != null) {
	                                if (!AppUtils.DeviceNames.matchesDevice(name, isV1Device, this.device)) {
	                                    this.device = null;
	    					            this.bestIndex = -1;
	                                }
	                            }
	                        }
	                    }
	                } else {//less strong signal
	                    // A weaker V1 advert fills an empty device slot when it matches the
	                    // fallback, while bestResult keeps the stronger code.
	                    if (this.device == null &&
	                        isV1Device &&
	                        this.fallbackDevice != null &&
	                        AppUtils.DeviceNames.matchesDevice(name, isV1Device, this.fallbackDevice)) {
	                        //process preferred
	                        this.device = scannedDevice;
	    					    this.bestIndex = scannedIndex;
	                        return;//locked on preferred device...dont replace this!
	                    }
	                    
	                    // Likewise, a weaker non-V1 advert fills an empty fallback slot when it
	                    // matches the device.
	                    if (this.fallbackDevice == null &&
	                        !isV1Device &&
	                        this.device != null && 
	                        AppUtils.DeviceNames.matchesDevice(name, isV1Device, this.device)) {
	                        //process spare
	                        this.fallbackDevice = scannedDevice;
	    					    this.fallbackIndex = scannedIndex;
	                        return;//locked on spare device..don't replace this!
	                    }
	                }
	            } else {
	                // The first accepted advert sets bestResult and goes into device or
	                // fallbackDevice according to the V1 check.
	                this.bestResult = message;
	                
	                if (isV1Device) {
	                    this.device = scannedDevice;
	    					this.bestIndex = scannedIndex;
					        return;//locked on preferred device...dont replace this!
					    }
	                
	                this.fallbackDevice = scannedDevice;
	    				this.fallbackIndex = scannedIndex;
	            }
			} else {
				//accept a match with the stronger signal
				
				//default filters
	            if (mode == PreferredDeviceScanner.MODE_ALL ||
	                ((isV1Device ?
	                        mode == PreferredDeviceScanner.MODE_V1_ONLY :
	                        mode == PreferredDeviceScanner.MODE_V2_ONLY))) {
	                
	                // For example, with a bestResult code of 4, a code 7 advert that passes the
	                // mode filter replaces device, bestIndex and bestResult; fallbackDevice is
	                // left as it was.
	                boolean replace = (bestResult == null || 
	                                  (bestResult.code < message.code));
	                
	                if (replace) {
	                    this.device = scannedDevice;
	    					this.bestIndex = scannedIndex;
	                    this.bestResult = message;
	                }
	            }
			}
		}
    }


    //ends the scan after 8s
    private class PreferredScanWaiter extends PausableThread {
		protected final Object lock = new Object();

		@Override
		public void work() {
			if (running) {
				synchronized(lock) {
					try {
						//scanning for preferred device
                        lock.wait(8000);
					} catch (Exception e) {
					}
				}

				// halt() wakes the 8 s wait early; running is checked again before the scan is
				// ended and STATE_IDLE set.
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

	public static final int MODE_ALL = 0;
	public static final int MODE_V1_ONLY = 1;
	public static final int MODE_V2_ONLY = 2;

	public static final int STATE_IDLE = 1;//not scanning, or scan concluded
	public static final int STATE_SCANNING = 2;//scanning
}
