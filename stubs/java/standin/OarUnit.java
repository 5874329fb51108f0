package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Stand-in for the oar sensor hardware on BLE: one sensor (BiorowerSC&lt;6 digits&gt;01 left or ...02
 * right, also used as the calibration sensor), or a type-4 unit (BiorowerSCI&lt;6 digits&gt;01) that
 * carries a second, relayed sensor behind the proxy bit (bit 7 of byte 0, both ways).
 *
 * GATT: service 6ee61623-..., notify characteristic ...1624 (sensor to app), write characteristic
 * ...1625 (app to sensor). Every value is a packet [H][CMD][payload]; a payload of more than 18
 * bytes goes as CMD 0xF2 packets: [H][F2][0][len u16][CMD][14 bytes], then [H][F2][i][17 bytes].
 * Stream frames (CMD 20) carry a frame counter in H (7 bits on type-4 units). Command 14 reboots
 * the unit into its DFU bootloader, which advertises at MAC + 1 until powerOn() is called, or until
 * a firmware transfer the app's DFU service starts there ends: the bootloader then answers with the
 * service's progress broadcasts (not its protocol) and restarts the unit.
 */
public class OarUnit extends BlePeripheral {
	public static final UUID SERVICE = uuid(0x1623);
	public static final UUID NOTIFY = uuid(0x1624);
	public static final UUID WRITE = uuid(0x1625);

	/** [0] the unit's own sensor; [1] the relayed one of a type-4 unit. */
	public final OarSensor[] sensors;
	public final BluetoothDevice bootloaderDevice;
	public volatile boolean bootloader;
	/** The app's DFU service starts the bootloader answered, oldest first. */
	public final List<Intent> dfuStarts = new CopyOnWriteArrayList<>();
	/** Transfers still to fail after 50% (the link lost); a held transfer waits. Both as a test sets them. */
	public volatile int dfuFailures;
	public volatile boolean dfuHeld;
	private static final int[] DFU_STEPS = {DfuBaseService.PROGRESS_CONNECTING, DfuBaseService.PROGRESS_STARTING, 0, 25, 50, 75,
			100, DfuBaseService.PROGRESS_DISCONNECTING, DfuBaseService.PROGRESS_COMPLETED};
	private int dfuStep = -1;
	private byte[] inPayload;
	private int inCmd, inSide, inSeq, inFill;

	OarUnit(BleSensors air, String name, String address, boolean dual) {
		super(air, name, address);
		String other = name.substring(0, name.length() - 2) + (name.endsWith("01") ? "02" : "01");
		sensors = dual ? new OarSensor[]{new OarSensor(name), new OarSensor(other)} : new OarSensor[]{new OarSensor(name)};
		String last = String.format("%02X", (Integer.parseInt(address.substring(15), 16) + 1) % 256);
		bootloaderDevice = install(address.substring(0, 15) + last, "Dfu" + name);
	}

	static UUID uuid(int code) {
		return UUID.fromString(String.format("6ee6%04x-e05a-460d-920a-054f8248d7a0", code));
	}

	public OarSensor sensor() {
		return sensors[0];
	}

	@Override
	public void powerOn() {
		bootloader = false;
		super.powerOn();
	}

	@Override
	protected BluetoothDevice advertisingDevice() {
		return bootloader ? (powered ? bootloaderDevice : null) : super.advertisingDevice();
	}

	@Override
	protected BluetoothGattService newService() {
		BluetoothGattService s = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		s.addCharacteristic(notifyCharacteristic(NOTIFY));
		s.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE
				| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		return s;
	}

	@Override
	protected byte[] advertisement() {
		byte[] flags = adStructure(0x01, new byte[]{0x06});
		if (bootloader) { // Nordic secure DFU service 0xFE59
			return concat(flags, adStructure(0x03, new byte[]{0x59, (byte) 0xFE}), adStructure(0x09, ("Dfu" + name).getBytes()));
		}
		byte[] uuid = new byte[16];
		long lo = SERVICE.getLeastSignificantBits(), hi = SERVICE.getMostSignificantBits();
		for (int i = 0; i < 8; i++) {
			uuid[i] = (byte) (lo >> (8 * i));
			uuid[8 + i] = (byte) (hi >> (8 * i));
		}
		// service data: 16-bit UUID, hardware version byte, battery, 2 spare
		byte[] data = {0x23, 0x16, (byte) (sensors.length == 2 ? 4 : 2), (byte) sensors[0].battery, 0, 0};
		return concat(flags, adStructure(0x07, uuid), adStructure(0x16, data), adStructure(0x09, name.getBytes()));
	}

	@Override
	protected synchronized void onWrite(byte[] v) {
		if (v.length < 2) {
			return;
		}
		int side = sensors.length == 2 && (v[0] & 0x80) != 0 ? 1 : 0;
		if (v[1] != (byte) 0xF2) {
			handle(side, v[1], Arrays.copyOfRange(v, 2, Math.max(v.length, 20)), -1);
		} else if (v[2] == 0) {
			int len = (v[3] & 0xFF) | (v[4] & 0xFF) << 8;
			inPayload = new byte[len];
			inCmd = v[5];
			inSide = side;
			inSeq = 0;
			inFill = Math.min(14, len);
			System.arraycopy(v, 6, inPayload, 0, inFill);
			complete();
		} else if (inPayload != null && (v[2] & 0xFF) == inSeq + 1) {
			inSeq++;
			int n = Math.min(17, Math.min(inPayload.length - inFill, v.length - 3));
			System.arraycopy(v, 3, inPayload, inFill, n);
			inFill += n;
			complete();
		} else {
			inPayload = null; // out of sequence: the frame is dropped
		}
	}

	private void complete() {
		if (inPayload != null && inFill >= inPayload.length) {
			byte[] p = inPayload;
			inPayload = null;
			handle(inSide, inCmd, p, p.length);
		}
	}

	/** On the main looper: the app's DFU service was started for this bootloader. */
	void startDfu(Intent start) {
		dfuStarts.add(start);
		dfuStep = 0;
	}

	/** On the main looper, a step a round: the next broadcast of the running transfer. */
	void dfuStep(Context app) {
		if (dfuStep < 0 || dfuHeld) return;
		Intent broadcast;
		if (DFU_STEPS[dfuStep] == 75 && dfuFailures > 0) {
			dfuFailures--;
			dfuStep = -1;
			broadcast = new Intent(DfuBaseService.BROADCAST_ERROR).putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.ERROR_DEVICE_DISCONNECTED);
		} else {
			broadcast = new Intent(DfuBaseService.BROADCAST_PROGRESS).putExtra(DfuBaseService.EXTRA_DATA, DFU_STEPS[dfuStep]);
			if (++dfuStep == DFU_STEPS.length) { // done: the unit restarts with its firmware
				dfuStep = -1;
				powerOn();
			}
		}
		LocalBroadcastManager.getInstance(app).sendBroadcast(broadcast.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, bootloaderDevice.getAddress()));
	}

	private void handle(int side, int cmd, byte[] p, int len) {
		if (cmd == 14) { // reboot into the bootloader
			bootloader = true;
			dropLink();
			return;
		}
		for (byte[] reply : sensors[side].answer(cmd, p, len)) {
			send(side, 0, reply);
		}
	}

	@Override
	protected synchronized void stream(long tick, RowingMotion motion, double[] angles, double[] forces) {
		for (int i = 0; i < sensors.length; i++) {
			send(i, sensors[i].frames++, sensors[i].streamFrame(angles, forces));
		}
	}

	/** Sends [CMD][payload] with header byte h, in one packet or as 0xF2 packets. */
	private void send(int side, int h, byte[] reply) {
		byte head = (byte) (sensors.length == 2 ? (side == 1 ? 0x80 : 0) | (h & 0x7F) : h);
		int len = reply.length - 1;
		if (len <= 18) {
			byte[] packet = new byte[reply.length + 1];
			packet[0] = head;
			System.arraycopy(reply, 0, packet, 1, reply.length);
			notifyApp(packet);
			return;
		}
		byte[] first = new byte[20];
		first[0] = head;
		first[1] = (byte) 0xF2;
		first[3] = (byte) len;
		first[4] = (byte) (len >> 8);
		first[5] = reply[0];
		System.arraycopy(reply, 1, first, 6, 14);
		notifyApp(first);
		for (int seq = 1, pos = 15; pos < reply.length; seq++, pos += 17) {
			int n = Math.min(17, reply.length - pos);
			byte[] packet = new byte[3 + n];
			packet[0] = head;
			packet[1] = (byte) 0xF2;
			packet[2] = (byte) seq;
			System.arraycopy(reply, pos, packet, 3, n);
			notifyApp(packet);
		}
	}

	@Override
	protected synchronized void onLinkDown() {
		inPayload = null;
		for (OarSensor s : sensors) {
			s.reset();
		}
	}
}
