/*
 * Robolectric tests of the settings screens, each starting at Settings, reached through the
 * launcher, START and SETTINGS with the agreement already stored. They check that tapped options
 * land in the service's PreferencesStore or in static AppUtils fields, and that a mode change
 * trims the connector's device list. They also check that ten quick title taps reveal hidden
 * options, and that the home screen choice closes the app.
 */
package com.dev.biorower.activities.master_detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.view.View;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.activities.ActivityLauncher;
import com.dev.biorower.activities.ActivityMain;
import com.dev.biorower.activities.SavedSessions;
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.app.DeviceConnector;
import com.dev.biorower.app.PreferencesStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class ActivityMDListTest {
	private Host host;

	@Before
	public void openSettings() {
		// Storing the agreed version first keeps the agreement dialog from covering the menu
		// entries tapped below.
		RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", 0).edit()
				.putInt("privacy_policy_version_agreed", 1).commit();
		host = new Host(RuntimeEnvironment.getApplication());
		host.launch(ActivityLauncher.class, null);
		host.tap("START");
		host.tap("SETTINGS");
	}

	@After
	public void restore() {
		// AppUtils fields are static and outlive each test, so the ones these tests change are put
		// back before the next test runs.
		AppUtils.isDemo = AppUtils.isLogging = AppUtils.isVerbose = AppUtils.isMetric = false;
		AppUtils.DeviceModeConfig.modeIndex = 0;
		AppUtils.DeviceModeConfig.deviceSideLeftNotRight = AppUtils.DeviceModeConfig.isLeftSide = true;
	}

	/**
	 * Reads through the bound service, so it works only after the launch in openSettings has set
	 * the service.
	 */
	private PreferencesStore settings() {
		return ((BiorowerApp) host.app).service.settings;
	}

	/**
	 * Taps the option by its shown value to open its choices, then picks the item through
	 * SavedSessions.menu.
	 */
	private void choose(String shown, String item) {
		host.tap(shown);
		SavedSessions.menu(host, item);
	}

	/** Each setting is stored where the code that acts on it reads it. */
	@Test
	public void settingsJob() {
		host.tap("GENERAL");
		host.tap("Keep the screen on while rowing");
		host.tap("Offer to send a session report");
		// Each default passed is the opposite of the expected value, so these assertions pass only
		// if the taps stored a value.
		assertFalse(settings().getDefaultBoolean("pref_key_keep_screen_on", true));
		assertTrue(settings().getDefaultBoolean("pref_key_session_send_report", false));
		host.back();

		host.tap("DEVICE");
		choose("Biorower Scull", "Biorower Sweep, right");
		// The sweep-right choice gives mode index 1 with the side flag false, and the same index
		// is stored as device_type_mode.
		assertEquals(1, AppUtils.DeviceModeConfig.modeIndex);
		assertFalse(AppUtils.DeviceModeConfig.deviceSideLeftNotRight); // the right side
		assertEquals(1, settings().getInt2("device_type_mode", 0));
		assertNotNull(host.find("Biorower Sweep, right"));
		choose("Ask", "Do not update");
		assertEquals(2, settings().getInt2("firmware_update_control", 0));
	}

	/** A new device mode drops the old mode's sensors from those to connect, and keeps the belt. */
	@Test
	public void newDeviceModeDropsTheSensorsToConnectButKeepsTheBelt() {
		// Sensor slot 0 and the belt are seeded before connecting, so both connect calls have
		// addresses to use.
		settings().putString("curr_sensor_bt_name_0", "BiorowerSC20123401");
		settings().putString("curr_sensor_bt_address_0", "00:11:22:33:44:01");
		settings().putString("curr_hr_belt_bt_address", "00:11:22:33:44:02");
		DeviceConnector connector = ((BiorowerApp) host.app).service.deviceListener.deviceConnector;
		assertTrue(connector.connectAll(false, true, null, -1, null, -1, false));
		assertTrue(connector.connectHrBelt(null, false));
		host.tap("DEVICE");
		choose("Biorower Scull", "Biorower Scull 1x");
		// Picking a scull mode leaves one entry: the belt at its seeded address.
		assertEquals(1, connector.deviceList.size());
		assertEquals("00:11:22:33:44:02", connector.deviceList.get(0).address);
	}

	/** Ten quick taps on a title switch a hidden option: settings mode, demo mode, manual update. */
	@Test
	public void titleTapsOpenHiddenOptions() {
		// Calibration stays hidden until settings mode is switched on.
		assertNull(host.find("CALIBRATION SENSOR"));
		tapTenTimes("SETTINGS");
		assertNotNull(host.find("CALIBRATION SENSOR"));
		assertTrue(settings().getBoolean2("settings_mode", false));

		host.tap("DEVICE");
		assertNull(host.find("FIRMWARE UPDATE"));
		tapTenTimes("DEVICE");
		assertNotNull(host.find("FIRMWARE UPDATE"));
		host.back();

		host.tap("GENERAL");
		tapTenTimes("GENERAL");
		host.tap("Demo mode");
		// Switching demo mode on also sets AppUtils.isLogging, which restore clears afterwards.
		assertTrue(AppUtils.isLogging);
		host.back();
		host.back();
		assertTrue(host.top() instanceof ActivityMain);
		assertNotNull(host.find("EXIT DEMO MODE"));
	}

	private void tapTenTimes(String title) {
		View view = host.find(title);
		// Clicks go straight to the view back to back, with one settle afterwards, so they arrive
		// as quick taps.
		for (int i = 0; i < 10; i++) view.performClick();
		host.settle();
	}

	/** The home screen choice closes the app; Main enables the launcher (result 10). */
	@Test
	public void homeScreenChoiceClosesTheApp() {
		host.tap("GENERAL");
		host.tap("Use as the home screen (the app closes)");
		// No activity remains, and the ActivityLauncher component is explicitly enabled.
		assertNull(host.top());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, host.app.getPackageManager()
				.getComponentEnabledSetting(new ComponentName(host.app, ActivityLauncher.class)));
	}
}
