/*
 * Gives access to a workout's three data series, stats, track points and start time.
 */
package com.dev.biorower.app.workout;

public interface WorkoutSource {

    DataSeries getPrimarySeries();
    DataSeries getSecondarySeries();
    DataSeries getFrcSeries();
    WorkoutStats getStats();
    TrackPointList getTrackPoints();
    long getStartTime();
}
