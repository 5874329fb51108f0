/*
 * Base class for tests of the calibration sensor screens. Before each test it adds one Bluetooth
 * sensor, turns the adapter on, starts a server and writes its address into the app settings,
 * turns settings mode on and brings the app to its main menu. Subclasses call open to walk the
 * menus and connect, dc to reach the device controller, and started to read intents the app passed
 * to other apps. After each test the sensors and the server stop and verbose logging is switched
 * off.
 */
package com.dev.biorower.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.app.DeviceController;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import standin.BleSensors;
import standin.Host;
import standin.OarSensor;
import standin.ServerStandIn;

/**
 * The screens of the single calibration sensor, reached as a user reaches them: main menu,
 * SETTINGS, the CALIBRATION SENSOR page (settings mode on), an entry, the sensor connection.
 */
public abstract class CalibSensorScreens {
	protected BleSensors air;
	protected OarSensor sensor;
	protected Host host;
	private ServerStandIn server; // answers the connection check's firmware question

	@Before
	public void startApp() throws Exception {
		air = new BleSensors();
		sensor = air.addSensor("BiorowerSC20123401").sensor();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		server = ServerStandIn.start(0);
		server.applyTo(RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", 0));
		// Settings mode is committed before the Host is created and the app is launched, so the
		// very first screens already see it.
		RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", 0).edit()
				.putBoolean("settings_mode", true).commit();
		host = new Host(RuntimeEnvironment.getApplication());
		air.start();
		SavedSessions.mainMenu(host);
	}

	@After
	public void stopApp() {
		air.stop();
		server.stop();
		AppUtils.isVerbose = false;
	}

	protected DeviceController dc() {
		return ((BiorowerApp) host.app).service.deviceListener;
	}

	/** Opens a CALIBRATION SENSOR entry and connects the sensor; returns the screen it leads to. */
	protected <T extends Activity> T open(String entry, Class<T> screen) {
		host.tap("SETTINGS");
		host.tap("CALIBRATION SENSOR");
		host.tap(entry);
		host.tap("CONTINUE");
		// The wait polls until the expected screen is on top; on timeout the failure message
		// carries the visible screen text.
		assertTrue(host.screenText(), host.waitFor(() -> screen.isInstance(host.top())));
		return screen.cast(host.top());
	}

	/** The last intent with this action the app handed to another app (a chooser). */
	protected Intent started(String action) {
		// Every handed-out intent is scanned and a later match replaces an earlier one, so the
		// last wins; the result is null when none has the action.
		Intent found = null;
		for (Intent i : host.handedOut)
			if (action.equals(i.getAction())) found = i;
		return found;
	}
}
