/*
 * Runs a manual firmware update of a sensor pair from a zip file, with BleSensors providing the
 * two Bluetooth sensors and a server holding the sensors' own firmware version. Setup stores the
 * pair as the current sensors and opens the main menu. The test makes the first transfer to each
 * sensor fail halfway, then checks both ways the app recovers. The first sensor recovers through
 * TRY AGAIN on the update screen. The second recovers through the dialog on the DFU screen, and
 * its transfer is held until that screen is open.
 */
package com.dev.biorower.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import no.nordicsemi.android.dfu.DfuBaseService;
import standin.BleSensors;
import standin.Host;
import standin.OarUnit;
import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ActivityFirmwareUpdateTest {
	private BleSensors air;
	private OarUnit[] pair;
	private ServerStandIn server;
	private Host host;
	private File zip;

	@Before
	public void startApp() throws Exception {
		air = new BleSensors();
		pair = air.addPair(201234);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		server = ServerStandIn.start(0);
		// The firmware version on the server equals the sensors' own.
		server.putFirmware(60, pair[0].sensor().firmware, "current", new byte[0]);
		server.applyTo(RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", 0));
		RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", 0).edit()
				.putString("curr_sensor_bt_name_0", pair[0].name).putString("curr_sensor_bt_address_0", pair[0].address)
				.putString("curr_sensor_bt_name_1", pair[1].name).putString("curr_sensor_bt_address_1", pair[1].address)
				.commit();
		host = new Host(RuntimeEnvironment.getApplication());
		air.start();
		SavedSessions.mainMenu(host);
	}

	@After
	public void stop() {
		air.stop();
		server.stop();
	}

	/**
	 * Manual firmware update of both sensors from a file: each sensor enters its bootloader
	 * (MAC + 1), where the app's DFU service transfers the file; a transfer that loses its link
	 * shows TRY AGAIN in the update screen, and a dialog in the DFU screen the service's
	 * notification opens.
	 */
	@Test
	public void firmwareUpdateJob() throws Exception {
		pair[0].dfuFailures = 1; // the first transfer to each sensor fails halfway
		pair[1].dfuFailures = 1;
		pair[1].dfuHeld = true;
		host.tap("SETTINGS");
		host.tap("DEVICE");
		View title = host.find("DEVICE");
		// Ten clicks on the DEVICE title make FIRMWARE UPDATE available, which the next tap
		// depends on.
		for (int i = 0; i < 10; i++) title.performClick();
		host.settle();
		// The firmware file in the phone's storage, where the file chooser starts.
		zip = Files.write(Environment.getExternalStorageDirectory().toPath().resolve("sensor_fw.zip"), new byte[]{'P', 'K', 3, 4}).toFile();
		host.tap("FIRMWARE UPDATE");
		host.tap("sensor_fw.zip");
		assertTrue(host.screenText(), host.waitFor(() -> !pair[0].dfuStarts.isEmpty()));
		Intent dfu = pair[0].dfuStarts.get(0);
		assertEquals(pair[0].bootloaderDevice.getAddress(), dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
		assertEquals("DfuBiorowerSC20123401", dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_NAME));
		assertEquals(zip.getPath(), dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
		// The first transfer reaches 50% before its planned failure, which then brings up TRY
		// AGAIN.
		assertTrue(BleSensors.waitFor(() -> host.find("Updating firmware of BiorowerSC20123401: 50%") != null, 10000));
		assertTrue(host.screenText(), host.waitFor(() -> host.find("TRY AGAIN") != null));
		host.tap("TRY AGAIN");

		assertTrue(host.waitFor(() -> !pair[1].dfuStarts.isEmpty())); // the retry completed
		// The retry is the first sensor's second start, and that sensor has left its bootloader
		// afterwards.
		assertEquals(2, pair[0].dfuStarts.size());
		assertFalse(pair[0].bootloader);
		assertEquals(pair[1].bootloaderDevice.getAddress(), pair[1].dfuStarts.get(0).getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
		// The DFU notification opens its screen.
		host.top().startActivity(new Intent(host.app, ActivityBLEDFU.class));
		host.settle();
		// Released only now, so the second sensor's progress and failure arrive while the DFU
		// screen is on top.
		pair[1].dfuHeld = false;
		assertTrue(BleSensors.waitFor(() -> host.find("50%") != null, 10000));
		assertTrue(host.screenText(), host.waitFor(() -> host.find("No") != null));
		host.tap("No"); // do not stop trying
		assertNotNull(host.find("Activation failed."));
		host.tap("RESTART");
		assertTrue(host.top() instanceof ActivityFirmwareUpdate);
		assertTrue(host.waitFor(() -> !(host.top() instanceof ActivityFirmwareUpdate)));
		// After RESTART the update screen starts the second sensor once more and closes when that
		// transfer succeeds.
		assertEquals(2, pair[1].dfuStarts.size());
		assertFalse(pair[1].bootloader);
	}
}
