/*
 * Exercises WorkoutStorage on the Robolectric application. Exporting derives a file name and a
 * display name from the workout's content. Loading parses the JSON back into an equal WorkoutData,
 * and exporting under an existing file name renames or replaces that file. The last test covers
 * files that cannot be read and the built-in set that WorkoutSetLoader writes from the assets,
 * gated by the workout_set_version setting.
 */
package com.dev.biorower.app.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.app.WorkoutFileManagerTest;
import com.dev.biorower.util.ParseUtils;

import java.io.File;
import java.io.FileWriter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Workout files: the name built from the workout, the JSON written and read back, the built-in set. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutStorageTest {
	private final BiorowerApp app = (BiorowerApp) RuntimeEnvironment.getApplication();

	/**
	 * Starts from an empty name, which the first export replaces with one derived from the
	 * content; steps keep the order given.
	 */
	private static WorkoutData workout(int type, int repeat, WorkoutStep... steps) {
		WorkoutData workout = new WorkoutData("", type, repeat);
		for (WorkoutStep step : steps) workout.intervals.add(step);
		return workout;
	}

	@Test
	public void exportNamesTheFileByTheWorkoutAndItReadsBackEqual() {
		WorkoutData varied = workout(102, 3, new WorkoutStep(1, 120, 1, 0, 0), new WorkoutStep(2, 750, 2, 125.5f, 60));
		File file = WorkoutStorage.exportWorkout(app, varied, true);
		// The file name is the display name with spaces turned into underscores, plus the
		// .wo_biorower extension.
		assertEquals("Workout_Custom_Varied_2_Intervals_Repeat_x3_120s.wo_biorower", file.getName());
		assertEquals("Workout Custom Varied 2 Intervals Repeat x3 120s", varied.name);
		// Equality after loading shows every field survives the JSON round trip, including the
		// fractional 125.5f target.
		assertEquals(varied, WorkoutStorage.loadWorkout(file));
		// the same name again is numbered, the first file stays
		assertEquals("Workout_Custom_Varied_2_Intervals_Repeat_x3_120s_1.wo_biorower",
				WorkoutStorage.exportWorkout(app, varied, true).getName());
		// A clash is resolved by appending _1, not by overwriting the first file.
		assertTrue(file.exists());

		WorkoutData endless = workout(2, 0, new WorkoutStep(2, 499.6f, 1, 0, 0));
		// Repeat 0 is named Inf, and the 499.6 step value appears rounded as 500m.
		assertEquals("Workout_Distance_Single_Repeat_Inf_500m.wo_biorower", WorkoutStorage.exportWorkout(app, endless, false).getName());
	}

	@Test
	public void anEditedWorkoutReplacesItsOldFile() {
		WorkoutData edited = workout(1, 1, new WorkoutStep(1, 60, 1, 0, 0));
		File first = WorkoutStorage.exportWorkout(app, edited, true);
		edited.name = "Mine";
		// Passing the file's own name with only the display name changed keeps the same File and
		// rewrites its content.
		assertEquals(first, WorkoutStorage.exportWorkoutNamed(app, edited, true, first.getName()));
		assertEquals("Mine", WorkoutStorage.loadWorkout(first).name);

		edited.intervals.get(0).value = 90;
		File second = WorkoutStorage.exportWorkoutNamed(app, edited, true, first.getName());
		assertEquals("Workout_Custom_Time_Single_90s.wo_biorower", second.getName());
		// A changed step changes the derived name, so the workout moves to the new file and the
		// old one is deleted.
		assertFalse(first.exists());

		// back to a name another workout has taken: numbered, the other one kept
		File other = WorkoutStorage.exportWorkout(app, workout(1, 1, new WorkoutStep(1, 60, 1, 0, 0)), true);
		edited.intervals.get(0).value = 60;
		File third = WorkoutStorage.exportWorkoutNamed(app, edited, true, second.getName());
		// The name it returns to is now held by other, so _1 is added; the file it came from is
		// still removed.
		assertEquals("Workout_Custom_Time_Single_60s_1.wo_biorower", third.getName());
		assertFalse(second.exists());
		assertEquals("Workout Custom Time Single 60s", WorkoutStorage.loadWorkout(other).name);
	}

	@Test
	public void unreadableFilesLoadAsNullAndTheBuiltInSetInstallsOncePerVersion() throws Exception {
		File dir = new File(WorkoutStorage.getWorkoutDirectory());
		assertNull(WorkoutStorage.loadWorkout(new File(dir, "missing.wo_biorower")));
		dir.mkdirs();
		File bad = new File(dir, "bad.wo_biorower");
		try (FileWriter out = new FileWriter(bad)) {
			out.write("{\"dataVersion\":4,\"name\":\"x\",\"type\":1,\"repeat\":1,\"intervals\":[{\"type\":1,\"value\":60}]}");
		}
		// Well-formed JSON with dataVersion 4 is still expected to load as null.
		assertNull(WorkoutStorage.loadWorkout(bad));

		WorkoutFileManagerTest.start(app); // the first bind installs the set
		// The installed files are compared with the asset list: 20 entries, each a target filename
		// plus a workout.
		JSONArray set = new JSONObject(ParseUtils.readAssetText(app, "Workouts/WorkoutSet.json")).getJSONArray("add");
		assertEquals(20, set.length());
		for (int i = 0; i < set.length(); i++) {
			WorkoutData expected = new WorkoutData();
			expected.readJson(set.getJSONObject(i).getJSONObject("workout"));
			assertEquals(expected, WorkoutStorage.loadWorkout(new File(dir, set.getJSONObject(i).getString("filename"))));
		}
		File builtIn = new File(dir, "Workout_Time_Single_300s.wo_biorower");
		builtIn.delete();
		WorkoutSetLoader.loadWorkoutSet(app);
		// With the set already installed, loading again leaves the deleted file missing; only
		// after workout_set_version is reset to 0 is the set written again.
		assertFalse(builtIn.exists());
		app.service.settings.putInt("workout_set_version", 0);
		WorkoutSetLoader.loadWorkoutSet(app);
		assertTrue(builtIn.exists());
	}
}
