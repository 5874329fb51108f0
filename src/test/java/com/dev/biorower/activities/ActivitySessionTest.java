/*
 * Rows full sessions through the Rowing fixture, which owns the app, its host and the sensor pair.
 * It is created before each test and stopped after. Each test opens a job from the main menu and
 * waits with connected for the session screen. It then uses lyBu0 and lyBu1 to start, pause,
 * resume and stop. Checks compare on-screen values with the session's own data under r.session(),
 * so shown and stored results must agree. Waits carry deadlines because strokes arrive on sensor
 * threads.
 */
package com.dev.biorower.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.R;
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.app.PreferencesStore;

import standin.BleSensors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.view.View;
import android.widget.EditText;

import com.dev.biorower.app.workout.ScaleModel;
import com.dev.biorower.app.workout.TrackPoint;
import com.dev.biorower.app.workout.WorkoutData;
import com.dev.biorower.app.workout.WorkoutStep;
import com.dev.biorower.app.workout.WorkoutStorage;

import java.io.File;

/** The rowing jobs from the main menu: free row, pace row, workout row, and a link lost mid-row. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySessionTest {
	Rowing r;

	@Before
	public void setUp() throws Exception {
		r = new Rowing(true);
	}

	@After
	public void tearDown() {
		r.stop();
	}

	@Test
	public void freeRowShowsLiveValuesPausesAndIsSavedThenRecalled() {
		r.start().host.tap("ROW");
		ActivitySession screen = r.connected();
		assertNotNull(r.host.find("Press play to start"));
		// lyBu0 starts the session here; the same button pauses and resumes it further down.
		r.host.tap("#lyBu0");
		r.until("rowing", () -> r.session().isInProgress(), 5000);
		r.until("five strokes", () -> r.session().currentSession.currentSplit.strokes.size() >= 5, 15000);

		// top values: the stroke rate rowed, the belt's heart rate, the rower page's power and distance
		int rate = Integer.parseInt(r.text(R.id.tvValueSRate));
		// 38 to 42 brackets the 40 strokes a minute the sensors row, allowing for rounding over a
		// few strokes.
		assertTrue("stroke rate " + rate, rate >= 38 && rate <= 42);
		assertTrue(Integer.parseInt(r.text(R.id.tvValueHR)) > 60);
		assertTrue(r.host.find("BALANCE") != null && Double.parseDouble(r.text(R.id.tvValueDistance)) > 0.01);
		// the picker of the top values: the first one becomes calories, and stays so
		r.host.tap("#tvValueSRate");
		r.host.tap("CAL");
		r.host.tap("DONE");
		assertEquals("CAL [kcal]", r.text(R.id.tvHeaderSRate));
		// The choice is stored under the first topCustomParams key as 1007, so it outlives the
		// screen.
		assertEquals(1007, r.app.service.settings.getInt2(PreferencesStore.topCustomParams[0], 0));
		// the sub-screen pages follow the tabs
		WorkoutScreens.tab(r.host, R.id.tbTabMain, 1, 5);
		assertEquals(1, screen.pager.getCurrentItem());
		// the custom page shows its parameters; one of them is changed with the picker
		assertNotNull(r.host.find("PACE [/500m]"));
		r.host.tap("SR [spm]");
		r.host.tap("Change");
		r.host.tap("HR MAX");
		r.host.tap("DONE");
		// Exactly one key across all custom pages holds 2012, so the picker replaced one parameter
		// rather than adding a copy.
		assertEquals(1, java.util.Arrays.stream(PreferencesStore.customParams).flatMap(java.util.Arrays::stream)
				.filter(k -> r.app.service.settings.getInt2(k, 0) == 2012).count());
		WorkoutScreens.tab(r.host, R.id.tbTabMain, 2, 5);
		WorkoutScreens.tab(r.host, R.id.tbTabMain, 4, 5);
		assertEquals(4, screen.pager.getCurrentItem());

		r.host.tap("#lyBu0");
		assertTrue(r.session().isPaused());
		assertNotNull(r.host.find("Paused"));
		// The count and time are captured before the wait so the checks below compare against the
		// moment of pausing.
		float strokes = r.session().currentSession.summary.strokeCount;
		String time = r.text(R.id.tvValueTime);
		// A condition that is never true makes this a 1.5 s sleep, one stroke's length at 40 a
		// minute, so a stroke would show if pausing failed.
		BleSensors.waitFor(() -> false, 1500);
		assertEquals(strokes, r.session().currentSession.summary.strokeCount, 0);
		assertEquals(time, r.text(R.id.tvValueTime));
		r.host.tap("#lyBu0");
		assertTrue(r.session().isInProgress());
		r.until("a stroke after the pause", () -> r.session().currentSession.summary.strokeCount > strokes, 5000);

		r.host.tap("#lyBu1");
		// lyBu1 stops the session, which is saved before the recall screen opens.
		r.until("the recall screen", () -> r.host.settle() instanceof ActivityRecall, 15000);
		assertNotNull(r.host.find("SR AVG"));
		// The single session must give one .biorower file over 100 bytes and one .tcx export.
		File[] saved = new File(AppUtils.AppPaths.documentsPath()).listFiles((d, n) -> n.endsWith(".biorower"));
		assertEquals(1, saved.length);
		assertTrue(saved[0].length() > 100);
		assertEquals(1, new File(AppUtils.AppPaths.exportsPath()).listFiles((d, n) -> n.endsWith(".tcx")).length);
	}

	@Test
	public void paceRowComparesTheSetPaceWithTheRowersOwn() {
		r.start().host.tap("PACE"); // the pace settings screen opens first
		((EditText) r.host.find("#etDistance")).setText("500");
		((EditText) r.host.find("#etTime")).setText("2:00");
		r.host.tap("DONE");
		ActivitySession screen = r.connected();
		assertEquals(View.VISIBLE, screen.paceView.getVisibility());
		// sessionB.timer is the pacer drawn in paceView.
		ScaleModel pacer = r.app.service.deviceListener.sessionB.timer;
		r.host.tap("#lyBu0");
		r.until("four strokes", () -> r.session().isInProgress() && r.session().currentSession.summary.strokeCount >= 4, 15000);
		assertEquals("02:00", pacer.scaleText);
		// The checks run under the device listener's lock so the last stroke and the split summary
		// are read together.
		synchronized (r.app.service.deviceListener) {
			TrackPoint last = r.session().currentSession.currentSplit.strokes.get(r.session().currentSession.currentSplit.strokes.size() - 1);
			// the rower's distance and speed against the pacer at 500 m in 2:00
			assertEquals(r.session().currentSession.currentSplit.summary.distance * 1000, pacer.baseRate, 0.01);
			assertEquals(last.speed, pacer.slope, 0.001);
			// The pacer's speed is 500 m over 120 s, about 4.167 m/s.
			assertEquals(500.0 / 120, pacer.scale, 1e-9);
			assertEquals(r.text(R.id.tvValuePace), pacer.valueText);
		}
		// 40 strokes a minute at 300 N is faster than 2:00/500m: the rower draws ahead
		r.until("the rower leads", () -> pacer.isIncreasing && pacer.rangeText.startsWith("+"), 15000);
		assertTrue(pacer.rangeText, pacer.rangeText.endsWith("m"));
	}

	@Test
	public void workoutIntervalsAdvanceByTimeAndDistanceWithRestThenTheSessionEnds() {
		WorkoutData workout = new WorkoutData("Short", 1, 1);
		workout.intervals.add(new WorkoutStep(1, 6, 1, 0, 30)); // 6 s, then 30 s rest
		workout.intervals.add(new WorkoutStep(2, 40, 1, 0, 0)); // 40 m
		workout.updateType();
		// Exporting the workout puts it under CUSTOM as Short before the menu is opened.
		assertNotNull(WorkoutStorage.exportWorkout((BiorowerApp) RuntimeEnvironment.getApplication(), workout, true));
		r.start().host.tap("WORKOUT");
		r.host.tap("CUSTOM");
		r.host.tap("Short");
		r.connected();
		assertTrue(r.text(R.id.tvHeaderInterval).startsWith("INTERVAL 1"));
		r.host.tap("#lyBu0");
		// isSuspended marks the rest that follows the first interval.
		r.until("the rest after 6 s", () -> r.session().isSuspended(), 12000);
		assertNotNull(r.host.find("REST"));
		assertNotNull(r.host.find("40m"));
		// SKIP ends the 30 s rest early so the test need not wait it out.
		r.host.tap("SKIP");
		r.until("the distance interval", () -> r.session().isInProgress(), 3000);
		assertTrue(r.text(R.id.tvHeaderInterval).startsWith("INTERVAL 2"));
		// No tap ends this session: finishing the last interval must end it.
		r.until("40 m rowed and the workout's end", () -> r.session().isEnded(), 20000);
		r.until("the recall screen", () -> r.host.settle() instanceof ActivityRecall, 10000);
		assertTrue(r.session().currentSession.summary.distance >= 0.04f);
		// One split per interval is expected, so the rest must not add a split.
		assertEquals(2, r.session().currentSession.splits.size());
	}

	@Test
	public void lostLinkStopsTheRowAndTheRecallScreenReconnects() {
		r.start().host.tap("ROW");
		r.connected();
		r.host.tap("#lyBu0");
		// currentSession is tested for null first, since it exists only once rowing has begun.
		r.until("six seconds of rowing", () -> r.session().currentSession != null && r.session().currentSession.summary.time > 6, 15000);
		// Powering off pair[1] alone must be enough to end the row.
		r.pair[1].powerOff();
		r.until("the recall screen", () -> r.host.settle() instanceof ActivityRecall, 15000);
		assertNotNull(r.host.find("The connection to the Biorower was lost."));
		assertTrue(r.session().isEnded());
		r.host.tap("OK");
		r.pair[1].powerOn();
		r.host.tap("#lyBu0"); // connect and row again: the connection check opens from the session screen
		ActivitySession screen = r.connected();
		assertNotNull(r.host.find("Press play to start"));
		// 3 is the same secondaryLink state the Bluetooth test waits for after its handshakes.
		assertEquals(3, r.app.service.deviceListener.secondaryLink.state);
	}
}
