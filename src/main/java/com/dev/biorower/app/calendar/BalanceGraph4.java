/*
 * Plots one side's balance samples as a paged chart of 100 samples per page, in the left or right
 * colour. setDataset sizes the vertical range, the pages and the viewport, then runs updateScale
 * and rebuild. getGridCount and getMirroredX share one pixel-to-sample mapping built from
 * unitsTotal, the dataRect width and getPixelScale, so a change to one must be matched in the
 * other.
 */
package com.dev.biorower.app.calendar;

import android.content.Context;

import com.dev.biorower.R;
import com.dev.biorower.app.workout.WorkoutData;
import com.dev.biorower.app.workout.Lap;
import com.dev.biorower.app.workout.MonoSampleBuffer;
import com.dev.biorower.views.graph.GraphStyle;

import java.util.ArrayList;

public class BalanceGraph4 extends LabelledChart {
    public MonoSampleBuffer dataset = null;
    public boolean leftSide;

    public BalanceGraph4(boolean z, boolean z2, String str, Context context) {
        super(z2, str, context);
        this.leftSide = z;
    }

    @Override
    public int getSeriesCount() {
        return 3;
    }

    public void setDataset(MonoSampleBuffer monoSampleBuffer, ArrayList<Lap> arrayList, WorkoutData labelSource) {
        this.items = arrayList;
        this.legendData = labelSource;
        this.dataset = monoSampleBuffer;
        int round = Math.round(this.dataset.maxValue);
        // Round the vertical range to a multiple of 250 that covers the maximum.
        this.rangeMax = round == 0 ? 250 : round / 250 * 250;
        // Example: a maximum of 612.4 rounds to 612, is cut to 500 and is then raised to 750; a
        // zero maximum gives 250.
        if (this.rangeMax < round) {
            this.rangeMax += 250;
        }
        this.viewport.dataRect.bottom = this.rangeMax;
        this.viewport.viewRect.bottom = this.rangeMax;
        this.maxCount = this.dataset.floats.size();
        // Pages hold 100 samples each, so 1234 samples give 13 pages and a unitsTotal of 1300,
        // which leaves the last page only partly filled.
        this.pageCount = (int) Math.ceil(this.maxCount / 100.0f);
        this.range.refresh(this.pageCount);
        this.viewport.dataRect.right = this.pageCount;
        this.viewport.viewRect.left = 0.0f;
        this.viewport.viewRect.right = (float) this.pageCount;
        if (this.pageCount > 60) {
            this.range.applyZoom(60.0f);
            setViewportWidth(60.0f, false);
        }
        this.unitsTotal = this.pageCount * 100;
        // updateScale divides by unitsTotal, so it must run after unitsTotal is set.
        updateScale();
        rebuild();
    }


    @Override
    public int getGridCount(int i, int i2) {
        if (i == 0) {
            return 2;
        }
        if (!(this.viewport.screenRect.right > this.viewport.screenRect.left) || this.dataset.floats.isEmpty()) {
            return 0;
        }
        // Series 1 and 2 get one point per pixel across the part of the data width that samples
        // cover; any other series gets zero points.
        return Math.round((((i == 1 || i == 2) ? (float) this.maxCount : 0.0f) / this.unitsTotal) * getPixelScale() * this.viewport.dataRect.width());
    }

    @Override
    public boolean onCustomDraw(int i, GraphStyle graphStyle, Context context) {
        super.onCustomDraw(i, graphStyle, context);
        graphStyle.pointColor = context.getResources().getColor(this.leftSide ? R.color.br_balance_left : R.color.br_balance_right);
        return true;
    }

    @Override
    public float getMirroredX(int series, int i, int pixel) {
        if (!(this.viewport.screenRect.right > this.viewport.screenRect.left) || this.dataset.floats.isEmpty()) {
            return 0.0f;
        }
        // This is the inverse of getGridCount: a pixel index becomes a sample index, and an index
        // past the end is clamped to the last sample so rounding still reads valid data.
        int round = Math.round(((float) pixel) * this.unitsTotal / this.viewport.dataRect.width() / getPixelScale());
        if (series == 1) {
            return this.dataset.floats.get(round >= this.maxCount ? this.maxCount - 1 : round).floatValue();
        }
        if (series != 2) {
            return 0.0f;
        }
        // Series 2 reads the angle samples through scaleValue; series 1 uses the processed values.
        return scaleValue((float) this.dataset.shorts.get(round >= this.maxCount ? this.maxCount - 1 : round).shortValue());
    }

    @Override
    protected void updateScale() {
        if (this.viewport.screenRect.right > this.viewport.screenRect.left && !this.dataset.floats.isEmpty()) {
            // Pixels per sample unit, floored at 1: a 1000 px screen showing all 13 pages of 1300
            // units gives 0.77, which becomes 1, while a 2-page view gives 5.
            this.scale = (this.viewport.screenRect.width() * this.viewport.dataRect.width()) / (this.viewport.viewRect.width() * this.unitsTotal);
            if (!(this.scale < 1.0f)) {
                return;
            }
        }
        this.scale = 1.0f;
    }
}
