/*
 * Builds a real PagedLabelAxis over a session of empty TrackPoints and reads the three ranges
 * through a helper. Each read follows notifyRangeChanged or viewport.notifyChanged, so the model
 * has recomputed for the current window.
 */
package com.dev.biorower.views.graph;

import static org.junit.Assert.assertEquals;

import com.dev.biorower.app.AppUtils;
import com.dev.biorower.app.calendar.PagedLabelAxis;
import com.dev.biorower.app.workout.Session;
import com.dev.biorower.app.workout.TrackPoint;
import com.dev.biorower.form.items.PlainModule;
import com.dev.biorower.util.IntRange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The ranges GraphView draws from, on the recall strokes chart (PagedLabelAxis over ZoomGraph):
 * computeVisibleX gives the stroke points of a series, computeFullRange the lap labels, and
 * computeXRange the axis ticks; -1..-1 means nothing to draw.
 */
@RunWith(RobolectricTestRunner.class)
public class GraphAxisModelTest {
	/** The chart as RecallStrokesFragment sets it up, over a session with laps of these strokes. */
	static PagedLabelAxis chart(int... lapStrokes) {
		// The points carry no values; only their count per lap matters for the ranges.
		Session session = AppUtils.DeviceModeConfig.createFactory(1);
		for (int strokes : lapStrokes) {
			session.addSplit(0);
			for (int i = 0; i < strokes; i++) {
				TrackPoint point = new TrackPoint();
				session.splitContext.add(point);
				// Each stroke goes into both the session-wide list and the current split, the two
				// lists the chart is given.
				session.currentSplit.strokes.add(point);
			}
		}
		PagedLabelAxis chart = new PagedLabelAxis(true, "Lap ", RuntimeEnvironment.getApplication());
		chart.setEntries(new PlainModule[]{new PlainModule()}, 1);
		chart.setData(session.splitContext, session.splits, null);
		chart.fullView = true;
		// With fullView set, the range first covers every point, 0..99 for 100 strokes below.
		chart.zoomTo(0);
		chart.notifyRangeChanged();
		return chart;
	}

	static String range(GraphAxisModel model, int kind) {
		// Starting from 7..7 makes a method that leaves the range unset fail the comparison.
		IntRange r = new IntRange(7, 7);
		// Kind 0 asks for the points of series 0.
		if (kind == 0) model.computeVisibleX(0, 0, r);
		else if (kind == 1) model.computeFullRange(r);
		else model.computeXRange(r);
		return r.start + ".." + r.end;
	}

	@Test
	public void emptyAndSinglePointCharts() {
		// A session whose first lap has no stroke yet: no points, the lap's label alone.
		PagedLabelAxis empty = chart(0);
		assertEquals("-1..-1", range(empty, 0));
		assertEquals("0..0", range(empty, 1));

		PagedLabelAxis one = chart(1);
		assertEquals("0..0", range(one, 0));
		assertEquals("0..0", range(one, 1));
		assertEquals("Lap 1", one.getXLabel(0));

		// The base model with no points has no labels either.
		assertEquals("-1..-1", range(new GraphAxisModel(), 1));
		// Its ticks are the grid positions inside the view: 11 points on 0..1, view 0.25..0.75.
		GraphAxisModel base = new GraphAxisModel(0, 1, 0, 1, 0.25f, 0.75f, 0, 1);
		assertEquals("3..7", range(base, 2));
		// Grid points are 0, 0.1 … 1. The ticks inside 0.25..0.75 are indices 3..7, and the
		// visible points add one on each side, 2..8.
		assertEquals("2..8", range(base, 0));
	}

	@Test
	public void scrolledWindowShowsOnlyItsPointsAndLaps() {
		// Laps start at strokes 0, 40 and 70; 100 strokes in all.
		PagedLabelAxis chart = chart(40, 30, 30);
		assertEquals("0..99", range(chart, 0));
		// Three laps give labels 0..2.
		assertEquals("0..2", range(chart, 1));

		chart.zoomTo(20); // a window of 20 strokes at the end of the data
		chart.viewport.scrollX(-45.5f, 0); // dragged back to 34.5..54.5
		chart.viewport.notifyChanged();
		// One point past each edge so the line enters and leaves the plot.
		assertEquals("33..54", range(chart, 0));
		// Only the lap starting inside the window is labelled.
		assertEquals("0..0", range(chart, 1));
		// Label 0 is now the second lap, which starts at stroke 40 inside 34.5..54.5.
		assertEquals("Lap 2", chart.getXLabel(0));

		chart.viewport.scrollX(100, 0); // to the end: 80..100, no lap starts there
		chart.viewport.notifyChanged();
		// One point before 80 is included, and the right edge stops at 99, the last point.
		assertEquals("79..99", range(chart, 0));
		assertEquals("-1..-1", range(chart, 1));
	}
}
