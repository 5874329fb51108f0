/*
 * Builds a workout on the add screen, then edits an existing one from the custom list. Both the
 * list text and the file WorkoutStorage reads back are checked. WorkoutScreens supplies the main
 * menu, typing into fields, pressing views by id and a prepared custom workout file. The edit test
 * makes the same changes twice. The first pass discards and the second saves, so the file must
 * survive a discard and be replaced on save.
 */
package com.dev.biorower.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dev.biorower.R;
import com.dev.biorower.app.workout.WorkoutData;
import com.dev.biorower.app.workout.WorkoutStep;
import com.dev.biorower.app.workout.WorkoutStorage;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

/**
 * Jobs 2 and 3: a custom interval workout is created, edited and saved from the custom list; a
 * value that is empty or not a time leaves the interval's DONE disabled.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityWorkoutAddTest {
	@Test
	public void createdWorkoutIsWrittenAndListedAndAnEmptyValueIsRefused() {
		Host host = WorkoutScreens.mainMenu();
		host.tap("WORKOUT");
		host.tap("CUSTOM");
		WorkoutScreens.press(host, R.id.lyMenu);
		assertTrue(host.top() instanceof ActivityWorkoutAdd);
		// With no intervals the view lySignIn starts disabled.
		assertFalse(host.top().findViewById(R.id.lySignIn).isEnabled());

		host.tap("ADD INTERVAL");
		WorkoutScreens.type(host, R.id.etValue, "");
		assertFalse(host.dialog().findViewById(R.id.lySignIn).isEnabled());
		// 1:75 has seconds past 59, so it is not a time.
		WorkoutScreens.type(host, R.id.etValue, "1:75");
		assertFalse(host.dialog().findViewById(R.id.lySignIn).isEnabled());
		WorkoutScreens.type(host, R.id.etValue, "2:00");
		// This interval is a time of 2:00, saved below as 120.
		host.tap("DONE");

		host.tap("ADD INTERVAL");
		host.tap("DISTANCE");
		WorkoutScreens.type(host, R.id.etValue, "750");
		host.tap("PACE");
		WorkoutScreens.type(host, R.id.etPace, "2:05");
		host.tap("REST");
		WorkoutScreens.type(host, R.id.etRest, "1:00");
		host.tap("DONE");
		assertNotNull(host.find("750m"));
		assertNotNull(host.find("2:05"));

		host.tap("REPEAT");
		WorkoutScreens.type(host, R.id.etRepeat, "3");
		host.tap("DONE");
		assertTrue(host.top() instanceof ActivityWorkoutsList);
		// The list name is built from the workout's content; the file name below is the same with
		// spaces as underscores.
		assertNotNull(host.find("Workout Custom Varied 2 Intervals Repeat x3 120s"));

		WorkoutData saved = WorkoutStorage.loadWorkout(
				WorkoutScreens.workoutFile("Workout_Custom_Varied_2_Intervals_Repeat_x3_120s.wo_biorower"));
		assertEquals(3, saved.repeat);
		assertEquals(102, saved.type);
		assertEquals(new WorkoutStep(1, 120, 1, 0, 0), saved.intervals.get(0));
		// 750 m at a pace of 2:05, which is 125 s, with a 1:00 rest of 60 s.
		assertEquals(new WorkoutStep(2, 750, 2, 125, 60), saved.intervals.get(1));
	}

	@Test
	public void editedWorkoutIsSavedOrDiscardedOnBack() {
		Host host = WorkoutScreens.mainMenu();
		// The prepared workout has intervals of 60 and 180, which appear as the 1:00 and 3:00 rows
		// edited below.
		File file = WorkoutScreens.customWorkout(host, 60, 180);
		String name = "Workout Custom Time 2 Intervals 60s";
		host.tap("WORKOUT");
		host.tap("CUSTOM");

		for (boolean keep : new boolean[] {false, true}) {
			WorkoutScreens.press(host, WorkoutScreens.rowButton(host, name, R.id.lyEdit));
			assertNotNull(host.find("EDIT WORKOUT"));
			// 3:00 becomes 4:00, then the 1:00 interval is deleted, leaving one interval of 240 s.
			WorkoutScreens.press(host, WorkoutScreens.rowButton(host, "3:00", R.id.lyEdit));
			WorkoutScreens.type(host, R.id.etValue, "4:00");
			host.tap("DONE");
			WorkoutScreens.press(host, WorkoutScreens.rowButton(host, "1:00", R.id.lyDelete));
			assertNotNull(host.find("Delete the interval Time 1:00?"));
			host.tap("OK");
			host.tap("REPEAT");
			// ∞ is saved as a repeat of 0.
			host.tap("∞");
			if (keep) WorkoutScreens.press(host, R.id.lyMenu); // the star: a favourite
			host.back();
			assertNotNull(host.find("Save the changes?"));
			assertTrue(host.tap(keep ? "SAVE" : "DISCARD") instanceof ActivityWorkoutsList);
			// Saving writes under a new name built from the changed content and removes the old
			// file; discarding leaves it with both intervals.
			assertEquals(!keep, file.exists());
			if (!keep) assertEquals(2, WorkoutStorage.loadWorkout(file).intervals.size());
		}
		// Single, Repeat_Inf and 240s follow from one interval, endless repeats and 4:00.
		File edited = WorkoutScreens.workoutFile("Workout_Custom_Time_Single_Repeat_Inf_240s.wo_biorower");
		WorkoutData saved = WorkoutStorage.loadWorkout(edited);
		assertEquals(0, saved.repeat);
		assertEquals(1, saved.intervals.size());
		assertEquals(240, saved.intervals.get(0).value, 0);
		// the list entry follows the file; the workout keeps its name
		assertEquals(edited, WorkoutScreens.app(host).service.deviceListener.workoutFileManager.customWorkouts.get(0).file);
		assertNotNull(host.find(name));
		host.back();
		host.tap("FAVOURITES");
		// The workout appears under FAVOURITES because the star was pressed before saving.
		assertNotNull(host.find(name));
	}
}
