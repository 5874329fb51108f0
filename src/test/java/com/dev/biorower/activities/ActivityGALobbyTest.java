/*
 * Plays the host side of a group session against the Rowing fixture. A GroupHost on two free ports
 * announces itself, and the menu gains GROUP ACTIVITY. The lobby then connects, and numbered
 * messages from the host open, count down, run, end and stop the session. setUp points the
 * fixture's prefs at the GroupHost before start so the app looks for that host, and tearDown stops
 * both. Every step waits with until and a deadline, because the app answers on its own threads.
 */
package com.dev.biorower.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dev.biorower.app.workout.WorkoutStats;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GroupHost;

/** Group activity: a host on the LAN finds the rower, opens its session and commands it. */
@RunWith(RobolectricTestRunner.class)
public class ActivityGALobbyTest {
	Rowing r;
	GroupHost lan;

	@Before
	public void setUp() throws Exception {
		r = new Rowing(true);
		lan = new GroupHost(GroupHost.freePort(), GroupHost.freePort());
		lan.applyTo(r.prefs);
	}

	@After
	public void tearDown() {
		lan.stop();
		r.stop();
	}

	@Test
	public void hostAnnouncesLinksOpensTheSessionStartsAndStopsIt() throws Exception {
		r.start();
		// Before announce the item is absent, so its later appearance can only come from the
		// host's announcement.
		assertNull(r.host.find("GROUP ACTIVITY"));
		lan.announce();
		r.until("the group activity item", () -> r.host.find("GROUP ACTIVITY") != null, 5000);
		r.host.tap("GROUP ACTIVITY");
		// settle runs inside the wait so pending screen changes are processed before top is read;
		// both the lobby and isSideReady must hold at once.
		r.until("the lobby, connected", () -> { r.host.settle(); return r.host.top() instanceof ActivityGALobby && r.app.service.deviceListener.isSideReady(); }, 20000);
		assertNotNull(r.host.find("GROUP ACTIVITY LOBBY"));
		// connect is retried inside the wait until it succeeds and the app also reports the socket
		// link active; only then are messages sent.
		r.until("the host's link", () -> lan.connect() && r.app.service.deviceListener.isSocketLinkActive(), 5000);
		lan.send(51, "\"type\":1");
		r.until("the session opened by the host", () -> { r.host.settle(); return r.host.top() instanceof ActivitySession; }, 5000);
		// The session opened by message 51 must be in mode 101, set by the host rather than chosen
		// on the app.
		assertEquals(101, r.session().sessionMode);
		lan.send(52, "\"countdown\":2000");
		r.until("the host's countdown", () -> r.session().isCountingDown(), 3000);
		assertEquals(2000, r.session().countdownMillis);
		lan.send(54, ""); // the race runs
		// Waiting for at least four strokes makes sure several frames arrive under 81 before the
		// end message.
		r.until("rowing", () -> r.session().isInProgress() && r.session().currentSession.summary.strokeCount >= 4, 15000);
		r.until("the strokes sent to the host during the race", () -> !lan.received(81).isEmpty(), 5000);
		lan.send(57, ""); // end: the session stops and is recalled
		r.until("the recall screen", () -> r.host.settle() instanceof ActivityRecall, 10000);
		assertTrue(r.session().isEnded() && r.session().resultCode == 2);
		// every stroke reached the host, and the last frame's summary is the saved session's
		WorkoutStats saved = r.session().currentSession.summary;
		List<JSONObject> sent = lan.received(81);
		// Strokes are summed over every frame, so a stroke dropped or sent twice makes the total
		// differ from the saved stroke count.
		int strokes = 0;
		for (JSONObject o : sent) strokes += o.getJSONArray("strokes").length();
		assertEquals((int) saved.strokeCount, strokes);
		// Only the last frame's summary is compared, since earlier ones describe the session part
		// way through.
		JSONObject summary = sent.get(sent.size() - 1).getJSONObject("summary");
		assertEquals((int) saved.strokeCount, summary.getInt("scnt"));
		assertEquals(saved.distance, summary.getDouble("dist"), 1e-5);
		lan.send(58, "");
		// After 58 the session controller's state must reach 7; received(0) then shows messages
		// under 0 still reached the host.
		r.until("the host's stop", () -> r.app.service.deviceListener.sessionController.state == 7, 3000);
		assertFalse(lan.received(0).isEmpty()); // the app keeps the link alive
	}
}
