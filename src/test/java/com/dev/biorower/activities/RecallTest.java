/*
 * Tests the session recall screens in local mode, where saved sessions are files in the documents
 * folder. Each test calls start with a device mode, which pins the default zone to UTC so shown
 * times are fixed, then rows and saves sessions through SavedSessions and taps through the menus.
 * The tests cover lap paging, page tabs and the settings they store, and the save, row-again and
 * discard choices after a live session. They also cover browsing and deleting saved files, sharing
 * through the file provider, and uploading to Strava and TrainingPeaks. restore puts the zone and
 * the static device-mode config back.
 */
package com.dev.biorower.activities;

import static com.dev.biorower.activities.SavedSessions.mainMenu;
import static com.dev.biorower.activities.SavedSessions.menu;
import static com.dev.biorower.activities.SavedSessions.row;
import static com.dev.biorower.activities.SavedSessions.saved;
import static com.dev.biorower.activities.SavedSessions.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.viewpager.widget.ViewPager;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.R;
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.app.SessionFiles;
import com.dev.biorower.app.workout.Session;
import com.dev.biorower.app.workout.WorkoutStats;
import com.dev.biorower.form.items.ModuleManager.MetricFormatters;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.TimeZone;

import standin.Host;
import standin.ServerStandIn;

/** Recalling, browsing, sharing and uploading the sessions saved on the phone (local mode). */
@RunWith(RobolectricTestRunner.class)
public class RecallTest {
	/**
	 * Sessions are dated at this instant and one day later (+86400000 ms), so list order and the
	 * shown titles are predictable.
	 */
	static final long NOV_14 = 1700000000000L; // 2023-11-14 22:13:20 UTC
	/**
	 * Captured when the test instance is built, before start changes the default, so restore can
	 * put it back.
	 */
	final TimeZone zone = TimeZone.getDefault();
	Host host;
	BiorowerApp app;

	/** The main menu of the app set up for one sensor pair (mode 0) or a single sweep sensor (1). */
	private void start(int deviceMode) {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		// The mode is committed before the Host exists, so the app starts in the requested mode.
		RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", 0).edit().putInt("device_type_mode", deviceMode).commit();
		host = new Host(RuntimeEnvironment.getApplication());
		app = mainMenu(host);
	}

	@After
	public void restore() {
		TimeZone.setDefault(zone);
		// These statics outlive a single test in the same process, so they are put back to 0 and
		// true by hand.
		AppUtils.DeviceModeConfig.modeIndex = 0;
		AppUtils.DeviceModeConfig.isLeftSide = true;
	}

	/**
	 * Each figure is formatted with the same formatter the screen uses and then looked up as exact
	 * text, so the check follows any change in rounding or units.
	 */
	private void showsSummary(WorkoutStats s) {
		assertNotNull(host.find(MetricFormatters.DURATION.formatValue(s.time)));
		assertNotNull(host.find(MetricFormatters.DISTANCE.formatValue(s.distance)));
		assertNotNull(host.find(MetricFormatters.POWER_AVG.formatValue(s.powerAvg)));
		assertNotNull(host.find(MetricFormatters.HEART_RATE_AVG.formatValue(s.heartRateAvg)));
	}

	/**
	 * Index of the visible page of the recall screen's pager, used to check which page a main tab
	 * switched to.
	 */
	private int page() {
		return ((ViewPager) host.top().findViewById(R.id.vpViewPager)).getCurrentItem();
	}

	private String[] files() {
		// Only names ending in .biorower count; sorting makes the order stable, so index 0 is the
		// alphabetically first file.
		String[] names = new File(AppUtils.AppPaths.documentsPath()).list((dir, name) -> name.endsWith(".biorower"));
		Arrays.sort(names);
		return names;
	}

	@Test
	public void recallShowsTheRecordedFiguresByLapAndItsPages() throws Exception {
		start(0);
		Session a = saved(app, NOV_14, 15, 4.5); // the second lap holds under 5 s of signal
		saved(app, NOV_14 + 86400000L, 20);
		host.tap("SESSIONS");
		assertTrue(host.tap("2.") instanceof ActivityRecall); // the list is newest first
		assertNotNull(host.find("Nov 14th 2023 22:13"));
		assertNotNull(host.find("ALL"));
		showsSummary(a.summary);
		// Next steps from ALL to LAP 1 and then LAP 2; with two laps a third press stays on LAP 2,
		// and two Prev presses return to ALL.
		host.tap("#lyBuPartNext");
		assertNotNull(host.find("LAP 1"));
		showsSummary(a.splits.get(0).summary);
		host.tap("#lyBuPartNext");
		host.tap("#lyBuPartNext"); // stays on the last lap
		assertNotNull(host.find("LAP 2"));
		showsSummary(a.splits.get(1).summary);
		host.tap("#lyBuPartPrev");
		host.tap("#lyBuPartPrev");
		assertNotNull(host.find("ALL"));

		tab(host, R.id.tbTabMain, "STROKES");
		assertEquals(1, page());
		// Tapping the scale label doubles the factor from ×1 to ×2, and the new value is stored in
		// the settings at once.
		host.tap("×1");
		assertNotNull(host.find("×2"));
		assertEquals(2f, app.service.settings.getFloat2("graph_recall_strokes_scale", 0), 0);
		host.tap("PARAMETERS");
		host.tap("SPEED");
		host.tap("DONE");
		// Choosing SPEED in the parameters dialog changes the axis label and the stored graph
		// parameter checked next.
		assertNotNull(host.find("Speed [m/s]"));
		assertEquals(1002, app.service.settings.getInt2("param_graph_recall_strokes_2", 0));
		tab(host, R.id.vTabRange, "50");
		assertEquals(0, app.service.settings.getInt2("tab_session_strokes_pos", -1));
		tab(host, R.id.tbTabMain, "BALANCE");
		assertEquals(2, page());
		tab(host, R.id.tbTabMain, "SIGNALS");
		assertEquals(3, page());
		// The 5 s range is stored by its id, here 5.
		tab(host, R.id.vTabRange, "5 s");
		assertEquals(5, app.service.settings.getInt2("tab_recall_signals_id", 0));
	}

	@Test
	public void aSingleOarSessionHasAStrokePage() throws Exception {
		// Mode 1 uses a single oar, so the page order differs: STROKE is page 2, where the pair
		// mode has BALANCE.
		start(1);
		Session s = saved(app, NOV_14, 15, 12);
		host.tap("SESSIONS");
		host.tap("1.");
		showsSummary(s.summary);
		tab(host, R.id.tbTabMain, "STROKE");
		assertEquals(2, page());
		tab(host, R.id.tbTabMain, "SIGNALS");
		host.tap("#lyBuPartNext");
		assertNotNull(host.find("LAP 1"));
		showsSummary(s.splits.get(0).summary);
	}

	@Test
	public void afterALiveSessionSaveRowAgainOrDiscard() throws Exception {
		start(0);
		// row leaves the finished session in memory without saving it, as a just-stopped live
		// session.
		Session live = row(app, System.currentTimeMillis(), 15);
		app.service.deviceListener.sessionC.enabled = false; // as the session screen opens it
		// The recall screen is launched directly: its first button reads SAVE until the session is
		// stored and ROW AGAIN afterwards.
		Activity recall = host.launch(ActivityRecall.class, null);
		host.tap("#lyBu0"); // SAVE
		assertEquals(1, files().length);
		// The written file is read back, and its distance must match the rowed session exactly.
		assertEquals(live.summary.distance, SessionFiles.loadSession(new File(AppUtils.AppPaths.documentsPath(), files()[0])).summary.distance, 0);
		host.tap("#lyBu0"); // ROW AGAIN
		assertTrue(host.top() instanceof ActivityMain);
		assertEquals(12, shadowOf(recall).getResultCode()); // row again, after a reconnect (no sensors here)

		// A second live session, started a minute later, is used for the discard path.
		row(app, System.currentTimeMillis() + 60000, 15);
		recall = host.launch(ActivityRecall.class, null);
		host.tap("#lyBu1"); // the bin
		// NO keeps both the session and the screen; DISCARD then closes the screen without
		// writing, so the file count stays at 1.
		host.tap("NO");
		assertTrue(host.top() == recall);
		host.tap("#lyBu1");
		host.tap("DISCARD");
		assertTrue(recall.isFinishing());
		assertEquals(1, files().length);
	}

	@Test
	public void browseStoredSessionsAndDeleteOne() {
		start(0);
		saved(app, NOV_14, 15);
		saved(app, NOV_14 + 86400000L, 15);
		// The names are sorted, so both[1] is the later session, which the list shows first as 1.
		String[] both = files();
		host.tap("SESSIONS");
		host.tap("1.");
		assertNotNull(host.find("Nov 15th 2023 22:13"));
		assertFalse(host.find("#lyBu3").isEnabled()); // no newer session
		host.tap("#lyBu4");
		assertNotNull(host.find("Nov 14th 2023 22:13"));
		assertFalse(host.find("#lyBu4").isEnabled()); // no older one
		host.tap("#lyBu3");
		assertNotNull(host.find("Nov 15th 2023 22:13"));

		host.tap("#lyBu1");
		assertNotNull(host.find("Delete the session " + both[1] + "?"));
		host.tap("CANCEL");
		assertEquals(2, files().length);
		host.tap("#lyBu1");
		// Confirming deletes the newer file and returns to the reports list, which then holds only
		// the older session.
		assertTrue(host.tap("OK") instanceof ActivityReports);
		assertEquals(Arrays.asList(both[0]), Arrays.asList(files()));
		assertNotNull(host.find("1."));
		assertNull(host.find("2."));
	}

	@Test
	public void shareAndSendTheSessionFileThroughTheFileProvider() throws Exception {
		start(0);
		// The send-report preference is turned on before the actions menu is opened.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_session_send_report", true).commit();
		Session s = saved(app, NOV_14, 15, 12);
		host.tap("SESSIONS");
		host.tap("1.");
		// Cleared so the first handed-out intent is the report mail and the second is the share.
		host.handedOut.clear();
		host.tap("#lyBu2");
		menu(host, "SEND REPORT");
		// Each handed-out intent is a chooser, and the intent it offers sits in its EXTRA_INTENT.
		Intent mail = host.handedOut.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("session-reports@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The subject ends with the device number the session was rowed with, 201234 as set in
		// SavedSessions.row.
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" 201234"));
		// The body shows the start in UTC, because start set the default zone.
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("November 14, 2023 22:13:20"));
		host.tap("#lyBu2");
		menu(host, "SHARE");
		Intent share = host.handedOut.get(1).getParcelableExtra(Intent.EXTRA_INTENT);
		Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
		// Mail and share attach the same content URI from the app's provider, and reading it back
		// yields the whole session with both laps.
		assertEquals(mail.getParcelableExtra(Intent.EXTRA_STREAM), uri);
		assertEquals("com.dev.biorower.provider", uri.getAuthority());
		Session sent = SessionFiles.readSession(app.getContentResolver().openInputStream(uri));
		assertEquals(2, sent.splits.size());
		assertEquals(s.summary.distance, sent.summary.distance, 0);
		assertEquals(s.splitContext.size(), sent.splitContext.size());
	}

	@Test
	public void uploadToStravaAndTrainingPeaksLinksThemFirst() throws Exception {
		start(0);
		// This server is started for this test only; the finally block stops it even when an
		// assertion fails.
		ServerStandIn server = ServerStandIn.start(0);
		try {
			server.applyTo(app.getSharedPreferences("app_settings", 0));
			Session s = saved(app, NOV_14, 15, 12);
			host.tap("SESSIONS");
			host.tap("1.");
			// Each service is linked first: its connect screen opens, the server answers the
			// authorize page, and two OK dialogs follow before the next round.
			for (String service : new String[] {"strava", "tp"}) {
				host.tap("#lyBu2");
				menu(host, service.equals("strava") ? "UPLOAD TO STRAVA" : "UPLOAD TO TRAININGPEAKS");
				Activity connect = host.top();
				assertTrue(connect instanceof ActivityStravaConnect || connect instanceof ActivityTPConnect);
				server.answerAuthorizePage(connect, true);
				host.settle();
				assertTrue(host.top() instanceof ActivityRecall);
				host.tap("OK"); // ... account is connected.
				host.tap("OK"); // The session was uploaded to ...
			}
			assertEquals(1, server.uploadsToStrava().size());
			assertEquals(1, server.uploadsToTrainingPeaks().size());
			String tcx = server.uploadsToTrainingPeaks().get(0).text();
			assertEquals(tcx, server.uploadsToStrava().get(0).text());
			// Splitting on a marker gives one more piece than there are occurrences, hence the
			// minus one. The file holds two laps and one Trackpoint per track point of the
			// session.
			assertEquals(2, tcx.split("<Lap ").length - 1);
			assertEquals(s.splitContext.size(), tcx.split("<Trackpoint>").length - 1);
			// Linking stored a token for each service in the app settings.
			assertFalse(app.service.settings.getString2("strava_token", "").isEmpty());
			assertFalse(app.service.settings.getString2("tp_token", "").isEmpty());
			host.tap("#lyBu2"); // the file now says where it went: no more upload entries
			assertFalse(SavedSessions.menuHas("UPLOAD TO STRAVA") || SavedSessions.menuHas("UPLOAD TO TRAININGPEAKS"));
			assertTrue(SessionFiles.loadSession(new File(AppUtils.AppPaths.documentsPath(), files()[0])).uploadedToStrava);
		} finally {
			server.stop();
		}
	}
}
