/*
 * Sets up everything around the rower for the session tests. This is a server with a firmware
 * entry for the pair's sensor, a sensor pair and a heart-rate belt rowing at 40 strokes per
 * minute, and app settings with the privacy agreement given and countdown 1. The constructor must
 * run before start, which creates the Host and goes from the launcher to the main menu. until and
 * connected let the app's threads and the sensors run while polling a condition, and stop shuts
 * down the sensors and the server.
 */
package com.dev.biorower.activities;

import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.TextView;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.app.SessionController2;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.BleSensors;
import standin.HeartRateBelt;
import standin.Host;
import standin.OarUnit;
import standin.ServerStandIn;

/** The rower's surroundings for the session jobs: the server, the sensor pair and belt, the phone. */
class Rowing {
	final ServerStandIn server;
	final BleSensors air = new BleSensors();
	/**
	 * The pair carries device number 201234, the same one SavedSessions.row puts on its sessions.
	 */
	final OarUnit[] pair = air.addPair(201234);
	final HeartRateBelt belt = air.addBelt("HR Belt 0001");
	final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", 0);
	Host host;
	BiorowerApp app;

	/** saved: the pair and belt are the app's saved devices, zeroed, as after an earlier connect. */
	Rowing(boolean saved) throws Exception {
		server = ServerStandIn.start(0);
		server.applyTo(prefs);
		// The server offers firmware 2.031 with an empty image for the sensor's current firmware.
		server.putFirmware(60, pair[0].sensor().firmware, "2.031", new byte[0]);
		SharedPreferences.Editor e = prefs.edit().putInt("privacy_policy_version_agreed", 1).putInt("session_countdown", 1);
		// Device names and addresses are stored only when saved is true; otherwise the app starts
		// with no known devices.
		if (saved) {
			e.putString("curr_sensor_bt_name_0", pair[0].name).putString("curr_sensor_bt_address_0", pair[0].address)
					.putString("curr_sensor_bt_name_1", pair[1].name).putString("curr_sensor_bt_address_1", pair[1].address)
					.putString("curr_hr_belt_bt_address", belt.address).putString("zero_oars_sensor_bt_address_0", pair[0].address);
		}
		// A single commit writes the base settings and, when requested, the saved devices.
		e.commit();
		air.setStrokeRate(40);
		air.start();
	}

	/** The program from its launcher to the main menu. */
	Rowing start() {
		host = new Host(RuntimeEnvironment.getApplication());
		app = (BiorowerApp) host.app;
		host.launch(ActivityLauncher.class, null);
		host.tap("START");
		return this;
	}

	SessionController2 session() {
		return app.service.deviceListener.session;
	}

	/**
	 * Lets the app run (threads, looper, sensors) until the condition holds; fails after the time.
	 * While rowing, conditions must not call host.settle(): it runs the looper's clock ahead of the
	 * sensors' real time.
	 */
	void until(String what, BooleanSupplier condition, long millis) {
		// The condition is polled in real time, and the looper is settled once after it holds.
		assertTrue("waited for " + what + "\n" + host.screenText(), BleSensors.waitFor(condition, millis));
		host.settle();
	}

	/** Waits until the connection check has handed the connected pair back to the session screen. */
	ActivitySession connected() {
		// This condition settles the looper itself, which the rule above allows only because no
		// rowing has started yet.
		until("the session screen, connected", () -> { host.settle(); return host.top() instanceof ActivitySession
				&& ((ActivitySession) host.top()).state.connected; }, 20000);
		return (ActivitySession) host.top();
	}

	String text(int id) {
		return ((TextView) host.top().findViewById(id)).getText().toString();
	}

	void stop() {
		air.stop();
		server.stop();
	}
}
