/*
 * Keeps a list of wanted Bluetooth devices and connects them from one background worker thread.
 * The connect methods add or update entries, record the activity time, set a timeout and wake the
 * worker. Each worker pass first resolves every entry's BluetoothDevice, running the pairing
 * scanner for entries it cannot resolve by name. It then builds a link and connection stack per
 * entry and hands it to the device listener on the main thread. onEvent maps reported connection
 * states onto each entry's retries value and wakes the worker once all entries are ready.
 */
package com.dev.biorower.app;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.text.TextUtils;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.comm.AltBluetoothLink;
import com.dev.biorower.comm.BleConnection;
import com.dev.biorower.comm.BluetoothLink;
import com.dev.biorower.comm.GattConnection;
import com.dev.biorower.comm.LinkBase;
import com.dev.biorower.comm.MaskedGattConnection;
import com.dev.biorower.comm.ThreadedGattConnection;
import com.dev.biorower.connection.Connection;
import com.dev.biorower.connection.ConnectionKey;
import com.dev.biorower.connection.DeviceTypes;
import com.dev.biorower.connection.FramedConnection;
import com.dev.biorower.connection.RawFramedConnection;
import com.dev.biorower.connection.RelayConnection;
import com.dev.biorower.util.IntBitSet;
import com.dev.biorower.util.PausableThread;

import java.util.Iterator;

public class DeviceConnector extends BaseController {
	private ConnectionThread worker;
	protected Handler mainHandler;
	/**
	 * Monitor shared by waitForBtTask and notifyWaiter, so the worker can sleep while the pairing
	 * scanner runs and be woken when the scanner reports state 2 or the thread is halted.
	 */
	Object lock = new Object();
	public PairingScanner btTask;
	/**
	 * Set to 1 by resetState and to 2 when the worker finds Bluetooth disabled; stopWorker
	 * unpauses the worker only in state 2.
	 */
	public int state;
	/**
	 * Cleared to 0 before a belt attempt; onEvent sets it to 2 on the first state-2 report from
	 * btLink, so event 64 for that state is dispatched once per attempt.
	 */
	public byte hrState;
	/**
	 * Cleared to 0 before a sensor attempt; onEvent sets it to 2 on the first state-2 report, so
	 * event 63 for that state is dispatched once per attempt.
	 */
	public byte sensorState;
	/**
	 * While true, onEvent also accepts the listener's activeLink; connectCalibrationSensor sets it
	 * and the other connect methods clear it.
	 */
	public boolean calibrating=false;
	/**
	 * While true, onEvent also accepts the listener's secondaryLink; connectAll copies its first
	 * flag into it.
	 */
	public boolean hrBeltEnabled=true;
	/**
	 * Milliseconds obtained by dividing System.nanoTime by 1,000,000; only differences between
	 * such readings are meaningful, and the worker uses one with timeoutMs to size its final wait.
	 */
	public long lastActivityMs = System.nanoTime() / 0xf4240;
	/**
	 * Wait budget counted from lastActivityMs; connectAll and connectCalibrationSensor set it to
	 * 20000 and connectHrBelt sets it to 14000 before waking the worker.
	 */
	public long timeoutMs = 30000L;
	/**
	 * Shared by the worker and callers; the methods here lock it around iteration and changes.
	 */
	public EntryList deviceList = new EntryList();

	/**
	 * Runs one connection pass each time it is unpaused, then pauses itself again.
	 */
	private class ConnectionThread extends PausableThread {
		protected long lastRunMs;
		Object lock2;

		public ConnectionThread() {
			super();
			this.lastRunMs = System.nanoTime() / 0xf4240L - 3000L;
			this.lock2 = new Object();
			// Priority 7 is above Thread.NORM_PRIORITY, which is 5.
			this.setPriority(7);
		}

		private void throttle(final long n) {
		}

		@Override
		public void work() {
			final EntryList list = new EntryList();
			// Each iteration is one pass; running is checked again after waitIfPaused because the
			// thread may be stopped while paused.
			while (this.running) {
				this.waitIfPaused();
				if (this.running) {
					ServiceApp service = DeviceConnector.this.app.service;
					if (service != null) {
						// With Bluetooth disabled, the pass only sets state 2 and dispatches event
						// 20.
						if (service.bleCallback.isEnabled()) {
							// Under the list lock, entries without a device are looked up by
							// address; a lookup that returns a name supplies the device, and the
							// rest are collected for the scanner.
							list.clear();
							synchronized (DeviceConnector.this.deviceList) {
								for (final DeviceEntry deviceEntry : DeviceConnector.this.deviceList) {
									if (deviceEntry.bluetoothDevice == null) {
										final BluetoothDevice remoteDevice = DeviceConnector.this.app.service.bleCallback.adapter.getRemoteDevice(deviceEntry.address);
										if (!TextUtils.isEmpty((CharSequence) remoteDevice.getName())) {
											deviceEntry.bluetoothDevice = remoteDevice;
											continue;
										}
										list.add(deviceEntry);
									}
								}
							}
							// The scanner is registered as a listener only for the length of the
							// scan, and waitForBtTask blocks up to 13000 ms for it to finish.
							if (list.size() > 0) {
								final DeviceConnector this$0 = DeviceConnector.this;
								this$0.btTask.devices = list;
								this$0.app.listeners.addListener(this$0.btTask);
								this.throttle(this.lastRunMs);
								this.lastRunMs = System.nanoTime() / 0xf4240L;
								DeviceConnector.this.btTask.start();
								DeviceConnector.this.waitForBtTask();
								final DeviceConnector this$2 = DeviceConnector.this;
								this$2.app.listeners.removeListener(this$2.btTask);
							}
							synchronized (DeviceConnector.this.deviceList) {
								final Iterator<DeviceEntry> iterator2 = DeviceConnector.this.deviceList.iterator();
								while (iterator2.hasNext()) {
									final BluetoothDevice bluetoothDevice = iterator2.next().bluetoothDevice;
								}
							}
							// If any entry is marked scanned, event 65 is dispatched and no
							// connection is started in this pass.
							if (DeviceConnector.this.hasPendingDevices()) {
								DeviceConnector.this.app.dispatchEvent(new int[] { 65 });
							} else {
								// b stays true only if every entry now has a device; otherwise no
								// connection is tried, b2 stays false and event 65 follows below.
								boolean b = true;
								synchronized (DeviceConnector.this.deviceList) {
									final Iterator<DeviceEntry> iterator3 = DeviceConnector.this.deviceList.iterator();
									while (iterator3.hasNext()) {
										if (iterator3.next().bluetoothDevice == null) {
											b = false;
											break;
										}
									}
								}
								boolean b2 = false;
								if (b) {
									boolean b3 = true;
									// Reads the list by index, taking each entry under the lock so
									// that concurrent adds or removals do not break iteration. The
									// loop ends past the last entry or when a GATT connection
									// misses state 3.
									for (int n = -1; b3; ) {
										++n;
										DeviceEntry e2 = null;
										synchronized (DeviceConnector.this.deviceList) {
											if (n < DeviceConnector.this.deviceList.size()) {
												e2 = DeviceConnector.this.deviceList.get(n);
											}
										}
										final DeviceEntry deviceEntry3 = e2;
										if (deviceEntry3 != null) {
											// Entries at retries 3 are already connected and are
											// skipped.
											if (deviceEntry3.retries != 3) {
												if (deviceEntry3.bluetoothDevice != null) {
													this.throttle(deviceEntry3.timestamp);
													if (deviceEntry3.retries != 3) {
														deviceEntry3.timestamp = System.nanoTime() / 0xf4240L;
														deviceEntry3.retries = 1; // connecting, until onEvent sets 2 or 3
														// The protocol code picks the stack: 121 gets a raw
														// framed connection over a BLE link, 50 gets a
														// threaded GATT link, and any other code starts
														// nothing.
														final byte b4 = deviceEntry3.scanResult.protocol.code;
														if (b4 != 50) {
															if (b4 == 121) {
																final BluetoothLink link = new BluetoothLink(new BleConnection(DeviceConnector.this.app.service, deviceEntry3.bluetoothDevice));
																final RawFramedConnection framed = new RawFramedConnection(deviceEntry3.scanResult, link, DeviceConnector.this.app.service.deviceListener);
																DeviceConnector.this.hrState = 0;
																b2 = true;
																// Attachment runs on the main thread through
																// mainHandler while holding the link's lock; this
																// branch does not wait for the outcome.
																DeviceConnector.this.mainHandler.post((Runnable) new Runnable() {
																	@Override
																	public void run() {
																		synchronized (link.lock) {
																			DeviceConnector.this.app.service.deviceListener.attachRawConnection(framed);
																		}
																	}
																});
															}
														} else {
															FramedConnection relayConnection;
															LinkBase link2;
															// Names that pass AppUtils.isTypeFour get a masked
															// GATT connection under a RelayConnection; other
															// names get a plain GATT connection under a
															// FramedConnection.
															if (AppUtils.isTypeFour(deviceEntry3.bluetoothDevice.getName())) {
																link2 = new AltBluetoothLink(new ThreadedGattConnection(new MaskedGattConnection(DeviceConnector.this.app.service, deviceEntry3.bluetoothDevice)));
																relayConnection = new RelayConnection(deviceEntry3.scanResult, link2, DeviceConnector.this.app.service.deviceListener, deviceEntry3.rssi);
															} else {
																link2 = new AltBluetoothLink(new ThreadedGattConnection(new GattConnection(DeviceConnector.this.app.service, deviceEntry3.bluetoothDevice)));
																relayConnection = new FramedConnection(deviceEntry3.scanResult, link2, DeviceConnector.this.app.service.deviceListener, deviceEntry3.rssi);
															}
															final int priority = deviceEntry3.priority;
															// A priority of -1 keeps the connection's default
															// protocolVersion; any other value overrides it.
															if (priority != -1) {
																relayConnection.protocolVersion = priority;
															}
															DeviceConnector.this.sensorState = 0;
															b2 = true;
															final LinkBase secondLink = link2;
															final FramedConnection secondConnection = relayConnection;
															DeviceConnector.this.mainHandler.post((Runnable) new Runnable() {
																@Override
																public void run() {
																	synchronized (secondLink.lock) {
																		DeviceConnector.this.app.service.deviceListener.startHandler(secondConnection);
																	}
																}
															});
															// Blocks up to 8000 ms on the connection's monitor;
															// onEvent calls notifyAll on it at state 2 or 3, so
															// the wait can end early.
															synchronized (relayConnection) {
																try {
																	relayConnection.wait(8000L);
																} catch (Exception ex) {}
															}
															// Any state other than 3 after the wait ends the
															// loop, so later entries are not tried in this pass.
															if (relayConnection.state != 3) {
																b3 = false;
															}
														}
													}
												}
											}
										} else {
											b3 = false;
										}
									}
								}
								if (this.running) {
									final DeviceConnector this$3 = DeviceConnector.this;
									// Nothing was started, so event 65 is dispatched at once.
									if (!b2) {
										this$3.app.dispatchEvent(new int[] { 65 });
									} else {
										// Waits on lock2 for the rest of the budget, so timeoutMs
										// 20000 with 5000 ms since markActivity gives a 15000 ms
										// wait; notifyWorker ends it early once all entries are
										// ready.
										if (!this$3.allDevicesReady()) {
											synchronized (this.lock2) {
												if (this.running) {
													try {
														this.lock2.wait(DeviceConnector.this.timeoutMs - (System.nanoTime() / 0xf4240L - DeviceConnector.this.lastActivityMs));
													} catch (Exception ex2) {}
												}
											}
										}
										// Any entry that is neither scanned nor at retries 3 leads
										// to event 65, dispatched under the device listener's
										// lock, which onEvent also takes.
										if (this.running && !DeviceConnector.this.allDevicesConnected()) {
											final DeviceController deviceListener = DeviceConnector.this.app.service.deviceListener;
											synchronized (deviceListener) {
												DeviceConnector.this.app.dispatchEvent(new int[] { 65 });
											}
										}
									}
								}
							}
						} else {
							final DeviceConnector this$4 = DeviceConnector.this;
							this$4.state = 2;
							this$4.app.dispatchEvent(new int[] { 20 });
						}
					}
					this.pause();
				}
			}
		}

		@Override
		public void halt() {
			super.halt();
			DeviceConnector.this.btTask.abort();
			DeviceConnector.this.notifyWaiter();
			this.notifyWorker();
		}

		public void notifyWorker() {
			synchronized (this.lock2) {
				this.lock2.notifyAll();
			}
		}
	}

	public DeviceConnector(final BiorowerApp app) {
		super(app);
		// States are reset before the worker starts; mainHandler stays null until wakeWorker
		// builds it from the service's main looper.
		this.resetState();
		this.btTask = new PairingScanner(app) {
			@Override
			public void onStateChanged(final int n) {
				// A scanner report of state 2 releases the worker blocked in waitForBtTask.
				if (n == 2) {
					DeviceConnector.this.notifyWaiter();
				}
			}
		};
		this.mainHandler = null;
		(this.worker = new ConnectionThread()).start();
		this.register();
	}

	private void notifyWaiter() {
		synchronized (this.lock) {
			// notify wakes a single thread, and the worker is the only caller of waitForBtTask.
			this.lock.notify();
		}
	}

	private void waitForBtTask() {
		synchronized (this.lock) {
			// Waits only while the scanner reports state 1, capped at 13000 ms; the check and the
			// wait share the lock with notifyWaiter, so a wake-up that arrives after the check is
			// not lost.
			if (this.btTask.state == 1) {
				try {
					this.lock.wait(13000L);
				} catch (Exception ex) {
				}
			}
		}
	}

	@Override
	public void onEvent(final IntBitSet set, final Object o) {
		// Event 22 is handled for sensor connections and events 25 or 26 for the listener's
		// btLink; both set the matching entry's retries from the connection state.
		if (set.contains(22) && o != null) {
			final DeviceController deviceListener = this.app.service.deviceListener;
			synchronized (deviceListener) {
				// Only the primary link, the secondary link while hrBeltEnabled, or the active
				// link while calibrating are handled; any other object is ignored.
				if (o == this.app.service.deviceListener.primaryLink || (this.hrBeltEnabled && o == this.app.service.deviceListener.secondaryLink) || (this.calibrating && o == this.app.service.deviceListener.activeLink)) {
					final Connection framedConnection = (FramedConnection) o;
					final DeviceEntry byMatcher = this.deviceList.findByMatcher(framedConnection.key);
					if (byMatcher != null) {
						final byte state = framedConnection.state;
						// State 3 sets retries 3 and dispatches event 63 each time; state 2 sets
						// retries 2 and event 63 only on the first report. Both wake the worker's
						// 8000 ms wait on this connection.
						if (state != 2) {
							if (state == 3) {
								synchronized (framedConnection) {
									framedConnection.notifyAll();
								}
								byMatcher.retries = 3;
								this.app.dispatchEvent(framedConnection, new int[] { 63 });
								if (this.allDevicesReady()) {
									this.worker.notifyWorker();
								}
							}
						} else {
							synchronized (framedConnection) {
								framedConnection.notifyAll();
							}
							if (this.sensorState != 2) {
								this.sensorState = 2;
								byMatcher.retries = 2;
								this.app.dispatchEvent(framedConnection, new int[] { 63 });
							}
							if (this.allDevicesReady()) {
								this.worker.notifyWorker();
							}
						}
					}
				}
			}
		}
		if (set.containsAny(25, 26)) {
			final DeviceController deviceListener2 = this.app.service.deviceListener;
			synchronized (deviceListener2) {
				if (this.app.service.deviceListener.btLink != null) {
					final DeviceEntry byMatcher2 = this.deviceList.findByMatcher(this.app.service.deviceListener.btLink.key);
					if (byMatcher2 != null) {
						final byte state2 = this.app.service.deviceListener.btLink.state;
						// Same mapping for btLink, using hrState and event 64.
						if (state2 != 2) {
							if (state2 == 3) {
								byMatcher2.retries = 3;
								this.app.dispatchEvent(this.app.service.deviceListener.btLink, new int[] { 64 });
								if (this.allDevicesReady()) {
									this.worker.notifyWorker();
								}
							}
						} else {
							if (this.hrState != 2) {
								this.hrState = 2;
								byMatcher2.retries = 2;
								this.app.dispatchEvent(this.app.service.deviceListener.btLink, new int[] { 64 });
							}
							if (this.allDevicesReady()) {
								this.worker.notifyWorker();
							}
						}
					}
				}
			}
		}
	}

	public void sendMessage(final String s) {
		synchronized (this.deviceList) {
			// Passes s to removeByTypeExcept for type 121 while holding the list lock.
			this.deviceList.removeByTypeExcept((byte)121, s);
		}
	}

	/**
	 * Uses the saved calibration name and address with retries 2. On success it makes onEvent
	 * accept the active link, sets a 20000 ms budget and wakes the worker; it returns false when
	 * either setting is empty.
	 */
	public boolean connectCalibrationSensor(final BluetoothDevice bluetoothDevice, final int n, final boolean b) {
		final String a = this.app.service.settings.getString2("curr_sensor_calib_bt_name", "");
		final String a2 = this.app.service.settings.getString2("curr_sensor_calib_bt_address", "");
		boolean b2 = false;
		if (this.addSensorDevice(a, a2, 2, bluetoothDevice, n, b)) {
			this.calibrating = true;
			this.sensorState = 0;
			this.timeoutMs = 20000L;
			this.markActivity();
			this.wakeWorker();
			b2 = true;
		}
		return b2;
	}

	public boolean connectHrBelt(final BluetoothDevice bluetoothDevice, final boolean b) {
		boolean b2 = false;
		// addBeltDevice returns false only for an empty address, so that is the only false result
		// here.
		if (this.addBeltDevice(this.app.service.settings.getString2("curr_hr_belt_bt_address", ""), bluetoothDevice, b)) {
			this.calibrating = false;
			this.hrState = 0;
			this.timeoutMs = 14000L;
			this.markActivity();
			this.wakeWorker();
			b2 = true;
		}
		return b2;
	}

	/**
	 * An entry with the same key is updated in place, setting retries 2 when b is true and the
	 * device when one is given; otherwise a new entry is built from the key, the value 3 and the
	 * address.
	 */
	public boolean addBeltDevice(final String s, final BluetoothDevice bluetoothDevice, final boolean b) {
		boolean b2 = true;
		if (TextUtils.isEmpty(s)) {
			return false;
		}
		final ConnectionKey connectionKey = new ConnectionKey(DeviceTypes.findByType((byte)121), s);
		synchronized (this.deviceList) {
			final Iterator<DeviceEntry> iterator = this.deviceList.iterator();
			while (iterator.hasNext()) {
				final DeviceEntry deviceEntry = iterator.next();
				if (deviceEntry.scanResult.matches(connectionKey)) {
					if (b) {
						deviceEntry.retries = 2;
					}
					if (bluetoothDevice != null) {
						deviceEntry.bluetoothDevice = bluetoothDevice;
					}
					b2 = false;
					break;
				}
			}
			if (b2) {
				this.deviceList.add(new DeviceEntry(connectionKey, 3, s));
			}
		}
		return true;
	}

	protected boolean addSensorDevice(final String substring, final String address, final int retries, final BluetoothDevice bluetoothDevice, final int priority, final boolean b) {
		if (!TextUtils.isEmpty((CharSequence) substring) && !TextUtils.isEmpty((CharSequence) address)) {
			// The key is the name's serial part parsed as a long and narrowed to int, keeping its
			// low 32 bits; a non-numeric serial part throws NumberFormatException.
			final int n = (int)Long.parseLong(AppUtils.DeviceNames.serialPart(substring));
			final ConnectionKey connectionKey = new ConnectionKey(DeviceTypes.findByType((byte)50), n);
			synchronized (this.deviceList) {
				final Iterator<DeviceEntry> iterator = this.deviceList.iterator();
				boolean missing = true;
				while (iterator.hasNext()) {
					final DeviceEntry deviceEntry = iterator.next();
					// A matching entry is updated like in addBeltDevice; otherwise a new entry is
					// built from the device when one is given, else from the address, and takes
					// the given priority.
					if (deviceEntry.scanResult.matches(connectionKey)) {
						if (b) {
							deviceEntry.retries = 2;
						}
						if (bluetoothDevice != null) {
							deviceEntry.bluetoothDevice = bluetoothDevice;
						}
						missing = false;
						break;
					}
				}
				if (missing) {
					final AppUtils.SerialNumbers s = null;
					DeviceEntry deviceEntry2;
					if (bluetoothDevice != null) {
						deviceEntry2 = new DeviceEntry(connectionKey, retries, bluetoothDevice);
					} else {
						deviceEntry2 = new DeviceEntry(connectionKey, retries, address);
					}
					deviceEntry2.priority = priority;
					deviceEntry2.name = s.nextSerial(address);
					this.deviceList.add(deviceEntry2);
				}
			}
			return true;
		}
		return false;
	}

	public boolean connectAll(final boolean b, final boolean b2, final BluetoothDevice bluetoothDevice, final int n, final BluetoothDevice bluetoothDevice2, final int n2, final boolean b3) {
		boolean addSensorDevice = true;
		// The first sensor uses the side chosen by b2 with retries 0; the second, with retries 1,
		// is added only when b is true. A failure on the second returns false after the first
		// entry was already added, and before any state changes.
		if (!this.addSensorDevice(this.app.service.settings.getString2(AppUtils.DeviceModeConfig.nameKeyForSide(b2), ""), this.app.service.settings.getString2(AppUtils.DeviceModeConfig.addressKeyForSide(b2), ""), 0, bluetoothDevice, n, b3)) {
			return false;
		}
		if (b && !this.addSensorDevice(this.app.service.settings.getString2(AppUtils.DeviceModeConfig.currentNameKeyAlt(), ""), this.app.service.settings.getString2(AppUtils.DeviceModeConfig.nameKey(), ""), 1, bluetoothDevice2, n2, b3)) {
			return false;
		}
		this.calibrating = false;
		this.hrBeltEnabled = b;
		this.sensorState = 0;
		this.timeoutMs = 20000L;
		this.markActivity();
		this.wakeWorker();
		return addSensorDevice;
	}

	public void reset() {
		// Unregisters and aborts the scanner before resetting states; the device list is left as
		// it is.
		final PairingScanner btTask = this.btTask;
		if (btTask != null) {
			this.app.listeners.removeListener(btTask);
			this.btTask.abort();
		}
		this.resetState();
	}

	public void stopWorker() {
		if (this.state == 2) {
			this.worker.unpause();
		}
	}

	public void resetState() {
		this.state = 1;
		this.sensorState = 0;
		this.hrState = 0;
	}

	public void removeBeltDevices() {
		synchronized (this.deviceList) {
			this.deviceList.removeByType((byte)121);
		}
	}

	public void removeSensorDevices() {
		synchronized (this.deviceList) {
			this.deviceList.removeByType((byte)50);
		}
	}

	/**
	 * Creates mainHandler lazily on the service's main looper, then wakes any lock2 wait and
	 * unpauses the thread so a new pass starts.
	 */
	public void wakeWorker() {
		if (this.mainHandler == null && this.app.service != null) {
			this.mainHandler = new Handler(this.app.service.getMainLooper());
		}
		this.worker.notifyWorker();
		this.worker.unpause();
	}

	public void markActivity() {
		this.lastActivityMs = System.nanoTime() / 0xf4240L;
	}

	public void restart() {
		// Requests a pause, wakes the lock2 wait and aborts the scanner so the current pass can
		// end quickly.
		this.worker.pause();
		this.worker.notifyWorker();
		this.btTask.abort();
	}

	public boolean allDevicesReady() {
		synchronized (this.deviceList) {
			for (final DeviceEntry deviceEntry : this.deviceList) {
				// An entry counts as ready when scanned or at retries 2 or above; an empty list
				// counts as ready.
				if (!deviceEntry.scanned && deviceEntry.retries < 2) {
					return false;
				}
			}
			return true;
		}
	}

	public boolean allDevicesConnected() {
		synchronized (this.deviceList) {
			for (final DeviceEntry deviceEntry : this.deviceList) {
				// Stricter than allDevicesReady: entries that are not scanned need retries exactly
				// 3, and an empty list returns true.
				if (!deviceEntry.scanned && deviceEntry.retries != 3) {
					return false;
				}
			}
			return true;
		}
	}

	public boolean hasPendingDevices() {
		synchronized (this.deviceList) {
			final Iterator<DeviceEntry> iterator = this.deviceList.iterator();
			while (iterator.hasNext()) {
				// A scanned entry makes the worker dispatch event 65 instead of connecting.
				if (iterator.next().scanned) {
					return true;
				}
			}
		}
		return false;
	}
}
