/*
 * Each notification carries only the 8-bit rate (flags 0). It has no contact status, energy
 * expended or RR-interval fields.
 */
package standin;

import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * Stand-in for a heart-rate chest belt on BLE: the standard Heart Rate service 0x180D with the
 * measurement characteristic 0x2A37, notified about once a second as [flags 0][bpm u8]. The
 * heart rate follows the rower's effort unless heartRate is set.
 */
public class HeartRateBelt extends BlePeripheral {
	public static final UUID SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
	public static final UUID MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");

	/** A fixed heart rate in bpm; 0 = computed from the rowing. */
	public volatile int heartRate;

	HeartRateBelt(BleSensors air, String name, String address) {
		super(air, name, address);
	}

	@Override
	protected BluetoothGattService newService() {
		BluetoothGattService s = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		s.addCharacteristic(notifyCharacteristic(MEASUREMENT));
		return s;
	}

	@Override
	protected byte[] advertisement() {
		return concat(adStructure(0x01, new byte[]{0x06}), adStructure(0x03, new byte[]{0x0D, 0x18}),
				adStructure(0x09, name.getBytes()));
	}

	@Override
	protected void stream(long tick, RowingMotion motion, double[] angles, double[] forces) {
		if (tick % 16 == 0) {
			int bpm = heartRate > 0 ? heartRate : motion.heartRate();
			notifyApp(new byte[]{0, (byte) OarSensor.clamp(bpm, 0, 255)});
		}
	}
}
