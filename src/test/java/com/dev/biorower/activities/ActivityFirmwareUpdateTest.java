package com.dev.biorower.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dev.biorower.app.DfuService;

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
	 * (MAC + 1), where the DFU service takes over; its progress and an error with TRY AGAIN show
	 * in the update screen and in the DFU screen the service's notification opens.
	 */
	@Test
	public void firmwareUpdateJob() throws Exception {
		host.tap("SETTINGS");
		host.tap("DEVICE");
		View title = host.find("DEVICE");
		for (int i = 0; i < 10; i++) title.performClick();
		host.settle();
		// The firmware file in the phone's storage, where the file chooser starts.
		zip = Files.write(Environment.getExternalStorageDirectory().toPath().resolve("sensor_fw.zip"), new byte[]{'P', 'K', 3, 4}).toFile();
		host.tap("FIRMWARE UPDATE");
		host.tap("sensor_fw.zip");
		boolean ok = host.waitFor(() -> host.top() instanceof ActivityFirmwareUpdate && pair[0].bootloader);
		com.dev.biorower.app.DeviceController dc = ((com.dev.biorower.BiorowerApp) host.app).service.deviceListener;
		assertTrue(host.screenText() + " bcm=" + dc.beltConnectionManager.state + "/" + dc.beltConnectionManager.subState + " p=" + dc.primaryLink + " s=" + dc.secondaryLink + " conn=" + pair[0].isConnected() + pair[1].isConnected() + " upd=" + dc.firmwareUpdater.state + "/" + dc.firmwareUpdater.errorCode, ok);

		Intent dfu = nextDfu();
		assertEquals(pair[0].bootloaderDevice.getAddress(), dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
		assertEquals("DfuBiorowerSC20123401", dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_NAME));
		assertEquals(zip.getPath(), dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
		progress(42);
		assertNotNull(host.screenText(), host.find("Updating firmware of BiorowerSC20123401: 42%"));
		error();
		assertNotNull(host.screenText(), host.find("TRY AGAIN"));
		host.tap("TRY AGAIN");
		assertEquals(pair[0].bootloaderDevice.getAddress(), nextDfu().getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
		progress(DfuBaseService.PROGRESS_COMPLETED);

		assertTrue(host.waitFor(() -> pair[1].bootloader));
		assertEquals(pair[1].bootloaderDevice.getAddress(), nextDfu().getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
		// The DFU notification opens its screen.
		host.top().startActivity(new Intent(host.app, ActivityBLEDFU.class));
		host.settle();
		progress(60);
		assertNotNull(host.screenText(), host.find("60%"));
		error();
		host.tap("No"); // do not stop trying
		assertNotNull(host.find("Activation failed."));
		host.tap("RESTART");
		assertEquals(pair[1].bootloaderDevice.getAddress(), nextDfu().getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
		assertTrue(host.top() instanceof ActivityFirmwareUpdate);
		progress(DfuBaseService.PROGRESS_COMPLETED);
		assertTrue(host.waitFor(() -> !(host.top() instanceof ActivityFirmwareUpdate)));
	}

	private void error() {
		send(new Intent(DfuBaseService.BROADCAST_ERROR).putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.ERROR_DEVICE_DISCONNECTED));
	}

	/** The next start of the app's DFU service (the library's DfuServiceInitiator.start). */
	private Intent nextDfu() {
		Intent[] found = new Intent[1];
		assertTrue(host.waitFor(() -> {
			for (Intent i; found[0] == null && (i = shadowOf(host.app).getNextStartedService()) != null; )
				if (i.getComponent().getClassName().equals(DfuService.class.getName())) found[0] = i;
			return found[0] != null;
		}));
		return found[0];
	}

	private void progress(int value) {
		send(new Intent(DfuBaseService.BROADCAST_PROGRESS).putExtra(DfuBaseService.EXTRA_DATA, value));
	}

	private void send(Intent broadcast) {
		LocalBroadcastManager.getInstance(host.app).sendBroadcast(broadcast);
		host.settle();
	}
}
