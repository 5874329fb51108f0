/*
 * Labels the x axis at lap boundaries: each lap becomes a page whose x offset comes from
 * buildPageRanges, labelled with prefix, page number and the lap's interval text. rebuild builds
 * the pages and then finds the run of pages inside viewport.viewRect; setData, zoomTo,
 * notifyRangeChanged and the full-view update path keep that run current. Tick indices list the
 * base ZoomGraph ticks up to highlightEnd, drawn dashed, followed by the visible page ticks.
 */
package com.dev.biorower.app.calendar;

import android.content.Context;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.dev.biorower.app.workout.WorkoutData;
import com.dev.biorower.app.workout.Lap;
import com.dev.biorower.app.workout.TrackPointList;
import com.dev.biorower.app.workout.WorkoutStep;
import com.dev.biorower.util.IntRange;

import java.util.ArrayList;

public class PagedLabelAxis extends ZoomGraph {
    /**
     * startIndex is the lap's position in groups; offset is its first stroke on the x axis.
     */
    private class PageRange {
        int startIndex;
        int offset;

        public PageRange(int i, int i2) {
            this.startIndex = i;
            this.offset = i2;
        }
    }

    public String prefix;
    public boolean showAll;
    DashPathEffect de;
    ArrayList<Lap> groups = null;
    WorkoutData legendData = null;
    PageRange[] pageRanges = new PageRange[0];
    int firstVisible;
    int lastVisible;
    /**
     * Index of the last base tick, or -1 when the base range is empty; indices after it are page
     * ticks.
     */
    int highlightEnd;

    public PagedLabelAxis(boolean z, String str, Context context) {
        this.showAll = z;
        this.prefix = str;
        this.firstVisible = -1;
        this.lastVisible = -1;
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Dash pattern of 2 dp on and 4 dp off, converted to pixels once for the display density.
        this.de = new DashPathEffect(new float[]{TypedValue.applyDimension(1, 2.0f, displayMetrics), TypedValue.applyDimension(1, 4.0f, displayMetrics)}, 0.0f);
    }


    @Override
    public String getXLabel(int i) {
        String str = "";
        // i counts from the first visible page; past the visible count, or when no page is
        // visible, the label is empty.
        if (this.firstVisible == -1 || i >= (this.lastVisible - this.firstVisible) + 1) {
            return str;
        }
        String str2 = this.prefix + String.valueOf(this.pageRanges[this.firstVisible + i].startIndex + 1);
        if (this.legendData == null) {
            return str2;
        }
        WorkoutStep step = this.legendData.getInterval(this.firstVisible + i);
        if (step == null) {
            return str2;
        }
        return str2 + " " + step.valueText();
    }

    @Override
    public void onDrawTickLine(int i, Paint paint) {
        // Base ticks up to highlightEnd are dashed; page ticks, and all ticks when there are no
        // base ticks, are solid.
        if (this.highlightEnd == -1 || i > this.highlightEnd) {
            paint.setStrokeWidth(1.0f);
            paint.setPathEffect(null);
            return;
        }
        paint.setStrokeWidth(1.0f);
        paint.setPathEffect(this.de);
    }

    public void setData(TrackPointList trackPointList, ArrayList<Lap> arrayList, WorkoutData labelSource) {
        this.groups = arrayList;
        this.legendData = labelSource;
        setSeries(trackPointList);
        rebuild();
    }

    @Override
    public int getPointCount() {
        if (this.firstVisible != -1) {
            return (this.lastVisible - this.firstVisible) + 1;
        }
        return 0;
    }

    @Override
    public float getOffsetX(int i) {
        if (this.firstVisible != -1 && i < (this.lastVisible - this.firstVisible) + 1) {
            return (float) this.pageRanges[this.firstVisible + i].offset;
        }
        return 0.0f;
    }

    @Override
    public void computeXRangeRelative(IntRange range) {
        super.computeXRangeRelative(range);
        if (range.start == -1) {
            this.highlightEnd = -1;
            range.start = this.firstVisible;
            range.end = this.lastVisible;
            return;
        }
        this.highlightEnd = range.end;
        if (this.firstVisible == -1) {
            return;
        }
        // Example: a base range of 0..4 with pages 2..5 visible becomes 0..8, five base ticks
        // followed by four page ticks.
        range.end = (range.end + (this.lastVisible - this.firstVisible)) + 1;
    }

    @Override
    public int getXTickCount() {
        return this.zoom.gridStepY + (this.firstVisible != -1 ? (this.lastVisible - this.firstVisible) + 1 : 0);
    }

    @Override
    public int getSeriesOffset(int i) {
        return 2;
    }

    @Override
    public float getXPosition(int i) {
        if (this.highlightEnd == -1 || i > this.highlightEnd) {
            if (this.firstVisible != -1) {
                if (this.highlightEnd != -1) {
                    // Maps a combined index back to a page: with highlightEnd 4 and firstVisible
                    // 2, i = 6 becomes page 3.
                    i -= this.highlightEnd + 1;
                }
                int i2 = this.firstVisible + i;
                if (i2 < this.pageRanges.length) {
                    return (float) this.pageRanges[i2].offset;
                }
            }
            return 0.0f;
        }
        return super.getXPosition(i);
    }

    @Override
    public void notifyRangeChanged() {
        rebuild();
        super.notifyRangeChanged();
    }

    public void update() {
        int i = 0;
        if (this.fitAll) {
            // In fit-all mode the count is refreshed only when zoom.currentX is below the series
            // size.
            if (this.zoom.currentX < (this.series != null ? this.series.size() : i)) {
                updateCount();
            }
            syncWindow();
        } else {
            int round = Math.round(this.viewport.viewRect.width());
            if (this.series != null) {
                i = this.series.size();
            }
            // The zoom range is updated only when the window fits within the series.
            if (round <= i) {
                setZoomRange(round, i);
            }
            if (this.fullView) {
                // Full view pins the window to the right end of the data while keeping its width.
                RectF rectF = this.viewport.viewRect;
                rectF.right = this.viewport.dataRect.right;
                rectF.left = rectF.right - round;
            }
        }
        if (!this.fitAll && this.fullView) {
            rebuild();
        }
        notifyViewportChanged();
    }

    // Each page starts at the total stroke count of the laps before it.
    public void buildPageRanges() {
        // There are no pages when there are no laps, or when there is a single lap and showAll is
        // not set.
        if (this.groups == null || this.groups.isEmpty() || (!this.showAll && this.groups.size() <= 1)) {
            this.pageRanges = new PageRange[0];
            return;
        }
        int size = this.groups.size();
        this.pageRanges = new PageRange[size];
        int i = 0;
        this.pageRanges[0] = new PageRange(0, 0);
        // Example: laps of 30, 25 and 40 strokes give offsets 0, 30 and 55.
        for (int i2 = 1; i2 < size; i2++) {
            i += this.groups.get(i2 - 1).strokes.size();
            this.pageRanges[i2] = new PageRange(i2, i);
        }
    }

    public void rebuild() {
        buildPageRanges();
        computeVisibleRange();
    }

    // Finds the first and last page whose offset lies inside the visible window.
    public void computeVisibleRange() {
        int i = -1;
        int i2 = -1;
        if (this.groups != null) {
            int length = this.pageRanges.length;
            int i4 = 0;
            int i3 = -1;
            while (i4 < length) {
                i3 = this.pageRanges[i4].offset;
                if (this.viewport.viewRect.left <= i3) {
                    i = i4;
                    break;
                }
                i4++;
            }
            if (i != -1) {
                // If the first page at or after the left edge starts past the right edge, no page
                // is visible and both indices stay -1.
                if (i3 > this.viewport.viewRect.right) {
                    i = -1;
                } else {
                    while (true) {
                        i4++;
                        if (i4 >= length) {
                            break;
                        } else if (this.viewport.viewRect.right < this.pageRanges[i4].offset) {
                            i2 = i4 - 1;
                            break;
                        }
                    }
                    // No page starts past the right edge, so the last page is visible; with
                    // offsets 0, 30 and 55 and a 20..60 window, pages 1 and 2 are shown.
                    if (i2 == -1) {
                        i2 = length - 1;
                    }
                }
            }
        }
        this.firstVisible = i;
        this.lastVisible = i2;
    }

    @Override
    public void zoomTo(int i) {
        super.zoomTo(i);
        // Zooming moves viewRect, so the visible pages are recomputed; the page offsets themselves
        // do not change.
        computeVisibleRange();
    }
}
