/*
 * Plots one PulseTracker channel as a filled line coloured for the left or right side. X labels
 * count up from -90, and the Y scale's top is the larger of the two trackers' peaks, rounded up to
 * a multiple of 250. updateTop writes that top into both viewport rectangles and runs before each
 * scale or viewport notification reaches the base class. When series is null the graph has no
 * points. upperSeries only raises the top and is not plotted.
 */
package com.dev.biorower.app.calendar;

import android.content.Context;
import android.content.res.Resources;

import com.dev.biorower.R;
import com.dev.biorower.app.workout.PulseTracker;
import com.dev.biorower.views.graph.GraphAxisModel;
import com.dev.biorower.views.graph.GraphStyle;

public class ChannelGraph extends GraphAxisModel {
    public boolean leftSide;
    public String title;
    public String unit;
    public PulseTracker series;
    /**
     * Read only by updateTop, where its peak can raise the Y top above series' own peak.
     */
    public PulseTracker upperSeries;
    /**
     * Y maximum set by updateTop: a multiple of 250, and 250 when the rounded peak is zero.
     */
    int top;

    public ChannelGraph(boolean leftSide, String title, String unit) {
        super(-90.0f, 60.0f, 0.0f, 1000.0f);
        this.leftSide = leftSide;
        this.title = title;
        this.unit = unit;
        series = null;
        top = 0;
    }

    @Override
    public int getSeriesCount() {
        return 1;
    }

    @Override
    public boolean onCustomDraw(int seriesIndex, GraphStyle style, Context context) {
        style.numTicks = 6;
        Resources res = context.getResources();
        int color;
        if (leftSide) {
            style.pointColor = res.getColor(R.color.br_balance_left);
            color = R.color.br_balance_left_t;
        } else {
            style.pointColor = res.getColor(R.color.br_balance_right);
            color = R.color.br_balance_right_t;
        }
        style.fillColor = res.getColor(color);
        style.strokeWidth = 3.0f;
        return true;
    }

    @Override
    public int getGridCount(int series, int offset) {
        // The point count comes from the tracker's rangeLength, and is zero without a series so
        // nothing is plotted.
        return (this.series != null) ? this.series.rangeLength() : 0;
    }

    @Override
    public float getStepX(int series, int offset, int i) {
        return (this.series != null) ? this.series.codeAt(i) : (short) 0;
    }

    @Override
    public int getXCount() {
        return 6;
    }

    @Override
    public String getYAxisLabel() {
        return unit;
    }

    @Override
    public String getXAxisLabel() {
        return title;
    }

    @Override
    public String formatYLabel(int series, int offset) {
        // The label is the truncated height at that step: with a view height of 1000 and six
        // labels, the steps of 200 give 0, 200 and so on up to 1000.
        return String.format("%d", (int) getYStep(series, offset));
    }

    @Override
    public float getYStep(int series, int i) {
        return (viewport.viewRect.height() / (getYCountAt(series) - 1)) * i;
    }

    @Override
    public float getMirroredX(int series, int offset, int i) {
        return (this.series != null) ? this.series.floatAt(i) : 0.0f;
    }

    @Override
    public int getYCountAt(int series) {
        return 6;
    }

    @Override
    public float getXFraction(int majorStep) {
        // X labels start at -90 and rise by a fifth of the view width per step, so steps 0 to 5
        // reach -90 plus the full width.
        return -90.0f + (viewport.viewRect.width() / 5.0f) * majorStep;
    }

    @Override
    public String formatXValue(int position) {
        return String.format("%d", (int) getXFraction(position));
    }

    @Override
    public void notifyScaleChanged() {
        updateTop();
        super.notifyScaleChanged();
    }

    @Override
    public void notifyViewportChanged() {
        updateTop();
        super.notifyViewportChanged();
    }

    public void updateTop() {
        // With no series, 1000 is used as the peak.
        float peakValue = (series != null) ? series.peakValue : 1000.0f;
        float peak;
        if (upperSeries != null) {
            peak = upperSeries.peakValue;
        } else peak = peakValue;
        if (peakValue < peak) peakValue = peak;
        int current = Math.round(peakValue);
        // Rounds up to the next multiple of 250. A peak of 610 gives 500 from integer division,
        // then 750 after the check below; exactly 500 stays 500, and 0 becomes 250.
        top = (current == 0) ? 250 : ((current / 250) * 250);
        if (top < current) top += 250;
        viewport.dataRect.bottom = top;
        viewport.viewRect.bottom = top;
    }
}
