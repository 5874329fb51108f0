/*
 * Helpers shared by the report tests. mainMenu starts the app; row records laps through the
 * session controller the way sensor frames feed it and then moves the whole session to a chosen
 * start time. saved adds the app's save step, and tab, menu and menuHas press TabView tabs and
 * popup menu entries. row needs the app to be running and leaves the finished session as the
 * controller's current session.
 */
package com.dev.biorower.activities;

import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.widget.PopupMenu;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.app.SessionController2;
import com.dev.biorower.app.workout.Lap;
import com.dev.biorower.app.workout.Session;
import com.dev.biorower.app.workout.TrackPoint;
import com.dev.biorower.connection.ConnectionKey;
import com.dev.biorower.util.ParseUtils;
import com.dev.biorower.views.TabView;

import org.robolectric.shadows.ShadowPopupMenu;

import standin.BleSensors;
import standin.Host;
import standin.RowingMotion;

/** Sessions rowed through the app's own recording path, and the taps the report screens need. */
public class SavedSessions {
	/** The app from its launcher to the main menu (privacy agreement given earlier). */
	static BiorowerApp mainMenu(Host host) {
		host.app.getSharedPreferences("app_settings", 0).edit().putInt("privacy_policy_version_agreed", 1)
				.putInt("session_countdown", 0).commit();
		host.launch(ActivityLauncher.class, null);
		host.tap("START");
		return (BiorowerApp) host.app;
	}

	/**
	 * Rows laps of the given seconds on the sensor pair (24 strokes/min, heart rate 140) as the
	 * device frames deliver them, and stops it as STOP does; the session is dated start.
	 */
	static Session row(BiorowerApp app, long start, double... lapSeconds) {
		SessionController2 session = app.service.deviceListener.session;
		// The controller state is reset first, so each call starts from an empty session rather
		// than extending the last one.
		session.resetSessionState();
		session.startCountdown();
		session.currentSession.device = new ConnectionKey(AppUtils.DeviceModeConfig.connection, 201234);
		session.heartRate = 140;
		session.heartRateTime = ParseUtils.getElapsedMillis();
		RowingMotion motion = new RowingMotion();
		motion.strokeRate = 24;
		for (int lap = 0; lap < lapSeconds.length; lap++) {
			// requestStop is called between laps; row relies on it to split the recording into the
			// lap lengths given.
			if (lap > 0) session.requestStop();
			// 100 samples per second of lap: a 15 s lap is 1500 steps and a 4.5 s lap is 450.
			for (int i = 0; i < lapSeconds[lap] * 100; i++) {
				motion.step();
				session.leftTracker.addSample((float) motion.force, (short) Math.round(motion.angle));
				if (session.rightTracker != null) session.rightTracker.addSample((float) motion.force, (short) Math.round(motion.angle));
				// Every sixth sample (i = 5, 11, ...) event 33 is dispatched, and 34 as well when
				// a right tracker exists.
				if (i % 6 == 5) {
					app.dispatchEvent(33);
					if (session.rightTracker != null) app.dispatchEvent(34);
				}
			}
		}
		session.stopSession(true, false);
		Session s = session.currentSession; // the same rowing, done at start
		// The offset from the real start to the requested one is added to every lap start and
		// track point, so the whole recording moves together.
		long shift = start - s.startTimeMillis;
		s.setStartTime(start);
		for (Lap lap : s.splits) {
			lap.startTime += shift;
			// Lap dates are formatted again in the session's zone after the shift.
			lap.date = Session.formatTimestamp(lap.startTime, s.timeZone);
		}
		for (TrackPoint p : s.splitContext) p.timestampUtc += shift;
		return s;
	}

	/** A rowed session saved as the end-of-session SAVE does (file, or upload in server mode). */
	static Session saved(BiorowerApp app, long start, double... lapSeconds) {
		Session s = row(app, start, lapSeconds);
		// uploadSession runs the same save path as SAVE, writing a file in local mode or uploading
		// in server mode.
		app.service.deviceListener.session.uploadSession();
		// In local mode the save ends on the upload's thread (phase 9 ends the session), before a
		// user could start the next row.
		if (AppUtils.isEnabledByDefault)
			assertTrue(BleSensors.waitFor(() -> app.service.deviceListener.uploadSession.phase == 9, 10000));
		return s;
	}

	/** A finger on the tab of a TabView (it draws its own texts) that reads text. */
	static void tab(Host host, int viewId, String text) throws Exception {
		// TabView draws its tabs itself, so there is no child view to tap: the private tabRects
		// array is read by reflection and a touch is sent to the centre of the matching tab.
		TabView tabs = host.top().findViewById(viewId);
		java.lang.reflect.Field f = TabView.class.getDeclaredField("tabRects");
		f.setAccessible(true);
		for (int i = 0; i < tabs.model.getTabCount(); i++) {
			if (!tabs.model.getTabText(i).equals(text)) continue;
			Rect r = ((Rect[]) f.get(tabs))[i];
			Host.touch(tabs, r.centerX(), r.centerY());
			host.settle();
			return;
		}
		throw new AssertionError("no tab " + text);
	}

	/** Picks the entry of the popup menu shown last. */
	public static void menu(Host host, String title) {
		// tapMenu returns false when no entry of the last popup matches the title.
		if (!host.tapMenu(title)) throw new AssertionError("no menu entry " + title);
	}

	static boolean menuHas(String title) {
		// Only the popup shown last is checked, and titles must match exactly.
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		for (int i = 0; i < popup.getMenu().size(); i++)
			if (popup.getMenu().getItem(i).getTitle().toString().equals(title)) return true;
		return false;
	}
}
