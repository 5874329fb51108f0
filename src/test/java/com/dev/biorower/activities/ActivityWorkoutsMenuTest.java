/*
 * Follows a workout pick from the main menu to the session. WORKOUT opens the workouts menu, TIME
 * lists the time workouts and the REPEAT tab narrows them. Tapping one hands it to the session,
 * and the connection check then opens on top. The chosen workout is read back from the device
 * controller's sessionB.sequence and from the session's interval header. After going back, the
 * menu offers RECENT and LAST WORKOUT, and LAST WORKOUT sets the same workout again.
 */
package com.dev.biorower.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.app.workout.SessionFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

/**
 * Job 1: WORKOUT opens the session, which opens the workouts menu; a source lists its workouts,
 * the one picked becomes the session's workout and the session shows it. It is then the last and
 * a recent workout, which the menu offers from then on.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityWorkoutsMenuTest {
	@Test
	public void pickedWorkoutReachesTheSessionAndReturnsAsLastAndRecent() {
		Host host = WorkoutScreens.mainMenu();
		assertTrue(host.tap("WORKOUT") instanceof ActivityWorkoutsMenu);
		assertNull(host.find("LAST WORKOUT"));
		assertNull(host.find("RECENT"));

		host.tap("TIME");
		assertNotNull(host.find("TIME WORKOUTS"));
		assertNotNull(host.find("Workout Time Single 300s"));
		assertNull(host.find("Workout Distance Single 500m"));
		// After this tab switch only repeat workouts are listed, so the single 300 s workout is
		// gone.
		WorkoutScreens.tab(host, R.id.tbTabMain, 1, 4); // REPEAT
		assertNull(host.find("Workout Time Single 300s"));
		assertNull(host.find("Workout Time Repeat Inf Rest 60s 60r"));
		host.tap("Workout Time Repeat Inf 60s");
		// the session took the workout and shows it, then asks for the sensors (none here)
		assertTrue(host.top() instanceof ActivityConnsCheck);
		// The connection check sits on top of the session on the host's stack, so the session is
		// the second-to-last entry.
		ActivitySession session = (ActivitySession) host.stack.get(host.stack.size() - 2).get();
		assertEquals("Workout_Time_Repeat_Inf_60s.wo_biorower", chosen(host).fileName);
		// The header shows the workout's first interval: the 60 s interval appears as 1:00.
		assertEquals("INTERVAL 1 1:00", ((TextView) session.findViewById(R.id.tvHeaderInterval)).getText().toString());

		assertTrue(host.back() instanceof ActivityMain);
		host.tap("WORKOUT");
		host.tap("RECENT");
		assertNotNull(host.find("RECENT WORKOUTS"));
		assertNotNull(host.find("Workout Time Repeat Inf 60s"));
		assertNull(host.find("Workout Time Repeat Inf 120s"));
		host.back();

		// The chosen workout is cleared first, so the next assertion proves that LAST WORKOUT sets
		// it anew rather than leaving the earlier value in place.
		WorkoutScreens.app(host).service.deviceListener.sessionB.sequence = null;
		host.tap("LAST WORKOUT");
		assertTrue(host.top() instanceof ActivityConnsCheck);
		assertEquals("Workout_Time_Repeat_Inf_60s.wo_biorower", chosen(host).fileName);
	}

	private static SessionFile chosen(Host host) {
		return WorkoutScreens.app(host).service.deviceListener.sessionB.sequence;
	}
}
