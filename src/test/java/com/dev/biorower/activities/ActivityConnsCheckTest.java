package com.dev.biorower.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Connect, as the session screen opens it (10322) on a phone with no saved devices. */
@RunWith(RobolectricTestRunner.class)
public class ActivityConnsCheckTest {
	Rowing r;

	@Before
	public void setUp() throws Exception {
		r = new Rowing(false);
	}

	@After
	public void tearDown() {
		r.stop();
	}

	@Test
	public void scanFailsThenConnectsChecksFirmwareZeroesTheOarsAndSkipsAnAbsentBelt() {
		r.server.putFirmware(60, 2040, "2.040", new byte[16]); // newer than the sensors' 2031
		r.prefs.edit().putString("curr_hr_belt_bt_address", r.belt.address).commit();
		r.belt.powerOff();
		r.pair[0].powerOff();
		r.pair[1].powerOff();
		r.start().host.tap("ROW");
		assertTrue(r.host.top() instanceof ActivityConnsCheck);
		r.host.tap("CONTINUE"); // "Turn on the sensors and press CONTINUE."
		r.until("the failed scan", () -> r.host.find("Biorower not detected. Make sure it is turned on.") != null, 15000);

		r.pair[0].powerOn();
		r.pair[1].powerOn();
		r.host.tap("TRY AGAIN");
		r.until("the firmware question", () -> r.host.find("A firmware update is available. Update now?") != null, 20000);
		assertTrue(r.server.requests().stream().anyMatch(q -> q.path().endsWith("firmware_get_version")));
		r.host.tap("Do this from now on");
		r.host.tap("DON'T UPDATE");
		assertEquals(2, r.app.service.settings.getInt2("firmware_update_control", 0));

		r.until("zeroing the oars", () -> r.host.find("Move the oars, then press CONTINUE.") != null, 10000);
		r.host.tap("CONTINUE");
		r.until("the belt step", () -> r.host.find("Unable to connect. Make sure the heart rate belt is turned on.") != null, 20000);
		assertTrue(r.pair[0].sensor().zeroed && r.pair[1].sensor().zeroed);
		assertEquals(r.pair[0].address, r.prefs.getString("zero_oars_sensor_bt_address_0", ""));
		r.host.tap("SKIP");

		ActivitySession screen = r.connected();
		assertNotNull(r.host.find("Press play to start"));
		assertEquals(r.pair[0].name, r.prefs.getString("curr_sensor_bt_name_0", ""));
		assertEquals(r.pair[1].address, r.prefs.getString("curr_sensor_bt_address_1", ""));
	}
}
