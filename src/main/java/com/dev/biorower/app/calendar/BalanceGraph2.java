/*
 * Plots calibration data on a 0 to 1024 x scale as two series: series 0 draws stored calibration
 * points as dots, and series 1 draws a polynomial curve. The caller fills sourceItems and weights,
 * then rebuild (directly or through notifyScaleChanged) keeps the points with non-negative
 * intValue and copies the weights into the coefficients that evaluate reads. The graph view then
 * reads counts, x steps and y values through the GraphAxisModel overrides.
 */
package com.dev.biorower.app.calendar;

import android.content.Context;
import android.content.res.Resources;

import com.dev.biorower.R;
import com.dev.biorower.app.CalibPoint;
import com.dev.biorower.views.graph.GraphAxisModel;
import com.dev.biorower.views.graph.GraphStyle;

import java.util.ArrayList;

public class BalanceGraph2 extends GraphAxisModel {
    public double scale;
    public ArrayList<CalibPoint> sourceItems;
    private ArrayList<CalibPoint> visibleItems;
    public ArrayList<Double> weights;
    private float[] coefficients;

    public BalanceGraph2() {
        super(0.0f, 1024.0f, 0.0f, 1000.0f);
        sourceItems = null;
        weights = null;
        visibleItems = new ArrayList<CalibPoint>();
        coefficients = null;
        scale = 1.0f;
    }

    // polynomial with the given coefficients, lowest order first
    public float evaluate(float x) {
        // p holds x to the power i, so coefficients {1, 2, 3} at x = 2 give 1 + 2·2 + 3·4 = 17,
        // and an empty array gives 0. coefficients stays null until rebuild runs.
        float result = 0.0f;
        if(coefficients.length > 0) {
            result = coefficients[0];
            float p = 1.0f;
            for(int i = 1; i < coefficients.length; i++) {
                p *= x;
                result += coefficients[i] * p;
            }
        }
        return result;
    }

    @Override
    public int getSeriesCount() {
        return 2;
    }

    @Override
    public boolean onCustomDraw(int index, GraphStyle out, Context context) {
        Resources resources = context.getResources();
        if(index == 0) {
            out.numTicks = 1;
            out.pointColor = resources.getColor(R.color.br_balance_left);
            out.pointRadius = 5.0f;
        } else {
            out.numTicks = 2;
            out.pointColor = resources.getColor(R.color.br_balance_right);
            out.strokeWidth = 3.0f;
        }
        return true; 
    }

    @Override
    public int getGridCount(int series, int view) {
        // The curve series is sampled 128 times, 8 apart, covering x from 0 to 1016; it has no
        // samples when there are no weights.
        if(series == 0) return visibleItems.size();
        else return coefficients.length > 0 ? 128 : 0;
    }

    @Override
    public float getStepX(int series, int a, int i) {
        if(series == 0) {
            // A point's intValue is its x position; getMirroredX gives its height as scale times
            // value.
            return visibleItems.get(i).intValue;
        } else {
            return i * 8;
        }
    }

    @Override
    public float getYStep(int series, int i) {
        return viewport.viewRect.height() / getYCountAt(series) * (i + 1);
    }

    @Override
    public float getMirroredX(int series, int i, int dataPoint) {
        if(series == 0) {
            return (float) (scale * visibleItems.get(dataPoint).value);
        } else {
            // Uses the same 8·dataPoint x that getStepX returns for the curve series, so each
            // sample lies on the polynomial.
            return evaluate(8 * dataPoint);
        }
    }

    @Override
    public int getYCountAt(int chIndex) {
        return 5;
    }

    @Override
    public String formatYLabel(int seriesIndex, int index) {
        return String.format("%d", (int) getYStep(seriesIndex, index));
    }

    @Override
    public int getXTickCount() {
        return 5;
    }

    @Override
    public String getYAxisLabel() {
        return "";
    }

    @Override
    public String getXAxisLabel() {
        return "";
    }

    @Override
    public String formatXValue(int offset) {
        // Offset 1 gives 1024/4 − 1 = 255 and offset 4 gives 1023, while offset 0 stays 0, so
        // labels run 0..1023.
        return String.format("%d", offset == 0 ? 0 : ((int) (1024.0f * offset) / (getXCount() - 1)) - 1);
    }

    @Override
    public void notifyScaleChanged() {
        // Rebuilds before the base notification so the redraw sees fresh visibleItems and
        // coefficients.
        rebuild();
        super.notifyScaleChanged();
    }

    @Override
    public int getXCount() {
        return 5;
    }

    @Override
    public float getXPosition(int offset) {
        return offset * 1024.0f / (getXTickCount() - 1);
    }

    @Override
    public float getXFraction(int offset) {
        return super.getXFraction(offset) * 1024.0f;
    }

    public void rebuild() {
        // Cleared first so repeated rebuilds do not duplicate points; sourceItems and weights must
        // both be set before this runs.
        visibleItems.clear();
        for(int i = 0, len = sourceItems.size(); i < len; i++) {
            CalibPoint item = sourceItems.get(i);
            if(item.intValue < 0) continue;
            visibleItems.add(item);
        }
        coefficients = new float[weights.size()];
        for(int i = 0; i < coefficients.length; i++) coefficients[i] = weights.get(i).floatValue();
    }
}
