/*
 * Models a zoomable graph of a StereoSampleBuffer whose x axis counts pages of 100 samples and
 * whose y axis runs from 0 to rangeMax. setData sizes the viewport from the sample counts and the
 * peak value. updateScale then derives scale, which together with getPixelScale decides how many
 * points getGridCount asks for and how getMirroredX maps each point back to a sample. Series 0 is
 * a fixed horizontal line; series 1 and 2 draw the primary floats and scaled shorts, and series 3
 * and 4 the secondary ones. Tick positions and labels come from the ZoomLevelSelector's current
 * level.
 */
package com.dev.biorower.app.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;

import com.dev.biorower.R;
import com.dev.biorower.app.workout.StereoSampleBuffer;
import com.dev.biorower.util.IntRange;
import com.dev.biorower.util.ParseUtils;
import com.dev.biorower.views.graph.GraphAxisModel;
import com.dev.biorower.views.graph.GraphStyle;
import com.dev.biorower.views.graph.ZoomLevel;
import com.dev.biorower.views.graph.ZoomLevelSelector;

public class ScaleChart extends GraphAxisModel {
    /**
     * Zoom steps handed to the ZoomLevelSelector, which picks the current level and its tick
     * widths.
     */
    public static final ZoomLevel[] zoomLevels = {
            new ZoomLevel(0, 10, 1, 1, 1),
            new ZoomLevel(10, 20, 1, 2, 1),
            new ZoomLevel(20, 60, 5, 5, 5),
            new ZoomLevel(60, 120, 10, 10, 5),
            new ZoomLevel(120, 300, 60, 30, 15),
            new ZoomLevel(300, 600, 60, 30, 30),
            new ZoomLevel(600, 1200, 120, 60, 60),
            new ZoomLevel(1200, 3600, 300, 300, 150),
            new ZoomLevel(3600, 7200, 600, 600, 300),
            new ZoomLevel(7200, 18000, 1200, 1200, 600),
            new ZoomLevel(18000, 36000, 3600, 3600, 1800),
            new ZoomLevel(36000, 72000, 6000, 6000, 3000),
            new ZoomLevel(72000, Integer.MAX_VALUE, 12000, 12000, 6000)
    };
    ZoomLevelSelector range;
    StereoSampleBuffer data;
    public int pageCount;
    /**
     * rangeMax is the y extent. primaryCount and secondaryCount are the two channels' sample
     * counts and maxCount is the larger of them. unitsTotal is pageCount × 100, which is never
     * less than maxCount.
     */
    int rangeMax, primaryCount, secondaryCount, unitsTotal, maxCount;
    /**
     * Pixels per sample across the whole data at the current view width, never below 1.
     * getPixelScale divides by it.
     */
    float scale;

    public ScaleChart() {
        super(0, 0, 0, 1000);
        range = new ZoomLevelSelector(zoomLevels);
        scale = 1;
    }

    protected float scaleValue(float value) {
        float minValue = -90, maxValue = 60f;
        // Maps -90..60 linearly onto 0..rangeMax. With rangeMax 750, -15 becomes 75 × 750 / 150 =
        // 375; toUnit turns 375 back into -15.
        return (value - minValue) * (rangeMax) / (maxValue - minValue);
    }



    @Override
    public int getSeriesCount() {
        return 5;
    }

    @Override
    public void mapPoint(int series, int showSecondary, int pos, PointF pf) {
        super.mapPoint(series, showSecondary, pos, pf);
        if (series == 0) {
            pf.x = pos == 0 ? viewport.screenRect.left : viewport.screenRect.right;
            // Series 0 is a line across the whole screen, 40% of the way down. Flooring and adding
            // 0.5 puts it on a pixel centre, where a one-pixel stroke covers a single row.
            pf.y = (float)Math.floor(viewport.screenRect.top + viewport.screenRect.height() * 0.4f) + 0.5f;
        }
    }

    @Override
    public void computeVisibleX(int series, int showSecondary, IntRange xPoints) {
        double pointSpacing;
        if (series == 0) {
            xPoints.start = 0;
            xPoints.end = 1;
        }
        else if (pageCount >= 0) {
            // Data units between consecutive points. The view's edges measured in this spacing
            // give the first and last point indexes, and the end is clamped to the grid count.
            pointSpacing = viewport.dataRect.width() / (double) pageCount / getPixelScale();
            xPoints.start = (int) Math.floor((viewport.viewRect.left - viewport.dataRect.left) / pointSpacing);
            xPoints.end = (int) Math.ceil((viewport.viewRect.right - viewport.dataRect.left) / pointSpacing);
            if (xPoints.end > getGridCount(series, showSecondary)) {
                xPoints.end = getGridCount(series, showSecondary);
            }
        } else {
            xPoints.start = -1;
            xPoints.end = -1;
        }
    }

    public void setData(StereoSampleBuffer data) {
        this.data = data;
        rangeMax = (int)Math.round(this.data.maxValue);
        // round up to a multiple of 250
        rangeMax = (rangeMax == 0 ? 250 : rangeMax / 250 * 250);
        // Exact multiples of 250 stay as they are; anything else is rounded down and then raised
        // by 250. A peak of 612.4 rounds to 612, drops to 500 and becomes 750.
        if (rangeMax < Math.round(this.data.maxValue))
            rangeMax += 250;

        viewport.dataRect.bottom = rangeMax;
        viewport.viewRect.bottom = rangeMax;
        primaryCount = this.data.primaryFloats.size();
        secondaryCount = this.data.secondaryFloats.size();
        maxCount = primaryCount < secondaryCount ? secondaryCount : primaryCount;
        // One x unit per 100 samples of the longer channel, so 4530 samples give 46 pages and
        // dataRect spans 0 to 46.
        pageCount = (int)Math.ceil(maxCount / 100f);
        range.refresh(pageCount);
        viewport.dataRect.right = pageCount;
        viewport.viewRect.left = 0;
        viewport.viewRect.right = pageCount;
        // Data longer than 60 pages opens zoomed to a width of 60; shorter data is shown in full.
        if (pageCount > 60) {
            range.applyZoom(60);
            setViewportWidth(60, false);
        }
        // unitsTotal can exceed the sample count (4600 for 4530 samples), so x positions stay
        // proportional to samples.
        unitsTotal = pageCount * 100;
        // Runs last because it reads unitsTotal and the new viewport widths.
        updateScale();
    }

    @Override
    public boolean onCustomDraw(int index, GraphStyle style, Context context) {
        Resources resources = context.getResources();
        // Every series gets two ticks. Series 0 is a thin grey line, series 1 and 2 use the left
        // balance colour, and series 3 and 4 the right.
        style.numTicks = 2;
        switch (index) {
            case 0:
                style.pointColor = resources.getColor(R.color.br_content_gray_l);
                style.strokeWidth = 1;
                break;
            case 1:
            case 2:
                style.pointColor = resources.getColor(R.color.br_balance_left);
                style.strokeWidth = 2;
                break;
            case 3:
            case 4:
                style.pointColor = resources.getColor(R.color.br_balance_right);
                style.strokeWidth = 2;
                break;
            default:
                style.strokeWidth = 2;
                break;
        }
        return true;
    }


    protected float toUnit(float value) {
        float minValue = -90, maxValue = 60f;
        return value * (maxValue - minValue) / (rangeMax) + minValue;
    }

    @Override
    public int getGridCount(int series, int showSecondary) {
        int result;
        if (series == 0)
            result = 2;
        else if (viewport.screenRect.right > viewport.screenRect.left && !data.primaryFloats.isEmpty())
            result =  Math.round(
                    (series == 1 || series == 2 ? primaryCount
                        : (series == 3 || series == 4) ? secondaryCount : 0)
                            / (float)unitsTotal * getPixelScale() * viewport.dataRect.width());
        else
            result = 0;
        return result;
    }

    @Override
    public String getXAxisLabel() {
        return "";
    }

    @Override
    public int getXCount() {
        return range.gridStepX;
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
    public int getYCountAt(int index) {
        // Series 0 has 5 y steps; every other series has 6.
        return index == 0 ? 5 : 6;
    }

    @Override
    public int getYTickCount() {
        return super.getYTickCount() - 1;
    }

@Override
public String formatXValue(int code) {
    // Tick code n is n × levelWidth, formatted as a short duration.
    return ParseUtils.formatDurationShort(code * range.levelWidth);
}

    @Override
    public float getXFraction(int axis) {
        return axis * range.levelWidth;
    }



    @Override
    public float getXPosition(int axis) {
        return axis * range.levelHeight;
    }


    @Override
    public void computeXRangeRelative(IntRange xPoints) {
        if (range.currentLevel != null) {
            // Counts levelHeight ticks lying inside the view: ceil on the left and floor on the
            // right drop ticks past either edge. An empty result, or no current level, gives -1
            // for both ends.
            xPoints.start = (int) Math.ceil((viewport.viewRect.left - viewport.dataRect.left) / range.levelHeight);
            xPoints.end = (int) Math.floor((viewport.viewRect.right - viewport.dataRect.left) / range.levelHeight);
            if (xPoints.start <= xPoints.end)
                return;
        }
        xPoints.end = xPoints.start = -1;
    }

    @Override
    public void computeXRange(IntRange xPoints) {
        if (range.currentLevel != null) {
            // Same as computeXRangeRelative, but in levelWidth steps, the spacing getXFraction
            // uses.
            xPoints.start = (int) Math.ceil((viewport.viewRect.left - viewport.dataRect.left) / range.levelWidth);
            xPoints.end = (int) Math.floor((viewport.viewRect.right - viewport.dataRect.left) / range.levelWidth);
            if (xPoints.start <= xPoints.end)
                return;
        }
        xPoints.end = xPoints.start = -1;
    }

@Override
public float getMirroredX(int series, int showSecondary, int pos) {
    if (viewport.screenRect.right <= viewport.screenRect.left || data.primaryFloats.isEmpty())
        return 0;
    // Inverts getStepX, rescaled to samples. Continuing the 985-point example, pos 985 gives
    // round(985 × 100 / 21.74) ≈ 4531, which is clamped to index 4529.
    int index = Math.round(pos * (float)unitsTotal / viewport.dataRect.width() / getPixelScale());
    switch (series) {
        case 0:
            return 0;

        case 1:
            return data.primaryFloats.get(index >= primaryCount ? primaryCount - 1 : index);

        case 2:
            // Shorts go through scaleValue so they share the 0..rangeMax scale with the floats.
            return scaleValue( data.primaryShorts.get(index >= primaryCount ? primaryCount - 1 : index));

        case 3:
            return data.secondaryFloats.get(index >= secondaryCount ? secondaryCount - 1 : index);

        case 4:
            return scaleValue(data.secondaryShorts.get(index >= secondaryCount ? secondaryCount - 1 : index));
        default:
            return 0;

    }
}

@Override
public float getStepX(int series, int showSecondary, int pos) {
    // Converts a point index to x data units, so the points from getGridCount span up to the data
    // width.
    return pos / getPixelScale();
}

@Override
public String formatYLabel(int series, int index) {
    int value = (int) getYStep(series, index);
    // Series 1 labels are converted back through toUnit into the -90..60 range; other series show
    // the raw step value.
    return String.format("%d", series == 1? Math.round(toUnit(value)) : value);
}

@Override
public float getYStep(int series, int pos) {
    // Steps are fifths of the view height, shifted up one step for series 0.
    return viewport.viewRect.height() / 5 * (pos + (series == 0 ? 1 : 0));
}

@Override
public float getYFraction(int axis) {
    // Fifths of the view height with the third fifth skipped: axes 0, 1, 2, 3, 4 map to 0, 1, 2,
    // 4, 5 fifths.
    return viewport.viewRect.height() / 5 * (axis >= 3 ? axis + 1 : axis);
}

    @Override
    public void notifyRangeChanged() {
        // Recomputes the scale before notifying the base model; resetBase notifies without this
        // step.
        updateScale();
        super.notifyRangeChanged();
    }

    /**
     * Notifies the base model without recomputing the scale, for callers such as
     * LabelledChart.isAutoScroll that have just done so.
     */
    public void resetBase() {
        super.notifyRangeChanged();
    }

    public void setZoom(int zoomTime) {
        // Recomputes the page count. A zoomTime of 0, or one at least as wide as all pages, shows
        // everything; otherwise the view becomes zoomTime units wide.
        int gridCount = (int)Math.ceil(maxCount / 100f);
        if (zoomTime == 0 || zoomTime >= gridCount) {
            range.applyZoom(gridCount);
            viewport.viewRect.left = 0;
            viewport.viewRect.right = gridCount;
        }
        else {
            range.applyZoom(zoomTime);
            setViewportWidth(zoomTime, false);
        }
    }

    protected float getPixelScale() {
        // Screen pixels per x unit of the view, divided by scale.
        return viewport.screenRect.width() / scale / viewport.viewRect.width();
    }

    protected void updateScale() {
        if (viewport.screenRect.right > viewport.screenRect.left && !data.primaryFloats.isEmpty()) {
            // Pixels per sample for the whole data at the current view width: screen width × data
            // width / (unitsTotal × view width). It falls back to 1 when below 1, when the screen
            // has no width, or when there are no primary samples.
            scale = viewport.screenRect.width() * viewport.dataRect.width() / (unitsTotal * viewport.viewRect.width());
            if (scale < 1)
                scale = 1;
        }
        else
            scale = 1;
    }
}
