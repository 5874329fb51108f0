/*
 * Checks the pace settings screen's validation and what a valid entry leaves behind. Each refused
 * pair is typed, DONE is tapped, and the message is found and dismissed with OK; the screen must
 * still be open afterwards. The valid pair moves on to ActivityConnsCheck. The test then reads the
 * stored settings and the session's workout from the service.
 */
package com.dev.biorower.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dev.biorower.R;
import com.dev.biorower.app.ServiceApp;
import com.dev.biorower.app.workout.WorkoutData;
import com.dev.biorower.app.workout.WorkoutStep;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

/**
 * Job 5: PACE opens the session, which opens the pace settings; a distance of at least 50 and a
 * clock time above zero are stored and set as the session's one-step workout, others refused.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityPaceSettingsTest {
	@Test
	public void validPaceIsStoredAndSetAsOneStepWorkout() {
		Host host = WorkoutScreens.mainMenu();
		assertTrue(host.tap("PACE") instanceof ActivityPaceSettings);
		assertNotNull(host.find("1000"));
		assertNotNull(host.find("5:00"));

		// Each row holds distance, time and expected message: 49 is under the 50 m minimum, an
		// empty distance fails the same check, 0:00 is not above zero and 7:65 has seconds past
		// 59.
		String[][] refused = {{"49", "5:00", "Please enter a distance of at least 50 m."},
				{"", "5:00", "Please enter a distance of at least 50 m."},
				{"2000", "0:00", "Please enter a valid time (m:ss)."},
				{"2000", "7:65", "Please enter a valid time (m:ss)."}};
		for (String[] values : refused) {
			WorkoutScreens.type(host, R.id.etDistance, values[0]);
			WorkoutScreens.type(host, R.id.etTime, values[1]);
			host.tap("DONE");
			// The message names the failing pair, so an assertion failure shows which row was let
			// through.
			assertNotNull(values[0] + " " + values[1], host.find(values[2]));
			host.tap("OK");
			assertTrue(host.top() instanceof ActivityPaceSettings);
		}

		WorkoutScreens.type(host, R.id.etDistance, "2000");
		WorkoutScreens.type(host, R.id.etTime, "8:00");
		host.tap("DONE");
		assertTrue(host.top() instanceof ActivityConnsCheck);
		ServiceApp service = WorkoutScreens.app(host).service;
		assertEquals(2000, service.settings.getInt2("pace_settings_distance", 0));
		// 8:00 is stored as seconds: 8 × 60 = 480.
		assertEquals(480, service.settings.getInt2("pace_settings_time", 0));
		WorkoutData workout = service.deviceListener.sessionB.sequence.workout;
		assertEquals(1, workout.intervals.size());
		// 120 is the pace per 500 m: 480 s over 2000 m gives 480 × 500 / 2000 = 120.
		assertEquals(new WorkoutStep(2, 2000, 2, 120, 0), workout.intervals.get(0));
	}
}
