/*
 * Drives the Bluetooth test screen's six toggle buttons against a BleSensors pair: two sockets,
 * two channels and two devices. The pair's names and addresses are saved as the current sensors
 * before launch so the screen knows which units to reach. press waits out each progress dialog and
 * checks the label that follows; connect_ means the link is down and disconnect means it is up.
 * The test also checks handles in BluetoothTestLinks and links in DeviceController. Finally it
 * checks that back closes every link before the screen finishes.
 */
package com.dev.biorower.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.widget.Button;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.app.BluetoothTestLinks;
import com.dev.biorower.app.DeviceController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.BlePeripheral;
import standin.BleSensors;
import standin.Host;
import standin.OarUnit;

/** The Bluetooth test screen, started directly (its menu item stays disabled), on the saved sensor pair. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BlePeripheral.Rfcomm.class)
public class ActivityTestBTTest {
	final BleSensors air = new BleSensors();
	/**
	 * The pair's indexes 0 and 1 match the _0 and _1 preference keys and the buttons' number
	 * suffixes.
	 */
	final OarUnit[] pair = air.addPair(201234);
	Host host;

	@After
	public void tearDown() {
		air.stop();
	}

	@Test
	public void eachButtonTogglesItsLinkAndBackDropsThemAll() {
		RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", 0).edit()
				.putString("curr_sensor_bt_name_0", pair[0].name).putString("curr_sensor_bt_address_0", pair[0].address)
				.putString("curr_sensor_bt_name_1", pair[1].name).putString("curr_sensor_bt_address_1", pair[1].address).commit();
		// shadowOf marks the default adapter enabled before the screen starts.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		air.start();
		host = new Host(RuntimeEnvironment.getApplication());
		host.launch(ActivityTestBT.class, null);
		BiorowerApp app = (BiorowerApp) host.app;
		BluetoothTestLinks bt = app.service.bluetooth;
		DeviceController dc = app.service.deviceListener;
		for (String button : new String[]{"Socket0", "Socket1", "Channel0", "Channel1", "Device0", "Device1"})
			assertEquals("connect_", label(button));

		pair[1].powerOff(); // a sensor that does not answer: the socket stays closed
		// With the unit off the label stays connect_ and no socket handle is kept.
		press("Socket1", "connect_");
		assertNull(bt.socket1Handle);
		pair[1].powerOn();
		press("Socket0", "disconnect");
		press("Socket1", "disconnect");
		// The sockets are held in locals because the handles are checked again after the links
		// change.
		BluetoothSocket socket0 = bt.socket0Handle, socket1 = bt.socket1Handle;
		assertTrue(socket0.isConnected() && socket1.isConnected());
		assertEquals(pair[1].address, socket1.getRemoteDevice().getAddress());
		// Closing socket 0 must leave socket 1 open.
		press("Socket0", "connect_");
		assertFalse(socket0.isConnected());
		assertTrue(socket1.isConnected());

		for (int i = 0; i < 2; i++) {
			OarUnit sensor = pair[i];
			press("Channel" + i, "disconnect"); // shown once the channel is ready: notifications on, write found
			// isSubscribed on the unit confirms the subscription reached the sensor, not only the
			// label.
			assertTrue(BleSensors.waitFor(sensor::isSubscribed, 5000));
			press("Channel" + i, "connect_");
			assertTrue(BleSensors.waitFor(() -> !sensor.isConnected(), 5000));
		}

		press("Device0", "disconnect");
		press("Device1", "disconnect");
		// Both devices must become the controller's primary and secondary links and reach state 3
		// within 15 s.
		assertTrue("handshakes", BleSensors.waitFor(() -> dc.primaryLink == app.service.device0 && dc.primaryLink.state == 3
				&& dc.secondaryLink == app.service.device1 && dc.secondaryLink.state == 3, 15000));
		press("Device1", "connect_");
		// Disconnecting device 1 clears secondaryLink at once, while the unit's own drop is
		// awaited below.
		assertNull(dc.secondaryLink);
		assertTrue(BleSensors.waitFor(() -> !pair[1].isConnected(), 5000));

		// Channel 1 is left open so back has a link to close.
		press("Channel1", "disconnect");
		host.back();
		assertNotNull(host.dialog()); // the progress indicator while the links close
		assertTrue(host.top() instanceof ActivityTestBT);
		// top becomes null once the screen finishes after closing its links.
		assertTrue(host.waitFor(() -> host.top() == null));
		assertFalse(socket1.isConnected());
		// Back must clear the socket and channel handles, device0 and primaryLink, not only the
		// channel left open.
		assertTrue(bt.socket1Handle == null && bt.channel1Handle == null && app.service.device0 == null && dc.primaryLink == null);
		assertTrue(BleSensors.waitFor(() -> !pair[0].isConnected() && !pair[1].isConnected(), 5000));
	}

	/** Presses the button, waits out its progress indicator and checks the label it then shows. */
	private void press(String button, String label) {
		// Buttons are found by the id bu followed by the given name.
		host.tap("#bu" + button);
		assertTrue(host.waitFor(() -> host.dialog() == null));
		assertEquals(label, label(button));
	}

	private String label(String button) {
		return ((Button) host.find("#bu" + button)).getText().toString();
	}
}
