/*
 * Helpers the workout tests share: reaching the main menu past the agreement, and touching views
 * that carry no text. Each action ends with host.settle(), so posted work and dialogs are done
 * before the caller checks anything. customWorkout and workoutFile write and locate workout files
 * in the directory WorkoutStorage uses.
 */
package com.dev.biorower.activities;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.app.workout.WorkoutData;
import com.dev.biorower.app.workout.WorkoutStep;
import com.dev.biorower.app.workout.WorkoutStorage;

import java.io.File;

import org.robolectric.RuntimeEnvironment;

import standin.Host;

/** Steps the workout job tests share: the way to the main menu, and a user's hand on views shown without text. */
final class WorkoutScreens {
	private WorkoutScreens() {}

	/** First start: the guide's START, then the privacy agreement as a user agrees to it. */
	static Host mainMenu() {
		Host host = new Host(RuntimeEnvironment.getApplication());
		host.launch(ActivityLauncher.class, null);
		host.tap("START");
		host.tap("I have read and agree to the privacy policy");
		host.tap("I AGREE");
		return host;
	}

	static BiorowerApp app(Host host) {
		return (BiorowerApp) host.app;
	}

	/** The icon button (edit, delete, star) in the list row that shows the text. */
	static View rowButton(Host host, String text, int id) {
		View view = host.find(text);
		while (!(view.getParent() instanceof ListView)) view = (View) view.getParent();
		return view.findViewById(id);
	}

	/** A tap on a view found by id (header icons, row icons): dialog first, as Host.tap. */
	static void press(Host host, View view) {
		view.performClick();
		// Settling after the click lets the work it posted run, so the next find sees the result.
		host.settle();
	}

	static void press(Host host, int id) {
		press(host, host.find(id));
	}

	/** A finger on tab index of count on the tab bar with the id (equal widths; it draws its own labels). */
	static void tab(Host host, int id, int index, int count) {
		View bar = host.top().findViewById(id);
		// Touches the centre of the tab's equal slice: for index 1 of 3 on a 300-pixel bar, x =
		// 300 * 3 / 6 = 150, the middle of the second third.
		Host.touch(bar, bar.getWidth() * (2 * index + 1) / (2f * count), bar.getHeight() / 2f);
		host.settle();
	}

	/** Types into a field of the shown dialog (or screen). */
	static void type(Host host, int id, String text) {
		((EditText) host.find(id)).setText(text);
		host.settle();
	}

	static File workoutFile(String name) {
		return new File(WorkoutStorage.getWorkoutDirectory(), name);
	}

	/** A custom time workout with the given step values (seconds) written where the app keeps workouts. */
	static File customWorkout(Host host, int... seconds) {
		WorkoutData workout = new WorkoutData();
		// Type 1 is the step type that the file tests export as a Custom_Time workout.
		for (int value : seconds) workout.intervals.add(new WorkoutStep(1, value, 1, 0, 0));
		// exportWorkout returns the written file, so callers can open or delete it by its name.
		return WorkoutStorage.exportWorkout(app(host), workout, true);
	}
}
