package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

/**
 * Radio side of one stand-in BLE peripheral in Robolectric's Bluetooth shadows: its
 * BluetoothDevice in the default adapter (name, LE type, not bonded), its advertising, and the
 * GATT link the app opens with connectGatt. The link sits between Robolectric's ShadowBluetoothGatt
 * and the app's callback: it answers discovery with the peripheral's service, acknowledges every
 * write (onCharacteristicWrite, GATT_SUCCESS) before handing it to the peripheral, and sends
 * notifications by setValue + onCharacteristicChanged once the app has enabled them.
 */
public abstract class BlePeripheral {
	public static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public final String name;
	public final String address;
	/** Signal strength put in scan results; the scanners keep the strongest device. */
	public volatile int rssi = -60;
	public final BluetoothDevice device;
	protected final BleSensors air;
	protected volatile boolean powered = true;
	protected volatile Link link;

	protected BlePeripheral(BleSensors air, String name, String address) {
		this.air = air;
		this.name = name;
		this.address = address;
		this.device = install(address, name);
		ShadowBluetoothDevice shadow = shadowOf(device);
		shadow.setGattConnectionInterceptor(gatt -> link = new Link(gatt));
		if (shadow instanceof Rfcomm) {
			((Rfcomm) shadow).peripheral = this;
		}
	}

	/** Puts a device with this address and name into the default adapter (cached by address). */
	static BluetoothDevice install(String address, String name) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		ShadowBluetoothDevice shadow = shadowOf(device);
		shadow.setName(name);
		shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
		shadow.setBondState(BluetoothDevice.BOND_NONE);
		return device;
	}

	/** The GATT service the app discovers (a new object for each connection). */
	protected abstract BluetoothGattService newService();

	/** AD structures [len][type][payload] of the advertisement. */
	protected abstract byte[] advertisement();

	/** A write of the app to the peripheral (already acknowledged). */
	protected void onWrite(byte[] value) {
	}

	/** Called every tick while the app has notifications enabled on a live link. */
	protected abstract void stream(long tick, RowingMotion motion, double[] angles, double[] forces);

	protected void onLinkDown() {
	}

	/** The device that advertises now, or null when this peripheral is silent. */
	protected BluetoothDevice advertisingDevice() {
		return powered && !isConnected() ? device : null;
	}

	ScanResult scanResult() {
		BluetoothDevice d = advertisingDevice();
		return d == null ? null : new ScanResult(d, ScanRecord.parseFromBytes(advertisement()), rssi,
				SystemClock.elapsedRealtimeNanos());
	}

	public boolean isConnected() {
		Link l = link;
		return l != null && l.up;
	}

	/** True once the app has enabled notifications on the live link. */
	public boolean isSubscribed() {
		Link l = link;
		return l != null && l.up && l.subscribed;
	}

	/** Switches the peripheral on: it advertises and accepts connections. */
	public void powerOn() {
		powered = true;
	}

	/** Switches the peripheral off: the link drops and advertising stops. */
	public void powerOff() {
		powered = false;
		dropLink();
	}

	/** Link loss: the app gets STATE_DISCONNECTED (status 8, connection timeout). */
	public void dropLink() {
		Link l = link;
		if (l != null && l.up) {
			l.onConnectionStateChange(l.gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
		}
	}

	/** Notifies the app with this value; false when no subscribed link exists. */
	protected boolean notifyApp(byte[] value) {
		Link l = link;
		return l != null && l.send(value);
	}

	void tick(long tick, RowingMotion motion, double[] angles, double[] forces) {
		Link l = link;
		if (l == null) {
			return;
		}
		if (l.dueTick > 0 && tick >= l.dueTick) {
			l.dueTick = 0;
			if (shadowOf(l.gatt).isClosed()) {
				return;   // the app gave up before the connection came up
			} else if (powered && advertisingDevice() == device) {
				shadowOf(l.gatt).notifyConnection(address);
			} else {
				// connect attempt timed out (status 133 as Android gives it)
				l.onConnectionStateChange(l.gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
			}
		} else if (l.up && shadowOf(l.gatt).isClosed()) {
			l.down();   // the app closed the gatt without disconnecting
		} else if (l.up && l.subscribed) {
			stream(tick, motion, angles, forces);
		}
	}

	static byte[] adStructure(int type, byte[] payload) {
		byte[] b = new byte[payload.length + 2];
		b[0] = (byte) (payload.length + 1);
		b[1] = (byte) type;
		System.arraycopy(payload, 0, b, 2, payload.length);
		return b;
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			out.write(p, 0, p.length);
		}
		return out.toByteArray();
	}

	static BluetoothGattCharacteristic notifyCharacteristic(UUID uuid) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		c.addDescriptor(new BluetoothGattDescriptor(CCC_UUID,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		return c;
	}

	/**
	 * One GATT connection of the app to this peripheral. Robolectric's shadow calls this callback,
	 * which passes everything on to the app's callback.
	 */
	protected class Link extends BluetoothGattCallback {
		final BluetoothGatt gatt;
		final BluetoothGattCallback app;
		final BluetoothGattService service;
		volatile boolean up;
		volatile boolean subscribed;
		volatile long dueTick;

		Link(BluetoothGatt gatt) {
			this.gatt = gatt;
			this.app = shadowOf(gatt).getGattCallback();
			this.service = newService();
			shadowOf(gatt).setGattCallback(this);
			shadowOf(gatt).addDiscoverableService(service);
			// the connection comes up (or fails) a little later, from the radio
			dueTick = air.ticks + (powered ? 2 : 16);
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
				up = true;
			} else {
				down();
			}
			app.onConnectionStateChange(g, status, newState);
		}

		void down() {
			boolean wasUp = up;
			up = false;
			subscribed = false;
			if (wasUp && link == this) {
				onLinkDown();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			if (CCC_UUID.equals(d.getUuid())) {
				// One flag covers the whole link and is set from the written value without
				// checking status. On a real GATT server each notifying characteristic has its own
				// configuration descriptor, and a failed write enables nothing.
				subscribed = up && Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			}
			app.onDescriptorWrite(g, d, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
			app.onCharacteristicWrite(g, c, status);
			if (up && link == this) {
				onWrite(value);
			}
		}

		synchronized boolean send(byte[] value) {
			if (!up || !subscribed) {
				return false;
			}
			// Notifications always go out on the first notifying characteristic of the service,
			// whichever one the app enabled.
			for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
				if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
					c.setValue(value);
					app.onCharacteristicChanged(gatt, c);
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Classic Bluetooth sockets (register with @Config(shadows = BlePeripheral.Rfcomm.class)): each
	 * createRfcommSocketToServiceRecord gives a new socket to its device, as Android does, where
	 * Robolectric's own shadow hands out one shared socket. Its connect() succeeds while the device
	 * is a powered stand-in peripheral, and otherwise fails as Android's does.
	 */
	@Implements(BluetoothDevice.class)
	public static class Rfcomm extends ShadowBluetoothDevice {
		@RealObject
		BluetoothDevice self;
		volatile BlePeripheral peripheral;

		@Implementation
		@Override
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			BluetoothSocket socket = ReflectionHelpers.callStaticMethod(ShadowBluetoothSocket.class, "create",
					ReflectionHelpers.ClassParameter.from(BluetoothDevice.class, self));
			if (peripheral == null || !peripheral.powered) { // a closed socket's connect() throws this
				shadowOf(socket).setConnectException(new IOException("read failed, socket might closed or timeout, read ret: -1"));
				socket.close();
			}
			return socket;
		}
	}
}
