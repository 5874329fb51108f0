/*
 * Plots two gauge traces against sample position, coloured by mode, plus series 0, a fixed
 * horizontal reference line. Series 1 comes from float values used as given. Series 2 comes from
 * raw shorts, which toScreen maps from the -90..60 range onto 0..top. setData swaps in new arrays,
 * applies the offset rule, finds the peak of the float values and recomputes top, which becomes
 * the Y maximum of both viewport rectangles. Both traces are shifted right by offset, and Y labels
 * for series 1 are converted back into raw units with toValue.
 */
package com.dev.biorower.app.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;

import com.dev.biorower.R;
import com.dev.biorower.app.workout.RingBuffer;
import com.dev.biorower.util.IntRange;
import com.dev.biorower.views.graph.GraphAxisModel;
import com.dev.biorower.views.graph.GraphStyle;

public class GaugeGraph extends GraphAxisModel {
    /**
     * Mode 0 selects left-side colours and accepts only negative offsets. Any other value selects
     * right-side colours, and only mode 1 accepts non-negative offsets.
     */
    public int mode;
    public float[] values;
    public int offset;
    public float peak;
    public short[] rawValues;
    public int top;
    public String title;

    /**
     * Width of the X range, used for axis fractions, tick positions and second labels.
     */
    public final static float maxValue = RingBuffer.defaultSize();

    public GaugeGraph(int mode, String title) {
        super(0.0f, maxValue, 0.0f, 1000.0f);
        this.mode = mode;
        values = new float[0];
        rawValues = new short[0];
        offset = 0;
        peak = 0.0f;
        this.title = title;
    }

    public void setData(float[] values, short[] rawValues, int offset) {
        // Null arrays are replaced with empty ones, so getGridCount and getMirroredX never see
        // null.
        this.values = (values != null) ? values : new float[0];
        this.rawValues = (rawValues != null) ? rawValues : new short[0];
        setOffset(offset);
        // The peak comes from the float values only and starts at 0, so all-negative or empty data
        // gives peak 0 and a top of 250.
        peak = 0.0f;
        for (int i = 0; i < this.values.length; i++) {
            if (peak < this.values[i]) peak = this.values[i];
        }
        updateTop();
    }

    @Override
    public int getSeriesCount() {
        return 3;
    }

    @Override
    public boolean onCustomDraw(int series, GraphStyle style, Context context) {
        Resources res = context.getResources();
        style.numTicks = 2;
        int color;
        if (series == 0) {
            color = R.color.br_content_gray_l;
            style.strokeWidth = 1.0f;
        } else {
            style.strokeWidth = 2.0f;
            if (mode == 0)
                color = R.color.br_balance_left;
            else color = R.color.br_balance_right;
        }
        style.pointColor = res.getColor(color);
        return true;
    }

    @Override
    public void mapPoint(int series, int offset, int i, PointF point) {
        super.mapPoint(series, offset, i, point);
        if (series == 0) {
            // Series 0 is a two-point line from the left to the right screen edge, 40% of the
            // screen height below the top. Flooring and adding 0.5 centres the 1-pixel stroke on a
            // pixel.
            point.x = (i == 0) ? viewport.screenRect.left : viewport.screenRect.right;
            point.y = (float) Math.floor(viewport.screenRect.top + viewport.screenRect.height() * 0.4f) + 0.5f;
        }
    }

    @Override
    public void computeVisibleX(int series, int offset, IntRange range) {
        if (series == 0) {
            // Only points 0 and 1 of series 0 are visited, whatever range the base would compute.
            range.start = 0;
            range.end = 1;
        } else {
            super.computeVisibleX(series, offset, range);
        }
    }

    @Override
    public int getGridCount(int series, int offset) {
        switch (series) {
            case 1:
                return values.length;
            case 2:
                return rawValues.length;
            default:
                return 2;
        }
    }

    @Override
    public float getStepX(int series, int offset, int i) {
        // The same shift applies to every series; for series 0, mapPoint replaces the coordinates
        // afterwards.
        return i + this.offset;
    }

    @Override
    public int getXCount() {
        return 6;
    }

    @Override
    public int getYSeriesCount() {
        return 2;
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
        int pixels = (int) getYStep(series, offset);
        // For series 1, the height at the step is turned back into a raw value with toValue; other
        // series show the height itself.
        int value = (series == 1) ? Math.round(toValue(pixels)) : pixels;
        return String.format("%d", value);
    }

    @Override
    public float getYStep(int series, int i) {
        // Series 0 starts one fifth up, so its five labels are 1/5 to 5/5 of the height, while the
        // six labels of other series run from 0 to 5/5.
        return (viewport.viewRect.height() / 5.0f) * (i + ((series == 0) ? 1 : 0));
    }

    @Override
    public float getMirroredX(int series, int offset, int i) {
        switch (series) {
            case 1:
                return values[i];
            case 2:
                // Raw shorts are scaled here; series 1 values are used as they are.
                return toScreen((float) rawValues[i]);
        }
        return 0f;
    }

    private float toScreen(float raw) {
        // Maps the raw range -90..60 onto 0..top: with top 500, raw 0 gives 90 * 500 / 150 = 300.
        return ((raw - -90.0f) * top) / 150.0f;
    }

    private float toValue(float screen) {
        // Inverse of toScreen: with top 500, 300 gives 300 * 150 / 500 - 90 = 0.
        return (screen * 150.0f) / top + -90.0f;
    }

    @Override
    public int getXTickCount() {
        return 11;
    }

    /**
     * Sets top directly; the next updateTop, from setData or a scale or viewport change, replaces
     * it.
     */
    public void setTop(int top) {
        this.top = top;
        viewport.dataRect.bottom = top;
        viewport.viewRect.bottom = top;
    }

    public void updateTop() {
        int current = Math.round(peak);
        // Rounds the peak up to a multiple of 250, for example 310 to 500 and 0 to 250.
        top = (current == 0) ? 250 : ((current / 250) * 250);
        if (top < current) top += 250;
        viewport.dataRect.bottom = top;
        viewport.viewRect.bottom = top;
    }

    public void setOffset(int offset) {
        // In mode 0, -40 stores 40 while 40 or 0 is ignored. In mode 1, 40 or 0 is stored while
        // -40 is ignored. Other modes never change offset.
        if (offset < 0) {
            if (mode != 0) return;
            offset = -offset;
        } else if (mode != 1) return;
        this.offset = offset;
    }

    @Override
    public String formatXValue(int pixels) {
        if (pixels == 0) return "0";
        float seconds = GaugeGraph.maxValue / 100.0f * pixels;
        // seconds is truncated to int before the integer division by 5. So position 5 gives
        // maxValue / 100 * 5 / 5 = maxValue / 100 seconds, and position 0 returns "0" early.
        int value = (int) seconds / (getXCount() - 1);
        return String.format("%ds", value);
    }

    @Override
    public void notifyScaleChanged() {
        updateTop();
        super.notifyScaleChanged();
    }

    @Override
    public float getXFraction(int majorStep) {
        return maxValue * super.getXFraction(majorStep);
    }

    @Override
    public void notifyViewportChanged() {
        updateTop();
        super.notifyViewportChanged();
    }

    @Override
    public float getXPosition(int fraction) {
        // With 11 ticks, tick n sits at maxValue * n / 10, so tick 10 reaches maxValue.
        return (maxValue * fraction) / (getXTickCount() - 1);
    }

    @Override
    public int getYCountAt(int series) {
        return (series == 0) ? 5 : 6;
    }

    @Override
    public int getYTickCount() {
        return super.getYTickCount() - 1;
    }

    @Override
    public float getYFraction(int majorStep) {
        // Steps from 3 on skip one fifth, so steps 0 to 4 give 0, 1/5, 2/5, 4/5 and 5/5 of the
        // view height, leaving no grid line at 3/5.
        return (viewport.viewRect.height() / 5.0f) * ((majorStep >= 3) ? (majorStep + 1) : majorStep);
    }
}
