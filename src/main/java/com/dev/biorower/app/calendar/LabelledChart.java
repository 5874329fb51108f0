/*
 * Overlays lap markers on the sample chart drawn by ScaleChart. setItems stores the laps and the
 * legend and loads the samples through setData before rebuilding. This way the viewport is already
 * sized when buildMarkers places one marker per lap and computeVisible finds the run of markers
 * inside the view. Zoom, range and scale changes recompute that run. computeXRangeRelative appends
 * the visible markers after the regular time ticks and records the last regular tick in
 * selectedIndex. getXPosition and onDrawTickLine use selectedIndex to tell the two kinds of tick
 * apart.
 */
package com.dev.biorower.app.calendar;

import android.content.Context;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.dev.biorower.app.workout.WorkoutData;
import com.dev.biorower.app.workout.Lap;
import com.dev.biorower.app.workout.StereoSampleBuffer;
import com.dev.biorower.app.workout.TrackPoint;
import com.dev.biorower.app.workout.WorkoutStep;
import com.dev.biorower.util.IntRange;

import java.util.ArrayList;

public class LabelledChart extends ScaleChart {
    ArrayList<Lap> items = null;
    WorkoutData legendData = null;
    /**
     * One marker per lap, in increasing position because positions are running sums. The array is
     * empty with no laps, or with a single lap outside group mode.
     */
    Marker[] markers = new Marker[0];
    public boolean groupMode = false;
    public String prefix = null;
    DashPathEffect dashEffect;
    /**
     * firstVisible and lastVisible are the inclusive range of markers inside the view, both -1
     * when none is. selectedIndex is the last regular tick index, or -1 when only marker ticks
     * exist.
     */
    int firstVisible, lastVisible, selectedIndex;

    public LabelledChart(boolean groupMode, String prefix, Context context) {
        this.groupMode = groupMode;
        this.prefix = prefix;
        firstVisible = lastVisible = -1;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Dash and gap lengths of 2 and 4 density-independent pixels, converted to pixels for this
        // display.
        dashEffect = new DashPathEffect(new float[]{
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, metrics)
        }, 0);
    }


    public void setItems(StereoSampleBuffer audioInput, ArrayList<Lap> items, WorkoutData legendData) {
        this.items = items;
        this.legendData = legendData;
        setData(audioInput);
        rebuild();
    }

    @Override
    public float getOffsetX(int position) {
        // Positions past the visible markers, or any position when no marker is visible, get
        // offset 0.
        return firstVisible == -1 || position >= lastVisible - firstVisible + 1 ? 0 : markers[firstVisible + position].position;
    }

    @Override
    public void computeXRangeRelative(IntRange xPoints) {
        super.computeXRangeRelative(xPoints);
        // With no regular ticks in view, the tick range is just the visible markers and
        // selectedIndex is cleared.
        if (xPoints.start == -1) {
            xPoints.start = firstVisible;
            xPoints.end = lastVisible;
            selectedIndex = -1;
        }
        else {
            // Remembers the last regular tick so later calls can tell regular and marker ticks
            // apart. With no visible marker the range stays as the parent computed it.
            selectedIndex = xPoints.end;
            if (firstVisible == -1)
                return;
            // marker ticks follow the regular ticks
            xPoints.end += lastVisible - firstVisible + 1;
        }
    }

    @Override
    public int getPointCount() {
        return firstVisible == -1 ? 0 : lastVisible - firstVisible + 1;
    }

    @Override
    public int getSeriesOffset(int series) {
        return 2;
    }


    @Override
    public void onDrawTickLine(int axis, Paint paint) {
        DashPathEffect result;
        // Marker ticks (above selectedIndex, or every tick when it is -1) are solid; regular ticks
        // use the dash effect.
        if (selectedIndex == -1 || axis > selectedIndex) {
            paint.setStrokeWidth(1);
            result = null;
        }
        else {
            paint.setStrokeWidth(1);
            result = dashEffect;
        }
        paint.setPathEffect(result);
    }

    @Override
    public String getXLabel(int position) {
        String result;
        if (firstVisible != -1 && position < lastVisible - firstVisible + 1) {
            position += firstVisible;
            // Shows the 1-based lap number after the prefix, so marker index 2 reads as the prefix
            // followed by 3. The interval's value text is appended when legendData has one for
            // that position.
            result = prefix + String.valueOf(markers[position].index + 1);
            if (legendData != null) {
                WorkoutStep step = legendData.getInterval(position);
                if (step != null)
                    result += (" " + step.valueText());
            }
        }
        else {
            result = "";
        }
        return result;
    }

    @Override
    public int getXTickCount() {
        // range.gridStepY regular tick slots plus the visible markers.
        return range.gridStepY + (firstVisible != -1 ? lastVisible - firstVisible + 1 : 0);
    }

@Override
public boolean isAutoScroll() {
    // Recomputes the scale. When it changed, resetBase notifies the base model without this
    // class's rebuild or ScaleChart's second scale update. The visible markers are then refreshed,
    // the onUpdate hook runs, and the return value tells whether the scale changed.
    float oldScale = scale;
    updateScale();
    boolean result = oldScale != scale;
    if (result)
        resetBase();
    computeVisible();
    onUpdate();
    return result;
}

@Override
public float getXPosition(int axis) {
    float result;
    if (selectedIndex == -1 || axis > selectedIndex) {
        // Marker ticks are numbered after the regular ones, so subtracting selectedIndex + 1 gives
        // the offset from firstVisible. For example, selectedIndex 4 and axis 6 give the second
        // visible marker.
        if (selectedIndex != -1)
            axis -= selectedIndex + 1;
        if (firstVisible == -1 || axis + firstVisible >= markers.length)
            result = 0;
        else
            result = markers[firstVisible + axis].position;
    }
    else
        result = super.getXPosition(axis);
    return result;
}

    /**
     * A lap index paired with its x position in the chart's units of 100 samples.
     */
    private class Marker {
        int index;
        float position;
        public Marker(int index, float position) {
            this.index = index;
            this.position = position;
        }

    }

    @Override
    public void notifyRangeChanged() {
        // Markers are rebuilt before the parent recomputes the scale and notifies the base model.
        rebuild();
        super.notifyRangeChanged();
    }

    /**
     * Empty hook called by isAutoScroll after the visible markers are refreshed.
     */
    public void onUpdate() {

    }

    public void buildMarkers() {
        if (items == null) {
            markers = new Marker[0];
            return;
        }
        int prevX = 0;
        // A single lap gets no markers unless groupMode is set.
        if (!items.isEmpty() && (groupMode || items.size() > 1)) {
            markers = new Marker[items.size()];

            markers[0] = new Marker(0, 0);
            int pointSamples, pointIndex;
            Lap lap;
            TrackPoint point;
            // each marker sits at the sample count of all preceding laps
            for (int lapIndex = 1; lapIndex < markers.length; lapIndex++) {
                lap = items.get(lapIndex - 1);
                for (pointIndex = 0, pointSamples = lap.strokes.size(); pointIndex < pointSamples; pointIndex++) {
                    point = lap.strokes.get(pointIndex);
                    prevX += point.signalData.getCount();
                }
                // Dividing by 100 matches ScaleChart's x unit. If lap 0 holds 250 samples and lap
                // 1 holds 350, marker 1 sits at 2.5 and marker 2 at 6.0. The last lap's own
                // samples are never summed, because a lap's samples only place the marker of the
                // lap after it.
                markers[lapIndex] = new Marker(lapIndex, prevX / 100f);
            }
        }
        else
            markers = new Marker[0];
    }

    public void rebuild() {
        buildMarkers();
        computeVisible();
    }

    public void computeVisible() {
        Marker marker;
        int index, count, firstIndex = -1, lastIndex = -1;
        float lastPosition = -1;
        if (items != null) {
            for (index = 0, count = markers.length; index < count; index++) {
                lastPosition = (marker = markers[index]).position;
                // The first marker at or right of the view's left edge starts the visible run, and
                // lastPosition keeps its position.
                if (viewport.viewRect.left <= lastPosition) {
                    firstIndex = index;
                    break;
                }
            }
            // If that marker already lies right of the view, nothing is visible. Otherwise the run
            // grows while markers stay at or left of the right edge. Running off the end leaves
            // lastIndex equal to count, which is clamped to the last marker.
            if (firstIndex != -1 && lastPosition <= viewport.viewRect.right) {
                for (lastIndex = firstIndex; ++lastIndex < count; ) {
                    if (viewport.viewRect.right < markers[lastIndex].position) {
                        lastIndex = lastIndex - 1;
                        break;
                    }
                }
                if (lastIndex == count)
                    lastIndex = count - 1;
            }
            else
                firstIndex = -1;
        }
        firstVisible = firstIndex;
        lastVisible = lastIndex;
    }

    @Override
    public void setZoom(int zoomTime) {
        super.setZoom(zoomTime);
        // Zooming moves the viewport, so the visible markers are recomputed afterwards.
        computeVisible();
    }
}
