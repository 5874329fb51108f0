/*
 * Draws a time graph with a balance scale. Series 0 is TimeGraph's trace, series 1 is a flat line
 * at balance zero, and series 2 holds marker values. Balance values run from -250 to 250, and
 * scaleValue maps that range onto the data rectangle's height, so the zero line lands at half
 * height. Every Y series other than 0 gets eleven labels stepping by 50 from -250 to 250, while
 * series 0 keeps the parent's axis.
 */
package com.dev.biorower.app.calendar;

import android.content.Context;
import android.content.res.Resources;

import com.dev.biorower.R;
import com.dev.biorower.views.graph.GraphStyle;

public class BalanceGraph extends TimeGraph {
    /**
     * Balance values for series 2, one per point index; getMirroredX returns Float.MIN_VALUE for
     * indices past its end.
     */
    public int[] markers;

    public BalanceGraph(String title) {
        super(title);
        markers = new int[0];
    }

    @Override
    public int getSeriesCount() {
        return 3;
    }

    // 0 -time series trace
    // 1 - static zero-line
    // 2 - value line
    @Override
    public boolean onCustomDraw(int seriesIndex, GraphStyle style, Context context) {
        Resources res = context.getResources();
        switch (seriesIndex) {
            default:
                return super.onCustomDraw(seriesIndex, style, context);
            case 1:
                style.numTicks = 2;
                style.strokeWidth = 1.0f;
                style.pointColor = res.getColor(R.color.br_content_gray_l);
                break;
            case 2:
                style.numTicks = 6;
                style.strokeWidth = 7.0f;
                style.pointColor = res.getColor(R.color.br_balance_right);
                style.fillColor = res.getColor(R.color.br_balance_right_t);
                break;
        }
        return true;
    }

    /**
     * Every series is given data.length points, including the zero line.
     */
    @Override
    public int getGridCount(int series, int offset) {
        return data.length;
    }

    @Override
    public float getStepX(int series, int offset, int i) {
        switch (series) {
            default:
                return super.getStepX(series, offset, i);
            case 1:
                // Point 0 sits on the left edge and every later point on the right edge, so the
                // zero line spans the data rectangle whatever data.length is.
                if (i == 0) return viewport.dataRect.left;
                return viewport.dataRect.right;
        }
    }

    @Override
    public int getYCountAt(int series) {
        switch (series) {
            case 0:
                return super.getYCountAt(series);
            default:
                return 11;
        }
    }

    @Override
    public String formatYLabel(int series, int offset) {
        switch (series) {
            case 0:
                return super.formatYLabel(series, offset);
            default:
                // With 11 labels the step is 500 / 10 = 50, so offset 0 gives -250, offset 5 gives
                // 0 and offset 10 gives 250.
                return String.format("%d", (int) Math.round(500.0 / (getYCountAt(1) - 1) * offset) - 250);
        }
    }

    @Override
    public float getYStep(int series, int i) {
        switch (series) {
            case 0:
                return super.getYStep(series, i);
            default:
                // Splits the view height into ten equal steps, one per label gap.
                return (viewport.viewRect.height() / (getYCountAt(1) - 1)) * i;
        }
    }

    @Override
    public float getMirroredX(int series, int offset, int i) {
        switch (series) {
            case 1:
                return scaleValue(0);
            case 2:
                return (i < markers.length) ? scaleValue(markers[i]) : Float.MIN_VALUE;
            default:
                return super.getMirroredX(series, offset, i);
        }
    }

    /**
     * Maps a balance value to a height as (val + 250) / 500 of the data height: -250 gives 0, 0
     * gives half and 250 gives the full height.
     */
    public float scaleValue(int val) {
        return (val + 250) / 500.0f * viewport.dataRect.height();
    }

    @Override
    public int getYSeriesCount() {
        return 2;
    }

    /**
     * Y series 0 is drawn with style 1, and any other Y series with style 2.
     */
    @Override
    public int getStyleIndex(int series) {
        switch (series) {
            case 0:
                return 1;
            default:
                return 2;
        }
    }
}
