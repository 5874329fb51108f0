/*
 * Checks which workouts each list source offers once the service has installed the built-in
 * workouts. start() binds the service and runs the main looper, so that installation is done
 * before the tests add files. The tests then write custom files, mark favourites through
 * calibrationFiles, and add recent rows to the database. Lists are filled only by loadFiles and
 * reloadList, so each test calls them after everything else is in place, then compares file names
 * and flags.
 */
package com.dev.biorower.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.app.workout.SessionFile;
import com.dev.biorower.app.workout.WorkoutData;
import com.dev.biorower.app.workout.WorkoutStep;
import com.dev.biorower.app.workout.WorkoutStorage;
import com.dev.biorower.database.RecentWorkouts;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Host;

/**
 * The workouts each list source offers: time and distance lists by the file name's prefix, the
 * custom lists, the recent and favourite lists from the database for files that still exist.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutFileManagerTest {
	/** Binds the service as the first screen does (which installs the built-in workouts). */
	public static BiorowerApp start(BiorowerApp app) {
		new Host(app);
		app.connectService(app, new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {}
			public void onServiceDisconnected(ComponentName name) {}
		});
		// Idling the main looper delivers the bind and runs the work it posted, so app.service and
		// the built-in files exist on return.
		shadowOf(Looper.getMainLooper()).idle();
		return app;
	}

	private static TreeSet<String> names(List<SessionFile> files) {
		TreeSet<String> names = new TreeSet<>();
		// Drops the extension so expected strings hold bare names; the TreeSet sorts them as
		// strings, which is why 1200s comes before 300s.
		for (SessionFile file : files) names.add(file.fileName.replace(".wo_biorower", ""));
		return names;
	}

	private static String custom(BiorowerApp app, int type, float value) {
		WorkoutData workout = new WorkoutData("", type, 1);
		// Type 102 files its step as type 2, yet the exported name takes Varied from the workout
		// type, as the custom-list check shows.
		workout.intervals.add(new WorkoutStep(type == 102 ? 2 : type, value, 1, 0, 0));
		return WorkoutStorage.exportWorkout(app, workout, true).getName();
	}

	@Test
	public void timeDistanceAndCustomListsFollowTheNamePrefix() throws Exception {
		BiorowerApp app = start((BiorowerApp) RuntimeEnvironment.getApplication());
		DeviceController dc = app.service.deviceListener;
		custom(app, 1, 60);
		custom(app, 2, 500);
		custom(app, 102, 250);
		// Mine has no recognised prefix, so it shows only in the custom list; notes.txt lacks the
		// workout extension, so it shows in no list.
		new File(WorkoutStorage.getWorkoutDirectory(), "Mine.wo_biorower").createNewFile();
		new File(WorkoutStorage.getWorkoutDirectory(), "notes.txt").createNewFile();
		// Marks this one built-in file, so it alone comes back with isValid set.
		dc.calibrationFiles.saveSetting("Workout_Time_Repeat_Inf_Rest_60s_60r.wo_biorower", false);
		dc.calibrationFiles.reloadList();
		// Loaded only now, after the custom files and the mark exist.
		dc.workoutFileManager.loadFiles();

		assertEquals("[Workout_Time_Single_1200s, Workout_Time_Single_1800s, Workout_Time_Single_300s, Workout_Time_Single_600s]",
				names(dc.workoutFileManager.singleTimeWorkouts).toString());
		assertEquals("[Workout_Time_Repeat_Inf_120s, Workout_Time_Repeat_Inf_300s, Workout_Time_Repeat_Inf_60s]",
				names(dc.workoutFileManager.timeRepeatWorkouts).toString());
		assertEquals("[Workout_Time_Repeat_Inf_Rest_120s_60r, Workout_Time_Repeat_Inf_Rest_300s_120r, Workout_Time_Repeat_Inf_Rest_60s_60r]",
				names(dc.workoutFileManager.timeRepeatRestWorkouts).toString());
		assertEquals(4, dc.workoutFileManager.singleDistanceWorkouts.size());
		assertEquals(3, dc.workoutFileManager.distanceRepeatWorkouts.size());
		assertEquals(3, dc.workoutFileManager.distanceRepeatRestWorkouts.size());
		assertEquals("[Mine, Workout_Custom_Distance_Single_500m, Workout_Custom_Time_Single_60s, Workout_Custom_Varied_Single_250m]",
				names(dc.workoutFileManager.customWorkouts).toString());
		assertEquals("[Workout_Custom_Time_Single_60s]", names(dc.workoutFileManager.customTimeWorkouts).toString());
		assertEquals("[Workout_Custom_Distance_Single_500m]", names(dc.workoutFileManager.customDistanceWorkouts).toString());
		// 4 + 3 + 3 built-in time files and as many distance files make 20, plus the 4 custom ones
		// gives 24; notes.txt is not counted.
		assertEquals(24, dc.workoutFileManager.allWorkouts.size());
		for (SessionFile file : dc.workoutFileManager.allWorkouts) {
			// only custom workouts can be edited and deleted; the star marks the favourite
			assertEquals(file.fileName, file.fileName.startsWith("Workout_Time") || file.fileName.startsWith("Workout_Distance"), !file.isOpen);
			assertEquals(file.fileName, file.fileName.startsWith("Workout_Time_Repeat_Inf_Rest_60s"), file.isValid);
		}
	}

	@Test
	public void recentAndFavouriteListsHoldExistingFilesOnly() {
		BiorowerApp app = start((BiorowerApp) RuntimeEnvironment.getApplication());
		DeviceController dc = app.service.deviceListener;
		String mine = custom(app, 1, 90);
		// Three recent rows: a built-in file, one whose file is never written, and the custom
		// file; the custom file carries the largest last value and is expected first in the list.
		RecentWorkouts.upsert(app.service.database, "Workout_Time_Single_600s.wo_biorower", false, 1000);
		RecentWorkouts.upsert(app.service.database, "Gone.wo_biorower", true, 2000);
		RecentWorkouts.upsert(app.service.database, mine, true, 3000);
		dc.calibrationFiles.saveSetting(mine, true);
		dc.calibrationFiles.saveSetting("Gone.wo_biorower", true);
		dc.calibrationFiles.reloadList();
		dc.recordingFileManager.loadFiles();

		// Only two of the three rows come back as files, with the custom file first, open and
		// valid.
		assertEquals(2, dc.recordingFileManager.files.size());
		SessionFile recent = dc.recordingFileManager.files.get(0);
		assertEquals(mine, recent.fileName);
		assertTrue(recent.isOpen && recent.isValid);
		assertFalse(dc.recordingFileManager.files.get(1).isValid);
		// Both favourites were saved, but only the custom file exists, so the favourite list holds
		// one entry.
		assertEquals(1, dc.calibrationFiles.loadedFiles.size());
		ArrayList<Checkpoint> rows = new ArrayList<>();
		RecentWorkouts.loadRecent(app.service.database, rows);
		assertEquals(2, rows.size());

		// a picked file name is looked up in the list of the source shown
		dc.workoutFileManager.selectedType = 4;
		assertSame(recent, dc.workoutFileManager.findWorkout(mine));
		assertNull(dc.workoutFileManager.findWorkout("Workout_Time_Single_600s.wo_biorower"));
		dc.workoutFileManager.selectedType = 5;
		assertSame(dc.calibrationFiles.loadedFiles.get(0), dc.workoutFileManager.findWorkout(mine));
	}
}
