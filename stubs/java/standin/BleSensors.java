/*
 * Peripherals sit in a copy-on-write list so the radio thread can walk it while a test adds
 * devices, and tick() holds tickLock so background and manual ticks never overlap. Scan delivery
 * and DFU handling are posted to the main looper, so they run only while the test idles it.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.dev.biorower.app.DfuService;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the rowing app's Bluetooth LE sensors under Robolectric: the oar force/angle sensor
 * pair (BiorowerSC&lt;serial&gt;01 left/primary, ...02 right/secondary), a type-4 unit carrying both
 * (BiorowerSCI&lt;serial&gt;01), a single calibration sensor, and a heart-rate belt. They live in
 * Robolectric's default BluetoothAdapter and answer the app's own scanner and GATT code; see
 * OarUnit and HeartRateBelt for what each one does on the air.
 *
 * The radio runs in ticks of 60 ms: each tick brings up or fails pending connections, streams six
 * 10 ms samples of the rowing motion (CMD 20 frames) to every subscribed sensor, a heart-rate
 * notification every 16 ticks, and every 4 ticks posts the advertisements to the main looper, where
 * they reach the active LE scans whose filters match, and a unit's bootloader answers the app's DFU
 * service started for it (OarUnit). start() runs the ticks on a background
 * thread in real time; without it a test calls tick() itself. Either way the test idles the main
 * looper (the app discovers services and closes GATTs there), e.g. with waitFor(), and calls
 * stop() when done. Bluetooth must be on (ShadowBluetoothAdapter.setEnabled, or the app's request).
 *
 * Usage: BleSensors air = new BleSensors(); OarUnit[] pair = air.addPair(201234);
 * HeartRateBelt belt = air.addBelt("HR Belt 0001"); air.start(); air.setStrokeRate(24);
 * ... pair[1].dropLink(); pair[0].sensor().battery = 9; ... air.stop();
 */
public class BleSensors {
	public final RowingMotion motion = new RowingMotion();
	public final List<BlePeripheral> devices = new CopyOnWriteArrayList<>();
	/** Real time of one tick on the background thread; the data stand for 60 ms. */
	private static final int TICK_MILLIS = 60;
	volatile long ticks;
	private final Object tickLock = new Object();
	private final Handler main = new Handler(Looper.getMainLooper());
	private volatile Thread radio;
	private int addresses;
	private final Set<Intent> dfuStarts = Collections.newSetFromMap(new IdentityHashMap<>());

	/** The phone has Bluetooth LE (create the sensors before the app's service starts). */
	public BleSensors() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
	}

	/** The pair: [0] = BiorowerSC&lt;serial&gt;01 (left), [1] = ...02 (right). */
	public OarUnit[] addPair(int serial) {
		OarUnit left = add(new OarUnit(this, String.format("BiorowerSC%06d01", serial), nextAddress(), false));
		OarUnit right = add(new OarUnit(this, String.format("BiorowerSC%06d02", serial), nextAddress(), false));
		right.sensor().forceFactor = 0.96;
		return new OarUnit[]{left, right};
	}

	/** A type-4 unit BiorowerSCI&lt;serial&gt;01 with the right sensor relayed as sensors[1]. */
	public OarUnit addDualUnit(int serial) {
		OarUnit unit = add(new OarUnit(this, String.format("BiorowerSCI%06d01", serial), nextAddress(), true));
		unit.sensors[1].forceFactor = 0.96;
		return unit;
	}

	/** One sensor, e.g. the calibration sensor "BiorowerSC20123401". */
	public OarUnit addSensor(String name) {
		return add(new OarUnit(this, name, nextAddress(), false));
	}

	public HeartRateBelt addBelt(String name) {
		return add(new HeartRateBelt(this, name, nextAddress()));
	}

	private <T extends BlePeripheral> T add(T device) {
		devices.add(device);
		return device;
	}

	/** Even last octets, so that MAC + 1 (the DFU bootloader) stays free. */
	private synchronized String nextAddress() {
		addresses++;
		return String.format("C8:4F:0E:00:%02X:%02X", addresses >> 7, (addresses * 2) & 0xFF);
	}

	public void setStrokeRate(double strokesPerMinute) {
		motion.strokeRate = strokesPerMinute;
	}

	/** Runs the ticks on a background thread, every TICK_MILLIS of real time. */
	public synchronized void start() {
		if (radio != null) {
			return;
		}
		radio = new Thread("ble-stand-in") {
			@Override
			public void run() {
				long next = System.nanoTime();
				while (radio == this) {
					try {
						tick();
					} catch (RuntimeException e) {
						e.printStackTrace(); // an app callback failed; the radio goes on
					}
					next += TICK_MILLIS * 1000000L;
					long wait = (next - System.nanoTime()) / 1000000L;
					if (wait > 0) {
						try {
							Thread.sleep(wait);
						} catch (InterruptedException e) {
							return;
						}
					} else {
						next = System.nanoTime();
					}
				}
			}
		};
		radio.setDaemon(true);
		radio.start();
	}

	public synchronized void stop() {
		Thread t = radio;
		radio = null;
		if (t != null) {
			t.interrupt();
			try {
				t.join(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** One radio step of 60 ms of device time. */
	public void tick() {
		synchronized (tickLock) {
			long t = ++ticks;
			double[] angles = new double[6];
			double[] forces = new double[6];
			for (int i = 0; i < 6; i++) {
				motion.step();
				angles[i] = motion.angle;
				forces[i] = motion.force;
			}
			for (BlePeripheral p : devices) {
				p.tick(t, motion, angles, forces);
			}
			if (t % 4 == 0) {
				main.post(this::advertise);
				main.post(this::dfu);
			}
		}
	}

	/** On the main looper: delivers every advertisement to each active scan that accepts it. */
	private void advertise() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothLeScanner scanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
		if (scanner == null) {
			return;
		}
		ShadowBluetoothLeScanner shadow = shadowOf(scanner);
		for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadow.getActiveScans())) {
			ScanCallback callback = scan.scanCallback();
			for (BlePeripheral p : devices) {
				ScanResult result = p.scanResult();
				if (callback != null && result != null && accepts(scan.scanFilters(), result)
						&& shadow.getScanCallbacks().contains(callback)) {
					// Every match is reported as CALLBACK_TYPE_ALL_MATCHES and the scan's
					// ScanSettings are never read. Android applies a scan's callback type and
					// report delay from those settings.
					callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
				}
			}
		}
	}

	/** On the main looper: hands each new start of the app's DFU service to the unit whose bootloader it names. */
	private void dfu() {
		for (Intent start : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
			if (!DfuService.class.getName().equals(start.getComponent().getClassName()) || !dfuStarts.add(start)) continue;
			for (BlePeripheral p : devices)
				if (p instanceof OarUnit unit && unit.bootloader && unit.bootloaderDevice.getAddress().equals(start.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS)))
					unit.startDfu(start);
		}
		for (BlePeripheral p : devices)
			if (p instanceof OarUnit unit) unit.dfuStep(RuntimeEnvironment.getApplication());
	}

	private static boolean accepts(List<ScanFilter> filters, ScanResult result) {
		if (filters == null || filters.isEmpty()) {
			return true;
		}
		for (ScanFilter f : filters) {
			if (f.matches(result)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * For tests on the main thread: idles the main looper in 20 ms steps (its clock moving with
	 * real time) until the condition holds or timeoutMillis of real time pass.
	 */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
		long end = System.nanoTime() + timeoutMillis * 1000000L;
		while (true) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.nanoTime() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}
}
