package com.dev.biorower.app.calendar;

import android.content.Context;

import com.dev.biorower.app.workout.DataSeries;
import com.dev.biorower.views.graph.GraphStyle;

public class RangeGraph extends TraceGraph {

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
        // Points are the start time, each sample from startIndex to endIndex, then the end time,
        // which is two more than the sample count.
        return (this.series != null && startIndex != -1) ? (endIndex - startIndex + 3) : 0;
    }

    @Override
    public float getStepX(int series, int offset, int i) {
        if (this.series == null) return 0.0f;
        i += startIndex;
        if (i == startIndex) {
            return (float) this.series.startTime;
        } else if (i == endIndex + 2)
            return (float) this.series.endTime;
        // Shifted by one because point 0 is the start-time point.
        return (float) this.series.times[i - 1];
    }

    @Override
    public float getMirroredX(int series, int offset, int i) {
        if (this.series == null) return 0.0f;
        i += startIndex;
        // Both boundary points are drawn at value 0.
        if (i <= startIndex || i > endIndex + 1) return 0.0f;
        return (float) this.series.values[i - 1];
    }

    @Override
    public int getSeriesType(int seriesIndex) {
        return 1;
    }

    public void setSeries(DataSeries series) {
        this.series = series;
        // A null series resets the Y max to 0 and sets both indexes to -1, which makes the point
        // count 0.
        setYMax((this.series != null) ? this.series.maxValue : 0);
        if (this.series == null) {
            startIndex = -1;
            endIndex = -1;
        } else {
            startIndex = 0;
            while (startIndex < this.series.times.length && this.series.times[startIndex] < this.series.startTime)
                startIndex++;
            endIndex = this.series.times.length - 1;
            for (int i = startIndex; i < this.series.times.length; i++)
                if (this.series.times[i] > this.series.endTime) {
                    endIndex = (i == startIndex) ? i : (i - 1);
                    break;
                }
        }
    }
}
