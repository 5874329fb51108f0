/*
 * Read-only accessors shared by laps and whole sessions, so callers can treat either the same way.
 */
package com.dev.biorower.app.workout;

/**
 * A lap, or the whole session: its strokes, summary, start time and force/angle averages.
 */
public interface LapData {
    TrackPointList getSplitContext();
    WorkoutStats getSummary();
    long getStartTime();
    DataSeries getFrcLeft();
    DataSeries getFrcRight();
    DataSeries getFrc();
}
