/*
 * Drives the workouts screens through a Host, starting at the main menu. It writes one 90 s custom
 * workout file and deletes it from the CUSTOM list only on a second press confirmed with OK. It
 * then stars and unstars a DISTANCE workout and checks that the FAVOURITES entry of the workouts
 * menu appears and disappears with it.
 */
package com.dev.biorower.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dev.biorower.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

/** Job 4: a workout is deleted only after the confirmation; the star adds and removes favourites. */
@RunWith(RobolectricTestRunner.class)
public class ActivityWorkoutsListTest {
	@Test
	public void deleteAfterConfirmationAndFavouritesFollowTheStar() {
		Host host = WorkoutScreens.mainMenu();
		File file = WorkoutScreens.customWorkout(host, 90);
		String name = "Workout Custom Time Single 90s";
		host.tap("WORKOUT");
		host.tap("CUSTOM");
		// The row is found by its shown name and its delete control is pressed. The prompt names
		// the workout by its duration, 90 s shown as 1:30, not by its file name.
		WorkoutScreens.press(host, WorkoutScreens.rowButton(host, name, R.id.lyDelete));
		assertNotNull(host.find("Delete the workout Time 1:30?"));
		host.tap("CANCEL");
		assertTrue(file.exists());
		// CANCEL left the file on disk, so the same row is still listed and can be pressed again.
		WorkoutScreens.press(host, WorkoutScreens.rowButton(host, name, R.id.lyDelete));
		host.tap("OK");
		assertFalse(file.exists());
		assertNull(host.find(name));
		assertNotNull(host.find("No workouts"));
		host.back();

		// No workout is starred yet, so the menu offers no FAVOURITES entry.
		assertNull(host.find("FAVOURITES"));
		host.tap("DISTANCE");
		WorkoutScreens.press(host, WorkoutScreens.rowButton(host, "Workout Distance Single 2000m", R.id.lyFavourite));
		host.back();
		host.tap("FAVOURITES");
		assertNotNull(host.find("FAVOURITE WORKOUTS"));
		assertNotNull(host.find("Workout Distance Single 2000m"));
		assertNull(host.find("Workout Distance Single 500m"));
		host.back();

		host.tap("DISTANCE");
		// Pressing the same star again removes the only favourite, so the menu entry disappears
		// once more.
		WorkoutScreens.press(host, WorkoutScreens.rowButton(host, "Workout Distance Single 2000m", R.id.lyFavourite));
		host.back();
		assertNull(host.find("FAVOURITES"));
	}
}
