/*
 * Feeds a synthetic rower's 100 Hz force and angle samples into a PulseTracker and collects the
 * length of each stroke range it reports. On every sixth sample the boundaries are updated, but
 * only while no range is held. A newly found range is then measured, and beginAtEnd makes the next
 * search start from its end.
 */
package com.dev.biorower.app.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import standin.RowingMotion;

/** Stroke detection on the oar sensor stand-in's samples, as DeviceController feeds them (force, angle + 90). */
public class PulseTrackerTest {
	/** Stroke ranges (catch to catch) found in the given seconds of rowing at the given rate. */
	private static List<Integer> strokes(double rate, double seconds) {
		RowingMotion motion = new RowingMotion();
		motion.strokeRate = rate;
		PulseTracker tracker = new PulseTracker(RingBuffer.defaultSize());
		List<Integer> lengths = new ArrayList<>();
		for (int i = 0; i < seconds * 100; i++) {
			motion.step();
			tracker.addSample((float) motion.force, (short) Math.round(motion.angle));
			// The short-circuit order matters: updateBoundaries runs only while no range is held,
			// and rangeLength is read only once it reports a new one.
			if (i % 6 == 5 && !tracker.hasRange() && tracker.updateBoundaries() && tracker.hasRange()) {
				lengths.add(tracker.rangeLength());
				tracker.beginAtEnd();
			}
		}
		return lengths;
	}

	@Test
	public void eachStrokeIsOneRangeAsLongAsTheStroke() {
		List<Integer> at30 = strokes(30, 20);
		// 20 s at 30 strokes/min is 10 strokes, so 8 to 10 found ranges are accepted.
		assertTrue("strokes " + at30, at30.size() >= 8 && at30.size() <= 10);
		// The first range is left out of the length check; at 30 strokes/min each later one is 60
		// / 30 s * 100 = 200 samples, give or take 6.
		for (int length : at30.subList(1, at30.size())) assertEquals(200, length, 6); // 2 s at 100 Hz
		List<Integer> at40 = strokes(40, 20);
		assertTrue("strokes " + at40, at40.size() >= 11 && at40.size() <= 13);
		// At 40 strokes/min a stroke is 60 / 40 s * 100 = 150 samples, and 20 s hold about 13
		// strokes.
		for (int length : at40.subList(1, at40.size())) assertEquals(150, length, 6);
	}

	@Test
	public void restingOarGivesNoStroke() {
		// A rate of 0 keeps the oar still, so no range is ever found.
		assertEquals(0, strokes(0, 10).size());
	}
}
