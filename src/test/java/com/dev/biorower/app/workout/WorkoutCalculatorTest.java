/*
 * Rows a synthetic rower at 100 samples per second into the session's left tracker, and in dual
 * modes its right tracker too. Every sixth sample it fires events 33 and 34, as device frames
 * would, then checks the track points and summaries the calculator produces. start() stores the
 * device mode and a zero countdown before binding the service, so the controller is built for that
 * mode. restoreStatics undoes the static changes and is also called from SessionTest.
 */
package com.dev.biorower.app.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.app.SessionController2;
import com.dev.biorower.app.WorkoutFileManagerTest;
import com.dev.biorower.util.ParseUtils;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.RowingMotion;

/**
 * Strokes of a synthetic rower (24 strokes/min, 300 N half-sine drive over a 90 degree sweep)
 * reach the session's trackers as the device frames deliver them (events 33/34), and the
 * calculator SessionController2 wires for the device mode turns each into time, rate, power,
 * speed, distance and pace. Work per stroke is 300 N * pi^2/8 rad, so one oar gives
 * 0.85 * 370 / 2.5 s = 126 W.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutCalculatorTest {
	/**
	 * Expected power for one oar, about 126 W: a 300 N half-sine drive over a quarter turn does
	 * 300 * pi^2 / 8 = 370 J; times 0.85 and spread over the 2.5 s stroke at 24 strokes/min, that
	 * is 125.8 W.
	 */
	static final double OAR_POWER = 0.85 * 300 * Math.PI * Math.PI / 8 / 2.5;

	/** The app with its service bound, in the given device mode, with no start countdown. */
	public static BiorowerApp start(int deviceMode) {
		BiorowerApp app = (BiorowerApp) RuntimeEnvironment.getApplication();
		// Written straight into app_settings before binding, so the service reads this mode and no
		// countdown when it starts.
		app.getSharedPreferences("app_settings", 0).edit().putInt("device_type_mode", deviceMode)
				.putInt("session_countdown", 0).commit();
		return WorkoutFileManagerTest.start(app);
	}

	/** Rows for the given seconds; the right oar (dual modes) lags the left by 30 ms. */
	public static void row(BiorowerApp app, RowingMotion motion, double seconds) {
		SessionController2 session = app.service.deviceListener.session;
		// A three-slot ring of past angles: each right sample reads the angle stored three steps
		// earlier before the slot is overwritten, which at 10 ms per step is the 30 ms lag.
		short[] lag = new short[3];
		for (int i = 0; i < seconds * 100; i++) {
			motion.step();
			session.leftTracker.addSample((float) motion.force, (short) Math.round(motion.angle));
			if (session.rightTracker != null) {
				// For the first three steps the ring holds no angles yet, so the right oar sends
				// zero force at the catch angle.
				session.rightTracker.addSample(i < 3 ? 0 : (float) motion.force, i < 3 ? (short) RowingMotion.CATCH : lag[i % 3]);
				lag[i % 3] = (short) Math.round(motion.angle);
			}
			// Every sixth sample (60 ms) the left event, and in dual modes the right one, make the
			// controller take up the new samples.
			if (i % 6 == 5) {
				app.dispatchEvent(33);
				if (session.rightTracker != null) app.dispatchEvent(34);
			}
		}
	}

	static final TimeZone ZONE = TimeZone.getDefault();

	/** Puts back the static state that start() and these tests change. */
	@After
	public void restoreStatics() {
		AppUtils.DeviceModeConfig.modeIndex = 0;
		AppUtils.DeviceModeConfig.isLeftSide = true;
		AppUtils.isEnabledByDefault = true;
		TimeZone.setDefault(ZONE);
	}

	@Test
	public void singleOarStrokesGiveRatePowerSpeedAndPace() {
		BiorowerApp app = start(1);
		SessionController2 session = app.service.deviceListener.session;
		RowingMotion motion = new RowingMotion();
		motion.strokeRate = 24;
		session.startCountdown();
		assertTrue(session.isInProgress());
		session.heartRate = 150;
		session.heartRateTime = ParseUtils.getElapsedMillis();
		// 25.1 s covers just over ten 2.5 s strokes; nine complete ones are expected as track
		// points.
		row(app, motion, 25.1);

		Session s = session.currentSession;
		assertEquals(9, s.splitContext.size());
		float distance = 0, time = 0;
		for (TrackPoint p : s.splitContext) {
			assertEquals(2.5f, p.time, 0.011f);
			assertEquals(24f, p.strokeRate, 0.1f);
			assertEquals(OAR_POWER, p.power, OAR_POWER * 0.05);
			// Speed follows v = (P / 2.8)^(1/3): 126 W gives about 3.56 m/s, and pace500 is then
			// about 500 / 3.56 = 140 s.
			assertEquals(Math.cbrt(p.power / 2.8), p.speed, 1e-4);
			assertEquals(p.speed * p.time, p.distance, 1e-4);
			assertEquals(500, p.pace500 * p.speed, 1e-3);
			assertEquals(150, p.heartRate, 0);
			distance += p.distance;
			time += p.time;
			// distanceTotal must be the running sum of the per-stroke distances.
			assertEquals(distance, p.distanceTotal, 1e-3);
		}
		WorkoutStats sum = s.summary;
		assertEquals(9, (int) sum.strokeCount);
		// The summary distance is kept in kilometres, and pace500Avg is the total time per 500 m
		// of total distance.
		assertEquals(distance / 1000, sum.distance, 1e-5);
		assertEquals(time, sum.time, 1e-3);
		assertEquals(24f, sum.strokeRateAvg, 0.1f);
		assertEquals(500 * time / distance, sum.pace500Avg, 0.01);
		assertEquals(150, sum.heartRateAvg, 1e-3);
	}

	@Test
	public void dualOarsArePairedAndLapsCountTheirOwnStrokes() {
		BiorowerApp app = start(0);
		SessionController2 session = app.service.deviceListener.session;
		// Before the countdown there is no recorder, but dual mode already has a right tracker;
		// startCountdown then builds a DualWorkoutCalculator.
		assertTrue(session.sessionRecorder == null && session.rightTracker != null);
		RowingMotion motion = new RowingMotion();
		motion.strokeRate = 24;
		session.startCountdown();
		assertTrue(session.sessionRecorder instanceof DualWorkoutCalculator);
		row(app, motion, 12.6);
		session.requestStop(); // the LAP button
		row(app, motion, 10);

		Session s = session.currentSession;
		assertEquals(2, s.splits.size());
		int first = s.splits.get(0).strokes.size(), second = s.splits.get(1).strokes.size();
		// 12.6 s and then 10 s of rowing give eight strokes; only their sum is fixed, not how the
		// two laps share them.
		assertEquals(8, first + second);
		float lapDistance = 0;
		for (TrackPoint p : s.splitContext) {
			ExtendedMetrics m = (ExtendedMetrics) p;
			assertEquals(24f, m.strokeRate, 0.5f);
			assertEquals(OAR_POWER, m.powerLeft, OAR_POWER * 0.05);
			assertEquals(OAR_POWER, m.powerRight, OAR_POWER * 0.05);
			assertEquals(m.powerLeft + m.powerRight, m.power, 1e-3);
			// Equal power on both oars puts the balance near 50; the 30 ms lag does not change
			// either oar's power.
			assertEquals(50, m.powerBalance, 3);
			assertEquals(Math.cbrt(m.power / 2.8), m.speed, 1e-4);
			if (s.splits.get(1).strokes.contains(p)) lapDistance += m.distance;
		}
		assertEquals(8, (int) s.summary.strokeCount);
		assertEquals(second, (int) s.splits.get(1).summary.strokeCount);
		assertEquals(lapDistance / 1000, s.splits.get(1).summary.distance, 1e-5);
		// The session's average power is that of both oars, twice one oar's power, within 10 %.
		assertEquals(2 * OAR_POWER, s.summary.powerAvg, OAR_POWER * 0.1);
	}

	/** START tapped again during the countdown starts it over, and the new countdown starts the session. */
	@Test
	public void startDuringTheCountdownStartsItOver() throws Exception {
		BiorowerApp app = start(1);
		// Set after start(), so only countdowns begun from here on use the value 1.
		app.service.settings.putInt("session_countdown", 1);
		SessionController2 session = app.service.deviceListener.session;
		session.startCountdown();
		Thread again = new Thread(session::startCountdown);
		again.start();
		again.join(2000);
		// The second startCountdown runs on its own thread and must return within 2 s, leaving a
		// countdown running.
		assertFalse(again.isAlive());
		assertTrue(session.isCountingDown());
		// Polls up to 300 times at 10 ms, 3 s in all, for the restarted countdown to start the
		// session.
		for (int i = 0; i < 300 && !session.isInProgress(); i++) Thread.sleep(10);
		assertTrue(session.isInProgress());
	}
}
