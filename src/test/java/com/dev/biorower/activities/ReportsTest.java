/*
 * Tests the reports screens in server mode. Before each test a server with one user is started,
 * its address and the user's credentials are written into the app, isEnabledByDefault is turned
 * off and the app is brought to its main menu. Sessions saved through SavedSessions then go to the
 * server instead of to files. The tests compare the server's stored sessions with the rowed ones,
 * check the SUMMARY totals, the HISTORY and PROGRESS graphs and their stored settings, open a
 * session from the list, delete one on the server and upload one to Strava.
 */
package com.dev.biorower.activities;

import static com.dev.biorower.activities.SavedSessions.mainMenu;
import static com.dev.biorower.activities.SavedSessions.menu;
import static com.dev.biorower.activities.SavedSessions.saved;
import static com.dev.biorower.activities.SavedSessions.tab;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.R;
import com.dev.biorower.account.AccountHelper;
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.app.GraphState;
import com.dev.biorower.app.workout.Session;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import standin.Host;
import standin.ServerStandIn;

/** Server mode: saved sessions go to the maker's server, and SESSIONS shows its reports and list. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
	static final String ANN = "ann@row.example";
	/**
	 * One day in milliseconds, used to spread sessions over days and weeks.
	 */
	static final long DAY = 86400000L;
	final TimeZone zone = TimeZone.getDefault();
	ServerStandIn server;
	Host host;
	BiorowerApp app;
	/** A Monday 10:00 UTC about three months back whose week lies in one month. */
	long monday = LocalDate.now(ZoneOffset.UTC).minusMonths(3).withDayOfMonth(1)
			.with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY)).atTime(10, 0).toInstant(ZoneOffset.UTC).toEpochMilli();

	@Before
	public void signedIn() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		server = ServerStandIn.start(0);
		String token = server.addUser(ANN, "secret12", "Ann", "Oar");
		server.applyTo(RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", 0));
		// With this off, SavedSessions.saved skips the wait for the local save; stop sets it back
		// to true.
		AppUtils.isEnabledByDefault = false;
		host = new Host(RuntimeEnvironment.getApplication());
		// The account key is the provider prefix plus the email, matching the credentials saved on
		// the next line.
		host.app.getSharedPreferences("app_settings", 0).edit().putString("curr_user_account", "biorower:" + ANN).commit();
		AccountHelper.saveCredentials(host.app, ANN, "secret12", token);
		app = mainMenu(host);
	}

	@After
	public void stop() {
		AppUtils.isEnabledByDefault = true;
		TimeZone.setDefault(zone);
		server.stop();
	}

	private String title() {
		return ((TextView) host.top().findViewById(R.id.tvDate)).getText().toString();
	}

	@Test
	public void savedSessionsAreOnTheServerAndInItsReports() throws Exception {
		// The Monday is in the first seven days of its month, so days +1 and +3 share its week and
		// month, while +36 falls five weeks and a day later, in the next month. This gives the
		// week and month counts checked under PROGRESS.
		Session[] s = {saved(app, monday + DAY, 15, 12.6), saved(app, monday + 3 * DAY, 20), saved(app, monday + 36 * DAY, 25)};
		// Lets the uploads finish before the server is queried.
		host.settle();
		List<JSONObject> stored = server.sessionsOf(ANN);
		assertEquals(3, stored.size());
		double time = 0, km = 0;
		for (int i = 0; i < 3; i++) {
			assertEquals(s[i].summary.distance, stored.get(i).getJSONObject("summary").getDouble("dist"), 1e-6);
			assertEquals(s[i].splits.size(), stored.get(i).getJSONArray("splits").length());
			time += s[i].summary.time;
			km += s[i].summary.distance;
		}

		host.tap("SESSIONS"); // SUMMARY: the totals of the stored sessions
		// The total seconds are shown as hours:minutes:seconds with the hours fixed at 0; for
		// example 73 s appears as 0:01:13. This holds only while the total stays under an hour.
		assertNotNull(host.find(String.format("0:%02d:%02d", Math.round(time) / 60, Math.round(time) % 60)));
		// The distance sum with two decimals in the US locale, so the decimal mark is a dot.
		assertNotNull(host.find(String.format(Locale.US, "%.2f", km)));
		GraphState graph = app.service.deviceListener.graphState; // HISTORY: one entry a session
		// graphState holds one history sample per session, in the order the server returned them.
		for (int i = 0; i < 3; i++) assertEquals(s[i].summary.distance, graph.mainSeries.distance.samples[i], 1e-6);
		tab(host, R.id.tbTabMain, "HISTORY");
		tab(host, R.id.vTabRange, "YEAR");
		assertTrue(title(), title().matches("[A-Z][a-z]+ \\d{4} - [A-Z][a-z]+ \\d{4}"));
		tab(host, R.id.vTabRange, "WEEK");
		assertTrue(title(), title().matches("[A-Z][a-z]{2} \\d+[a-z]{2} \\d{4} - [A-Z][a-z]{2} \\d+[a-z]{2} \\d{4}"));
		host.tap("×1");
		assertEquals(2f, app.service.settings.getFloat2("reports_history_scale", 0), 0);
		tab(host, R.id.tbTabMain, "PROGRESS"); // one slot per week / month, empty ones between
		// Six week slots hold two sessions in the first week, four empty weeks and one in the
		// sixth; the two month slots hold 2 and 1.
		assertArrayEquals(new double[] {2, 0, 0, 0, 0, 1}, graph.weekSeries.sessionCount.samples, 0);
		assertArrayEquals(new double[] {2, 1}, graph.monthSeries.sessionCount.samples, 0);
		// The toggle switches grouping to months, shows By months and stores 2 in the setting.
		host.tap("By weeks");
		assertNotNull(host.find("By months"));
		assertEquals(2, app.service.settings.getInt2("reports_progress_group_by", 0));

		host.tap("SESSIONS"); // the LIST, newest first, opens a session from the server
		host.tap("1.");
		assertTrue(host.top() instanceof ActivityRecall);
		// The top row is the newest session, so the third one is loaded from the server into the
		// session controller.
		assertEquals(s[2].summary.distance, app.service.deviceListener.session.currentSession.summary.distance, 1e-6);
		assertEquals(s[2].startTimeMillis, app.service.deviceListener.session.currentSession.startTimeMillis);
	}

	@Test
	public void theListDeletesOnTheServerAndUploadsToStrava() throws Exception {
		saved(app, monday, 15);
		saved(app, monday + DAY, 15);
		host.settle();
		// The server returns sessions oldest first, so index 0 is the one that must survive
		// deleting the list's first, newest row.
		long older = server.sessionsOf(ANN).get(0).getLong("ID");
		host.tap("SESSIONS");
		// The first tap opens the reports, and the second switches to the reports' own SESSIONS
		// list.
		host.tap("SESSIONS");
		host.tap("…"); // the first row's actions
		menu(host, "DELETE");
		host.tap("CANCEL");
		assertEquals(2, server.sessionsOf(ANN).size());
		host.tap("…");
		menu(host, "DELETE");
		host.tap("OK");
		assertEquals(older, server.sessionsOf(ANN).get(0).getLong("ID"));
		assertEquals(1, server.sessionsOf(ANN).size());
		assertNull(host.find("2."));

		host.tap("…");
		menu(host, "UPLOAD TO STRAVA");
		assertTrue(host.top() instanceof ActivityStravaConnect);
		server.answerAuthorizePage(host.top(), true);
		host.settle();
		host.tap("OK"); // Your Strava account is connected.
		host.tap("OK"); // The session was uploaded to Strava.
		// Linking stored the Strava token on the server's user, and the upload marked the stored
		// session as uploaded.
		assertFalse(server.user(ANN).tokenStrava.isEmpty());
		assertEquals(1, server.uploadsToStrava().size());
		assertTrue(server.uploadsToStrava().get(0).text().contains("<TrainingCenterDatabase"));
		assertTrue(server.sessionsOf(ANN).get(0).getBoolean("uploaded_strava"));
	}
}
