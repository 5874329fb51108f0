/*
 * Plots one DataSeries as a path. It begins at the series' average start angle, passes through the
 * samples whose angles lie between the average start and end, and ends at the average end angle.
 * setSeries finds that window as startIndex and endIndex and sets the Y maximum; the getters then
 * translate point numbers into the window. The first and last points have value zero, and each
 * sample takes its avgs entry.
 */
package com.dev.biorower.app.calendar;

import android.content.Context;

import com.dev.biorower.app.workout.DataSeries;
import com.dev.biorower.views.graph.GraphStyle;

public class RangeGraph extends TraceGraph {

    /**
     * First index whose angle is not below avgStart, or -1 when there is no series.
     */
    int startIndex;
    int endIndex;
    public DataSeries series;

    public RangeGraph(boolean rightSide, String title, String scale) {
        super(rightSide, title, scale);
        series = null;
    }

    @Override
    public int getSeriesCount() {
        return 1;
    }

    @Override
    public boolean onCustomDraw(int seriesIndex, GraphStyle style, Context context) {
        super.onCustomDraw(seriesIndex, style, context);
        style.numTicks = 6;
        return true;
    }

    @Override
    public int getGridCount(int series, int offset) {
        // Points are the average start angle, each sample from startIndex to endIndex, then the
        // average end angle, which is two more than the sample count.
        return (this.series != null && startIndex != -1) ? (endIndex - startIndex + 3) : 0;
    }

    @Override
    public float getStepX(int series, int offset, int i) {
        if (this.series == null) return 0.0f;
        i += startIndex;
        if (i == startIndex) {
            return (float) this.series.avgStart;
        } else if (i == endIndex + 2)
            return (float) this.series.avgEnd;
        // Shifted by one because point 0 is the start-angle point.
        return (float) this.series.angles[i - 1];
    }

    @Override
    public float getMirroredX(int series, int offset, int i) {
        if (this.series == null) return 0.0f;
        i += startIndex;
        if (i <= startIndex || i > endIndex + 1) return 0.0f;
        // The start and end points get 0; sample points read avgs, shifted by one as angles are.
        return (float) this.series.avgs[i - 1];
    }

    public int getSeriesType(int seriesIndex) {
        return 1;
    }

    public void setSeries(DataSeries series) {
        this.series = series;
        setYMax((this.series != null) ? this.series.maxValue : 0);
        if (this.series == null) {
            startIndex = -1;
            endIndex = -1;
        } else {
            // Example: angles 10, 20, 30, 40 with avgStart 15 and avgEnd 35 give startIndex 1 and
            // endIndex 2. That makes four points, at 15, 20, 30 and 35.
            startIndex = 0;
            while (startIndex < this.series.angles.length && this.series.angles[startIndex] < this.series.avgStart)
                startIndex++;
            // If no angle exceeds avgEnd, the window runs to the last sample. If every angle is
            // below avgStart, endIndex ends up as startIndex - 1 and only the two average points
            // remain.
            endIndex = this.series.angles.length - 1;
            for (int i = startIndex; i < this.series.angles.length; i++)
                if (this.series.angles[i] > this.series.avgEnd) {
                    // When the first angle in the window already exceeds avgEnd, it is kept as the
                    // only sample instead of leaving the window empty.
                    endIndex = (i == startIndex) ? i : (i - 1);
                    break;
                }
        }
    }
}
