/*
 * Drives firmware upload end to end through the settings menus. A small file is written to
 * external storage and picked from the file list. A version number and text are typed, and the
 * file is uploaded. The test then reads back what ServerStandIn stored. startApp runs before each
 * test: it points app_settings at a freshly started server, turns on settings_mode and opens the
 * main menu. stop shuts the server and resets the static AppUtils.isVerbose afterwards.
 */
package com.dev.biorower.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.dev.biorower.R;
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.views.EditTextWCaption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;

import standin.Host;
import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ActivityFirmwareUploadTest {
	private ServerStandIn server;
	private Host host;

	@Before
	public void startApp() throws Exception {
		// Port 0 lets the server choose a free port, so applyTo must follow start to write the
		// chosen address into the app_settings preferences the app reads.
		server = ServerStandIn.start(0);
		server.applyTo(RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", 0));
		// commit writes synchronously, so settings_mode is set before Host starts the app on the
		// next lines.
		RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", 0).edit()
				.putBoolean("settings_mode", true).commit();
		host = new Host(RuntimeEnvironment.getApplication());
		SavedSessions.mainMenu(host);
	}

	@After
	public void stop() {
		server.stop();
		AppUtils.isVerbose = false;
	}

	/** A firmware file, its version number and text go to the server, which then serves them. */
	@Test
	public void firmwareUploadJob() throws Exception {
		byte[] firmware = {'P', 'K', 3, 4, 20, 40};
		// The name must match the entry tapped in the picker below, and these exact bytes are
		// compared with what the server keeps.
		Files.write(Environment.getExternalStorageDirectory().toPath().resolve("fw_2040.zip"), firmware);
		host.tap("SETTINGS");
		host.tap("CALIBRATION SENSOR");
		host.tap("FIRMWARE UPLOAD");
		host.tap("#tvFirmwareFileDisplay");
		host.tap("fw_2040.zip");
		((EditTextWCaption) host.top().findViewById(R.id.etVersionNumber)).setText("2040");
		((EditTextWCaption) host.top().findViewById(R.id.etVersionText)).setText("2.04 beta");
		host.tap("UPLOAD");
		// The screen text is the failure message, so a timeout shows what the app displayed
		// instead of the confirmation.
		assertTrue(host.screenText(), host.waitFor(() -> host.find("The firmware version was uploaded.") != null));

		// The stored entry must carry the typed number and text rather than anything taken from
		// the name fw_2040.zip, along with the bytes unchanged.
		ServerStandIn.Firmware stored = server.firmware(50);
		assertEquals(2040, stored.version());
		assertEquals("2.04 beta", stored.versionText());
		assertArrayEquals(firmware, stored.data());
	}
}
