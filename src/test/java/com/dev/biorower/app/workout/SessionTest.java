/*
 * Records a two-lap session through SessionController2, using WorkoutCalculatorTest's start and
 * row helpers. It then checks three round trips: the binary form back to identical bytes, a
 * .biorower export loaded back to the same JSON, and a TCX export parsed as XML and matched
 * against laps and track points. record() changes static state, so restore() reuses
 * WorkoutCalculatorTest's reset after each test.
 */
package com.dev.biorower.app.workout;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.app.DeviceStatusChecker;
import com.dev.biorower.app.SessionController2;
import com.dev.biorower.app.SessionFiles;
import com.dev.biorower.app.UserAccount;
import com.dev.biorower.protocol.message.StrokesMessage;
import com.dev.biorower.util.ParseUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.time.Instant;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import standin.RowingMotion;

/**
 * A session recorded by SessionController2 (two laps of strokes from the synthetic rower) survives
 * its binary form (what the database keeps) byte for byte, its .biorower JSON file reads back to
 * the same JSON, and its TCX export is XML holding the laps and track points at their UTC times.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
	@After
	public void restore() {
		// Calls the other test's @After method directly, so device mode, side, the enabled default
		// and the default time zone return to their saved values.
		new WorkoutCalculatorTest().restoreStatics();
	}

	/** Rows two laps in the given device mode (a rower in Berlin) and stops the session. */
	public static Session record(int deviceMode) {
		BiorowerApp app = WorkoutCalculatorTest.start(deviceMode);
		// The default zone is Berlin while the session runs, yet the TCX times are checked against
		// UTC instants.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		app.service.setCurrentUser(new DeviceStatusChecker(new UserAccount("Ann", "ann@example.com", (byte) 1)));
		SessionController2 session = app.service.deviceListener.session;
		RowingMotion motion = new RowingMotion();
		motion.strokeRate = 24;
		session.startCountdown();
		// Heart rate and its time are set before rowing, so the last TCX track point is expected
		// to carry 140.
		session.heartRate = 140;
		session.heartRateTime = ParseUtils.getElapsedMillis();
		WorkoutCalculatorTest.row(app, motion, 10);
		// While the session runs, requestStop ends the first lap, not the session; the next 7.6 s
		// fill the second lap, and stopSession ends it.
		session.requestStop();
		WorkoutCalculatorTest.row(app, motion, 7.6);
		session.stopSession(false, false);
		return session.currentSession;
	}

	static String json(Session s) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Written and decoded as UTF-8, so the JSON texts of two sessions compare exactly.
		s.writeJsonWithSplitsFile(new PrintStream(out, true, "UTF-8"), null);
		return out.toString("UTF-8");
	}

	static void roundTrips(Session s) throws Exception {
		BiorowerApp app = (BiorowerApp) RuntimeEnvironment.getApplication();
		assertEquals(2, s.splits.size());
		byte[] bytes = s.toBytes();
		Session back = new Session(null);
		back.readBinary(bytes);
		// Re-encoding the session read back must give the same bytes, which covers every field the
		// binary form carries, not just the few compared below.
		assertArrayEquals(bytes, back.toBytes());
		assertEquals(s.splitContext.size(), back.splitContext.size());
		assertEquals(s.summary.distance, back.summary.distance, 0);
		assertEquals(s.splits.get(1).strokes.get(0).power, back.splits.get(1).strokes.get(0).power, 0);

		// The export is built from the controller's primaryTempFile, and loadSession parses the
		// resulting file back into a Session.
		File file = SessionFiles.exportBiorower(app, s, app.service.deviceListener.session.primaryTempFile);
		Session read = SessionFiles.loadSession(file);
		assertEquals(json(s), json(read));
		assertEquals(s.splits.get(1).strokes.size(), read.splits.get(1).strokes.size());

		File tcx = SessionFiles.exportTcx(app, s);
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new FileInputStream(tcx));
		// The TCX holds one Lap per split and one Trackpoint per entry of splitContext, so
		// splitContext holds the points of both laps.
		assertEquals(2, doc.getElementsByTagName("Lap").getLength());
		assertEquals(s.splitContext.size(), doc.getElementsByTagName("Trackpoint").getLength());
		Element lap = (Element) doc.getElementsByTagName("Lap").item(1);
		// Compared in whole seconds; the lap's DistanceMeters must equal the summary distance,
		// kept in kilometres, times 1000.
		assertEquals(s.splits.get(1).startTime / 1000, Instant.parse(lap.getAttribute("StartTime")).getEpochSecond());
		assertEquals(s.splits.get(1).summary.distance * 1000, Float.parseFloat(lap.getElementsByTagName("DistanceMeters").item(0).getTextContent()), 0.01);
		TrackPoint last = s.splitContext.get(s.splitContext.size() - 1);
		Element point = (Element) doc.getElementsByTagName("Trackpoint").item(s.splitContext.size() - 1);
		assertEquals(last.timestampUtc / 1000, Instant.parse(point.getElementsByTagName("Time").item(0).getTextContent()).getEpochSecond());
		// Watts is the rounded power, so 126.4 W is written as "126".
		assertEquals(String.valueOf(Math.round(last.power)), point.getElementsByTagName("Watts").item(0).getTextContent());
		assertEquals("140", ((Element) point.getElementsByTagName("HeartRateBpm").item(0)).getTextContent());
	}

	@Test
	public void dualOarSessionRoundTrips() throws Exception {
		roundTrips(record(0));
	}

	@Test
	public void singleOarSessionRoundTrips() throws Exception {
		roundTrips(record(1));
	}

	/** The strokes a group race host has not had yet, from both laps, go out as one JSON array. */
	@Test
	public void unsentStrokesOfSeveralLapsAreOneJsonArray() throws Exception {
		Session s = record(1);
		JSONObject sent = new JSONObject(new StrokesMessage(s, -1).toJson());
		// The array length must equal lap one's strokes plus lap two's, so strokes from both laps
		// go into one array.
		assertEquals(s.splits.get(0).strokes.size() + s.splits.get(1).strokes.size(), sent.getJSONArray("strokes").length());
	}
}
