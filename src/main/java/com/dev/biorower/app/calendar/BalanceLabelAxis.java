/*
 * Axis for the balance chart with three series and no per-series offset; every series except the
 * first is drawn in the left or right balance colour chosen at construction.
 */
package com.dev.biorower.app.calendar;

import android.content.Context;

import com.dev.biorower.R;
import com.dev.biorower.views.graph.GraphStyle;

public class BalanceLabelAxis extends ScaleChart {
    public boolean leftBalance;

    public BalanceLabelAxis(boolean z) {
        this.leftBalance = z;
    }

    @Override
    public int getSeriesCount() {
        return 3;
    }


    @Override
    public boolean onCustomDraw(int i, GraphStyle graphStyle, Context context) {
        super.onCustomDraw(i, graphStyle, context);
        // Series 0 keeps the style set by ScaleChart.
        if (i != 0) {
            graphStyle.pointColor = context.getResources().getColor(this.leftBalance ? R.color.br_balance_left : R.color.br_balance_right);
        }
        return true;
    }

    @Override
    public int getSeriesOffset(int i) {
        return 0;
    }
}
