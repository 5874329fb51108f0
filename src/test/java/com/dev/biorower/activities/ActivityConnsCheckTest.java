/*
 * Drives the connection check that opens before a rowing session, with Rowing supplying the app,
 * server, settings, sensors and heart rate belt. The first test starts with everything switched
 * off and walks through the failed scan, the firmware offer, oar zeroing and a missing belt, then
 * checks the saved sensor settings. The second starts from saved settings for a single dual unit
 * and rows until both oars show power. tearDown stops everything Rowing started.
 */
package com.dev.biorower.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dev.biorower.R;
import com.dev.biorower.app.DeviceController;
import com.dev.biorower.connection.ProxyConnection;
import com.dev.biorower.connection.RelayConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.OarUnit;

/** Connect, as the session screen opens it (10322): a pair found by a scan, and a saved type-4 unit. */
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
		// The belt's address is saved but the belt is off, so the belt step fails and is then
		// skipped.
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
		// Ticking "Do this from now on" before DON'T UPDATE stores the answer in
		// firmware_update_control.
		assertEquals(2, r.app.service.settings.getInt2("firmware_update_control", 0));

		r.until("zeroing the oars", () -> r.host.find("Move the oars, then press CONTINUE.") != null, 10000);
		r.host.tap("CONTINUE");
		r.until("the belt step", () -> r.host.find("Unable to connect. Make sure the heart rate belt is turned on.") != null, 20000);
		assertTrue(r.pair[0].sensor().zeroed && r.pair[1].sensor().zeroed);
		// Zeroing is recorded against the first sensor's address; the second test presets this
		// setting itself.
		assertEquals(r.pair[0].address, r.prefs.getString("zero_oars_sensor_bt_address_0", ""));
		r.host.tap("SKIP");

		ActivitySession screen = r.connected();
		assertNotNull(r.host.find("Press play to start"));
		assertEquals(r.pair[0].name, r.prefs.getString("curr_sensor_bt_name_0", ""));
		assertEquals(r.pair[1].address, r.prefs.getString("curr_sensor_bt_address_1", ""));
	}

	@Test
	public void aTypeFourUnitConnectsBothOarsAndTheirPowerShows() {
		OarUnit unit = r.air.addDualUnit(301234); // one unit, the right oar relayed behind bit 7
		// The unit and the belt are saved as already chosen, so after ROW the test calls connected
		// without answering any step.
		r.prefs.edit().putString("curr_sensor_bt_name_0", unit.name).putString("curr_sensor_bt_address_0", unit.address)
				.putString("zero_oars_sensor_bt_address_0", unit.address).putString("curr_hr_belt_bt_address", r.belt.address).commit();
		r.start().host.tap("ROW");
		r.connected();
		DeviceController dc = r.app.service.deviceListener;
		assertTrue(dc.primaryLink instanceof RelayConnection && dc.primaryLink.state == 3);
		assertTrue(dc.secondaryLink instanceof ProxyConnection && dc.secondaryLink.state == 3);
		// the relayed oar is the unit's ...02 sensor, on the unit's own address
		assertEquals(unit.sensors[1].name + " " + unit.address, dc.secondaryLink.getDeviceName() + " " + dc.secondaryLink.getDeviceAddress());
		r.host.tap("#lyBu0");
		r.until("nine seconds of rowing", () -> r.session().isInProgress() && r.session().currentSession.summary.time > 9, 20000);
		assertTrue(Integer.parseInt(r.text(R.id.tvValuePowerL)) > 50);
		assertTrue(Integer.parseInt(r.text(R.id.tvValuePowerR)) > 50);
		// the signal pages line both oars up by their 7-bit frame counters, which wrapped meanwhile
		assertTrue(Math.abs(r.session().sessionMetrics.holdOffset) < 60);
	}
}
