/*
 * Plots a byte series against time, with point i at x = i * scale and X axis levels picked by a
 * ZoomLevelSelector from the scales table. updateRange runs before each scale notification. It
 * chooses how many points the axis must cover and sets the right edge of both viewport rectangles
 * from the selector. X labels are hours and minutes or whole days built from the selector's level
 * width. Y labels split the view height into ten steps.
 */
package com.dev.biorower.app.calendar;

import android.content.Context;
import android.content.res.Resources;

import com.dev.biorower.R;
import com.dev.biorower.views.graph.GraphAxisModel;
import com.dev.biorower.views.graph.GraphStyle;
import com.dev.biorower.views.graph.ZoomLevel;
import com.dev.biorower.views.graph.ZoomLevelSelector;

public class TimeGraph extends GraphAxisModel {
    public String title;
    /**
     * Values are signed bytes, so each plotted value lies from -128 to 127.
     */
    public byte[] data;
    ZoomLevelSelector axis;
    /**
     * Multiplier applied to x positions, axis fractions, tick positions and labels; 1 by default.
     */
    public int scale;
    /**
     * When positive, replaces data.length as the point count given to the zoom selector.
     */
    public int count;

    public static final ZoomLevel[] scales = {
            new ZoomLevel(0, 8, 1, 1, 1),
            new ZoomLevel(8, 20, 2, 2, 1),
            new ZoomLevel(20, 40, 4, 4, 1),
            new ZoomLevel(40, 80, 8, 8, 2),
            new ZoomLevel(80, 200, 20, 24, 4),
            new ZoomLevel(200, 400, 40, 48, 8),
            new ZoomLevel(400, 800, 80, 96, 16),
    };

    public TimeGraph(String title) {
        super(0.0f, 1000.0f, 0.0f, 100.0f);
        this.title = title;
        scale = 1;
        count = 0;
        data = new byte[0];
        axis = new ZoomLevelSelector(scales);
    }

    @Override
    public boolean onCustomDraw(int seriesIndex, GraphStyle style, Context context) {
        Resources res = context.getResources();
        style.numTicks = 6;
        style.strokeWidth = 3.0f;
        style.pointColor = res.getColor(R.color.br_lblue_d);
        style.fillColor = res.getColor(R.color.br_lblue_t);
        return true;
    }

    @Override
    public int getGridCount(int series, int offset) {
        return data.length;
    }

    @Override
    public float getStepX(int series, int offset, int i) {
        return i * scale;
    }

    @Override
    public int getXCount() {
        return axis.gridStepX;
    }

    @Override
    public String getYAxisLabel() {
        return "";
    }

    @Override
    public String getXAxisLabel() {
        return title;
    }

    @Override
    public String formatYLabel(int series, int offset) {
        return String.format("%d", (int) getYStep(series, offset));
    }

    @Override
    public float getYStep(int series, int i) {
        // Labels start one step up: with a view height of 100, i = 0 to 9 gives 10, 20 and so on
        // up to 100, with no 0 label.
        return (viewport.viewRect.height() / (getYCountAt(series))) * (i+1);
    }

    @Override
    public float getMirroredX(int series, int offset, int i) {
        return data[i];
    }

    @Override
    public int getXTickCount() {
        return axis.gridStepY;
    }

    @Override
    public int getYCountAt(int series) {
        return 10;
    }

    @Override
    public float getXFraction(int majorStep) {
        return majorStep * axis.levelWidth * scale;
    }

    @Override
    public float getXPosition(int fraction) {
        return fraction * axis.levelHeight * scale;
    }

    @Override
    public String formatXValue(int position) {
        StringBuilder sb = new StringBuilder();
        int minutes = position * axis.levelWidth * scale;
        // Exact non-zero multiples of 1440 show as "day N"; everything else, including 0, shows as
        // hours:minutes with two-digit minutes. For example, 90 gives "1:30" and 2880 gives "day
        // 2".
        if (minutes != 0 && (minutes % 1440) == 0) {
            sb.append("day ");
            sb.append(minutes / 1440);
        } else {
            int hours = minutes / 60;
            minutes = minutes % 60;
            sb.append(hours);
            sb.append(":");
            if (minutes < 10) sb.append("0");
            sb.append(minutes);
        }
        return sb.toString();
    }

    @Override
    public void notifyScaleChanged() {
        updateRange();
        super.notifyScaleChanged();
    }

    public void updateRange() {
        // Falls back to the data length, then to 400 when both are empty.
        int count = (this.count > 0) ? this.count : ((data.length > 0) ? data.length : 400);
        axis.refresh(count);
        // The right edge is the selector's current x times scale.
        viewport.dataRect.right = viewport.viewRect.right = axis.currentX * scale;
    }
}
