/*
 * Plots per-channel samples against time, with x measured in minutes since the epoch in UTC, in
 * four modes: 7 days, 31 days, 12 months, or a chosen range. setData stores the date series and
 * channels and calls setRange, which sets the selection as viewport.dataRect, the visible window
 * as viewport.viewRect and startMinutes/endMinutes, and the grid cell size and count for the mode.
 * After the window scrolls, notifyRangeChanged re-snaps the window and, like setRange, calls
 * updateVisibleRange to find the sample index range and updateCounts to split the x labels into
 * month or year labels and week labels. Y values are scaled into dataRect.bottom per channel
 * through its value format, displayRange and zoom.
 */
package com.dev.biorower.app.calendar;

import android.content.Context;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import com.dev.biorower.app.AppUtils;
import com.dev.biorower.app.ChannelData;
import com.dev.biorower.app.DateSeries;
import com.dev.biorower.form.items.Module;
import com.dev.biorower.form.items.ValueFormat;
import com.dev.biorower.util.IntRange;
import com.dev.biorower.util.ParseUtils;
import com.dev.biorower.views.graph.GraphAxisModel;
import com.dev.biorower.views.graph.GraphStyle;
import com.dev.biorower.views.graph.ZoomLevelSelector;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class CalendarGraph extends GraphAxisModel {
    /**
     * Supplies the minute timestamp of each sample index; getStepX and updateVisibleRange read its
     * minutes array.
     */
    public DateSeries dataSet = null;
    public ArrayList<ChannelData> seriesList = null;
    /**
     * The selection is the whole chosen period and becomes viewport.dataRect. The view pair is the
     * visible window inside it.
     */
    public GregorianCalendar selectionStart = new GregorianCalendar();
    public GregorianCalendar selectionEnd = new GregorianCalendar();
    public GregorianCalendar viewStart = new GregorianCalendar();
    public GregorianCalendar viewEnd = new GregorianCalendar();
    /**
     * Cell settings: gridStepX is the number of cells, gridStepY the number of ticks, and
     * levelWidth and levelHeight a cell's width in minutes.
     */
    public ZoomLevelSelector grid = new ZoomLevelSelector();
    // mode 1: 7 days, 2: 31 days, 3: 12 months, 4: selected range
    public int mode, leadCount, trailCount, monthSpan;
    /**
     * Bounds of the visible window in minutes; they are copied into viewRect left and right.
     */
    public long startMinutes, endMinutes;
    /**
     * Inclusive range of dataSet indices to draw, or -1 for both when none.
     */
    public int firstIndex, lastIndex;
    public SimpleDateFormat dayFormat;
    public SimpleDateFormat monthFormat;
    public SimpleDateFormat monthYearFormat;
    /**
     * Months per grid cell; only mode 4 sets it above 1.
     */
    public int stepSize;
    public float zoom; //scale of y axis

    /**
     * Monday as first day and four minimal days in the first week give viewStart, and every clone
     * of it, ISO week numbering for the week labels in getXLabel.
     */
    public CalendarGraph() {
        super(0.0f, 0.0f, 0.0f, 100.0f);
        selectionStart.setTimeZone(AppUtils.utcZone);
        selectionEnd.setTimeZone(AppUtils.utcZone);
        viewStart.setTimeZone(AppUtils.utcZone);
        viewEnd.setTimeZone(AppUtils.utcZone);
        viewStart.setMinimalDaysInFirstWeek(4);
        viewStart.setFirstDayOfWeek(Calendar.MONDAY);
        startMinutes = endMinutes = 0;
        monthSpan = 1;
        stepSize = 1;
        mode = 4;
        new SimpleDateFormat("EEE");
        dayFormat = new SimpleDateFormat("EEE d.");
        monthFormat = new SimpleDateFormat("MMM");
        monthYearFormat = new SimpleDateFormat("MMMM yyyy");
        zoom = 1.0f;
        leadCount = trailCount = 0;
    }

    @Override
    public float getOffsetX(int offset) {
        // In modes 1 and 2, offsets below leadCount are month starts. When viewStart is not on the
        // 1st, it moves to the 1st and one month is added, so a window starting on the 15th gets
        // its first mark on the 1st of the next month.
        GregorianCalendar a = (GregorianCalendar) viewStart.clone();
        if(mode == 1 || mode == 2) {
            if(offset < leadCount) {
                if(a.get(Calendar.DAY_OF_MONTH) != 1) {
                    a.set(Calendar.DAY_OF_MONTH, 1);
                    offset += 1;
                }
                a.add(Calendar.MONTH, offset);
            } else {
                // advance to the next Monday
                a.add(Calendar.DAY_OF_YEAR, (9 - viewStart.get(Calendar.DAY_OF_WEEK)) % 7);
                a.add(Calendar.WEEK_OF_YEAR, offset - leadCount);
            }
            // Measured from the scrolled window: date minutes minus startMinutes plus viewRect.left.
            return viewport.viewRect.left - startMinutes + (a.getTimeInMillis() / 60000);
        } else {
            // Months left until January: month 0 gives 0 and month 3 gives 9, so each offset lands
            // on a January, one year apart.
            int mOff = (12 - viewStart.get(Calendar.MONTH)) % 12;
            a.add(Calendar.MONTH, mOff + offset * 12);
            return a.getTimeInMillis() / 60000;
        }
    }

    @Override
    public int getSeriesCount() {
        return seriesList.size();
    }

    @Override
    public float getYStep(int series, int i) {
        ChannelData ch = seriesList.get(series);
        // Splits dataRect.bottom into groupSize − 1 bands; with bottom 100 and groupSize 5, lines
        // fall at 25, 50, 75 and 100. groupSize must exceed 1.
        return viewport.dataRect.bottom / (ch.data.valueFormat.groupSize - 1) * (i + 1);
    }

    @Override
    public int getXCount() {
        return grid.gridStepX;
    }

    @Override
    public float getXFraction(int offset) {
        // Centre of a cell: in mode 1, half of 1440·1 adds 720 minutes, that is, noon of the day.
        return getXPosition(offset) + grid.levelWidth * stepSize / 2;
    }

    @Override
    public float getXPosition(int offset) {
        switch (mode) {
            case 1:
            case 2:
                return viewport.viewRect.left + offset * grid.levelHeight;
            case 4:
                // Offsets count cells of stepSize months, so with stepSize 2, offset 3 is 6 months
                // after viewStart.
                offset *= stepSize;
                // fall through
            case 3:
                GregorianCalendar a = (GregorianCalendar) viewStart.clone();
                a.add(Calendar.MONTH, offset);
                return a.getTimeInMillis() / 60000;
            default:
                return viewport.viewRect.left + offset * grid.levelHeight;
        }
    }

    @Override
    public float getMirroredX(int series, int i, int dataPoint) {
        ChannelData ch = seriesList.get(series);
        // Maps minValue..minValue + displayRange onto 0..dataRect.bottom, then scales by zoom.
        return ((float) ch.samples[dataPoint] - ch.data.valueFormat.minValue) * viewport.dataRect.bottom / ch.displayRange * zoom;
    }

    @Override
    public int getYCountAt(int chIndex) {
        ChannelData ch = seriesList.get(chIndex);
        return ch.data.valueFormat.groupSize - 1;
    }

    @Override
    public String formatYLabel(int seriesIndex, int index) {
        ChannelData ch = seriesList.get(seriesIndex);
        Module y = ch.data;
        ValueFormat s = y.valueFormat;
        // Inverts the getMirroredX mapping at gridline index + 1: displayRange 200, zoom 2 and
        // groupSize 5 give a step of 25, so index 0 reads minValue + 25.
        float step = ch.displayRange / zoom / (s.groupSize - 1);
        float v = s.minValue + step * (index + 1);
        // Values of module key 2001 are shown as durations; every other key uses its value format.
        if(y.key == 2001) {
            return ParseUtils.formatDurationShort(Math.round(v));
        } else {
            return s.format(v);
        }
    }

    @Override
    public int getXTickCount() {
        return grid.gridStepY;
    }

    @Override
    public float getOffsetY(int offsetY) {
        return 0;
    }

    public boolean isCompact() {
        return getYSeriesCount() >= 3;
    }

    @Override
    public boolean isSeriesVisible(int series) {
        // True only for series 1, and only when exactly three series are present.
        return getYSeriesCount() == 3 && series == 1;
    }

    public float toPixelPlaceholder(int value) {
        // Splits dataRect.bottom into the first series' valueFormat.offset − 1 bands and returns
        // the height of value bands.
        return viewport.dataRect.bottom / (seriesList.get(0).data.valueFormat.offset - 1) * value;
    }

    @Override
    public int getYSeriesCount() {
        return seriesList.size();
    }

    public int getYGridCount() {
        return seriesList.get(0).data.valueFormat.offset;
    }

    @Override
    public String getXAxisLabel() {
        return "";
    }

    @Override
    public String getYAxisLabel() {
        return "";
    }

    public void setZoom(float val) {
        // Notifies only on a real change, so setting the same zoom does not rescale.
        if(this.zoom != val) {
            this.zoom = val;
            notifyScaleChanged();
        }
    }

    @Override
    public void computeXRangeRelative(IntRange result) {
        // Tick indices run 0..gridStepY − 1, or both are -1 when there are no ticks.
        int length = getXTickCount();
        if(length > 0) {
            result.start = 0;
            result.end = length - 1;
        } else {
            result.start = result.end = -1;
        }
    }

    @Override
    public void computeXRange(IntRange result) {
        // Cell indices run 0..gridStepX − 1; computeXRangeRelative covers ticks instead.
        int length = grid.gridStepX;
        if(length > 0) {
            result.start = 0;
            result.end = length - 1;
        } else {
            result.start = result.end = -1;
        }
    }

    @Override
    public void computeVisibleY(int series, IntRange out) {
        // Gridline i sits at (i + 1) steps, as in getYStep, hence the -1 on end. With dataRect top
        // 0, height 100, groupSize 5 and the whole height visible, this gives indices 0..3, which
        // are the lines at 25..100.
        float step = viewport.dataRect.height() / (seriesList.get(series).data.valueFormat.groupSize - 1);
        out.start = (int) Math.ceil((viewport.viewRect.top - viewport.dataRect.top) / step);
        out.end = (int) Math.floor((viewport.viewRect.bottom - viewport.dataRect.top) / step) - 1;
        if(out.start > out.end) {
            out.start = out.end = -1;
        }
    }

    @Override
    public String getXLabel(int offset) {
        switch (mode) {
            case 1:
            case 2:
                // Month labels use the same stepping as getOffsetX, so each label matches its
                // mark.
                if(offset < leadCount) {
                    GregorianCalendar a = (GregorianCalendar) viewStart.clone();
                    if(a.get(Calendar.DAY_OF_MONTH) != 1) {
                        a.set(Calendar.DAY_OF_MONTH, 1);
                        offset += 1;
                    }
                    a.add(Calendar.MONTH, offset);
                    return monthYearFormat.format(a.getTimeInMillis());
                } else {
                    // In compact layout, the first week label is left blank when viewStart is
                    // itself a Monday.
                    if(isCompact() && offset == leadCount && viewStart.get(Calendar.DAY_OF_WEEK) == viewStart.getFirstDayOfWeek()) return "";
                    GregorianCalendar a = (GregorianCalendar) viewStart.clone();
                    // advance to the next Monday
                    a.add(Calendar.DAY_OF_YEAR, (9 - viewStart.get(Calendar.DAY_OF_WEEK)) % 7);
                    a.add(Calendar.WEEK_OF_YEAR, offset - leadCount);
                    return String.valueOf(a.get(Calendar.WEEK_OF_YEAR));
                }
            default:
                GregorianCalendar a = (GregorianCalendar) viewStart.clone();
                // A window that does not start in January moves to the first day of its year and
                // skips one year, so its first label is the following year.
                if(a.get(Calendar.MONTH) != 0) {
                    a.set(Calendar.DAY_OF_YEAR, 1);
                    offset += 1;
                }
                a.add(Calendar.YEAR, offset);
                return String.valueOf(a.get(Calendar.YEAR));
        }
    }

    public int getXLabelStyle(int index) {
        // Style 2 marks the month or year labels and style 0 the week labels.
        return index < leadCount ? 2 : 0;
    }

    @Override
    public String formatXValue(int offset) {
        GregorianCalendar a;
        switch (mode) {
            case 1:
                a = (GregorianCalendar) viewStart.clone();
                a.add(Calendar.DAY_OF_WEEK, offset);
                return dayFormat.format(a.getTimeInMillis());
            case 2:
                a = (GregorianCalendar) viewStart.clone();
                a.add(Calendar.DATE, offset);
                return String.valueOf(a.get(Calendar.DAY_OF_MONTH));
            case 3:
                a = (GregorianCalendar) viewStart.clone();
                a.add(Calendar.MONTH, offset);
                return monthFormat.format(a.getTimeInMillis());
            default:
                a = (GregorianCalendar) viewStart.clone();
                // Labels each cell at its middle month: stepSize 3 and offset 2 give 6 + 1 = 7
                // months after viewStart. Spans over 12 months show the month number 1..12 instead
                // of its name.
                a.add(Calendar.MONTH, offset * stepSize + stepSize / 2);
                return monthSpan <= 12 ? monthFormat.format(a.getTimeInMillis()) : String.valueOf(a.get(Calendar.MONTH) + 1);
        }
    }

    @Override
    public void computeVisibleX(int series, int i, IntRange out) {
        // Every series uses the same index range that updateVisibleRange computed.
        out.start = firstIndex;
        out.end = lastIndex;
    }

    @Override
    public void onDrawTickLine(int index, Paint out) {
        GregorianCalendar a = (GregorianCalendar) viewStart.clone();
        boolean major, solid, longDash;
        switch (mode) {
            case 1:
            case 2:
                // Day ticks: the 1st of a month is solid and major, a Monday is major with long
                // dashes, and any other day is minor with short dashes.
                a.add(Calendar.DATE, index);
                if(a.get(Calendar.DATE) != 1) {
                    major = longDash = a.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY;
                    solid = false;
                } else {
                    major = solid = true;
                    longDash = false;
                }
                break;
            case 3:
                a.add(Calendar.MONTH, index);
                if(a.get(Calendar.MONTH) == 0) {
                    major = solid = true;
                } else {
                    major = solid = false;
                }
                longDash = true;
                break;
            default:
                // With cells of several months, every tick is minor and long-dashed, since no tick
                // is tied to a January.
                if(stepSize == 1) {
                    a.add(Calendar.MONTH, index);
                    if(a.get(Calendar.MONTH) == 0) {
                        major = solid = true;
                    } else {
                        major = solid = false;
                    }
                } else {
                    major = solid = false;
                }
                longDash = true;
                break;
        }
        out.setColor(major ? 0xFF464A50 : 0xFF36393F);
        // Color and dash are both set on every call because the paint is reused across ticks; a
        // null path effect draws a solid line.
        out.setPathEffect(solid ? null : new DashPathEffect(longDash ? new float[]{6, 2} : new float[]{2, 4}, 0));
    }

    @Override
    public boolean onCustomDraw(int seriesIndex, GraphStyle style, Context context) {
        style.numTicks = 2;
        style.pointColor = seriesList.get(seriesIndex).data.index;
        style.strokeWidth = 3.0f;
        return true;
    }

    @Override
    public int getPointCount() {
        // One x label for each month or year mark and one for each week mark.
        return leadCount + trailCount;
    }

    public void updateCounts() {
        // Must run after viewStart and viewEnd change, since getXLabel and getOffsetX split
        // offsets at leadCount.
        if(mode == 1 || mode == 2) {
            leadCount = ParseUtils.monthsBetween(viewStart, viewEnd, false);
            trailCount = ParseUtils.mondaysBetween(viewStart, viewEnd, false);
        } else {
            leadCount = ParseUtils.yearsBetween(viewStart, viewEnd, false);
            trailCount = 0;
        }
    }

    @Override
    public void onReset() {
        super.onReset();
        // Modes 1 and 2 keep the window width and move it back to startMinutes.
        if(mode == 1 || mode == 2) {
            float wx = viewport.viewRect.width();
            viewport.viewRect.left = startMinutes;
            viewport.viewRect.right = viewport.viewRect.left + wx;
        } else if(mode == 3) {
            // Rounds to the nearest month start: in a 31-day month, 31/2 = 15, so day 15 onward
            // moves to the next month's 1st; in a 28-day month the cut is day 14.
            boolean nextMonth = viewStart.get(Calendar.DATE) >= (viewStart.getActualMaximum(Calendar.DATE) / 2);
            viewStart.set(viewStart.get(Calendar.YEAR), viewStart.get(Calendar.MONTH), 1, 0, 0, 0);
            if(nextMonth) viewStart.add(Calendar.MONTH, 1);
            viewEnd.setTimeInMillis(viewStart.getTimeInMillis());
            if(mode == 3) {
                viewEnd.add(Calendar.YEAR, 1);
            } else {
                viewEnd.add(Calendar.MONTH, monthSpan);
            }
            startMinutes = viewStart.getTimeInMillis() / 60000;
            endMinutes = viewEnd.getTimeInMillis() / 60000;
            viewport.viewRect.left = startMinutes;
            viewport.viewRect.right = endMinutes;
            reset();
            updateVisibleRange();
            updateCounts();
        }
        // Calls the base notification directly, so the window is not snapped a second time by the
        // override below.
        super.notifyRangeChanged();
    }

    @Override
    public void notifyRangeChanged() {
        // Mode 3 moves viewStart to viewRect.left, shifts it by whole months derived from the
        // distance to the previous startMinutes, and makes the window exactly one year long.
        if(mode == 3) {
            int offsetMonth = (int) (((long) viewport.viewRect.left - startMinutes) / 1296000000L);
            viewStart.setTimeInMillis((long) viewport.viewRect.left * 60000);
            viewStart.add(Calendar.MONTH, offsetMonth);
            viewEnd.setTimeInMillis(viewStart.getTimeInMillis());
            if(mode == 3) {
                viewEnd.add(Calendar.YEAR, 1);
            } else {
                viewEnd.add(Calendar.MONTH, monthSpan);
            }
            startMinutes = viewStart.getTimeInMillis() / 60000;
            endMinutes = viewEnd.getTimeInMillis() / 60000;
            viewport.viewRect.left = startMinutes;
            viewport.viewRect.right = endMinutes;
        } else {
            // round to whole days
            startMinutes = ((long) viewport.viewRect.left + 720) / 1440 * 1440;
            // Adding 720 before dividing by 1440 rounds to the nearest midnight: 1000 becomes 1440
            // and 700 becomes 0.
            endMinutes = ((long) viewport.viewRect.right + 720) / 1440 * 1440;
            viewStart.setTimeInMillis(startMinutes * 60000);
            viewEnd.setTimeInMillis(endMinutes * 60000);
        }
        // Recomputes the index range and label counts before the view is notified, so the redraw
        // uses the new window.
        reset();
        updateVisibleRange();
        updateCounts();
        super.notifyRangeChanged();
    }

    public void updateVisibleRange() {
        // In modes 1 to 3, firstIndex is an exact match for startMinutes, or else the sample just
        // before the first later one, so the line enters from the left edge. For minutes {0, 1440,
        // 2880} and start 2000, it is 1.
        firstIndex = lastIndex = -1;
        if(mode != 4) {
            for(int i = 0; i < dataSet.minutes.length; i++) {
                if(dataSet.minutes[i] != startMinutes) {
                    if(dataSet.minutes[i] > startMinutes) {
                        if(i > 0) i--;
                    } else continue;
                }
                firstIndex = i;
                break;
            }
            // Every sample lies before the window, so nothing is drawn.
            if(firstIndex < 0) return;
            for(int i = firstIndex; i < dataSet.minutes.length; i++) {
                // lastIndex is the first sample at or after endMinutes, so the line reaches the
                // right edge; without one, the last sample is used.
                if(dataSet.minutes[i] >= endMinutes) {
                    lastIndex = i;
                    break;
                }
            }
            if(lastIndex != -1) return;
            lastIndex = dataSet.minutes.length - 1;
        } else if(dataSet.minutes.length > 0) {
            // Mode 4 draws every sample; an empty series leaves both indices at -1.
            firstIndex = 0;
            lastIndex = dataSet.minutes.length - 1;
        }
    }

    @Override
    public int getSeriesLength(int index) {
        return 0;
    }

    /**
     * Does nothing; onReset and notifyRangeChanged call it before updateVisibleRange.
     */
    public void reset() {
    }

    @Override
    public int getGridCount(int series, int view) {
        // One grid entry per sample of the series.
        return seriesList.get(series).samples.length;
    }

    public void setData(DateSeries data, ArrayList<ChannelData> yList, int mode, GregorianCalendar start, GregorianCalendar end, GregorianCalendar from, GregorianCalendar to) {
        // Keeps the given series and list objects themselves, then derives the range from them.
        dataSet = data;
        seriesList = yList;
        setRange(mode, start, end, from, to);
    }

    public void setRange(int mode, GregorianCalendar start, GregorianCalendar end, GregorianCalendar from, GregorianCalendar to) {
        this.mode = mode;
        selectionStart.setTimeInMillis(start.getTimeInMillis());
        selectionEnd.setTimeInMillis(end.getTimeInMillis());
        // For a selection from March of one year to February of the next, this gives (Y+1)·12 + 1
        // − (Y·12 + 2) = 11.
        monthSpan = selectionEnd.get(Calendar.YEAR) * 12 + selectionEnd.get(Calendar.MONTH) - (selectionStart.get(Calendar.YEAR) * 12 + selectionStart.get(Calendar.MONTH));
        viewport.dataRect.left = selectionStart.getTimeInMillis() / 60000;
        viewport.dataRect.right = selectionEnd.getTimeInMillis() / 60000;
        if(mode == 1) {
            viewEnd.setTimeInMillis(to.getTimeInMillis());
            // Truncates to midnight UTC of the day holding to, in minutes; the window then covers
            // the 7 days before it, one cell per day, with 8 ticks.
            endMinutes = viewEnd.getTimeInMillis() / (24 * 3600000) * 1440;
            startMinutes = endMinutes - 7 * 1440;
            stepSize = 1;
            grid.levelHeight = grid.levelWidth = 1440;
            grid.gridStepX = 7;
            grid.gridStepY = grid.gridStepX + 1;
        } else if(mode == 2) {
            viewEnd.setTimeInMillis(to.getTimeInMillis());
            endMinutes = viewEnd.getTimeInMillis() / (24 * 3600000) * 1440;
            startMinutes = endMinutes - 31 * 1440;
            stepSize = 1;
            grid.levelHeight = grid.levelWidth = 1440;
            grid.gridStepX = 31;
            grid.gridStepY = grid.gridStepX + 1;
        } else if(mode == 3) {
            int year = to.get(Calendar.YEAR);
            int month = to.get(Calendar.MONTH);
            // The window ends at the first of the month holding to, or the next month's first if
            // to is past day 1, and starts one year earlier.
            boolean advanceMonth = to.get(Calendar.DAY_OF_MONTH) > 1;
            viewEnd.set(year, month, 1, 0, 0, 0);
            if(advanceMonth) viewEnd.add(Calendar.MONTH, 1);
            viewStart.setTimeInMillis(viewEnd.getTimeInMillis());
            viewStart.add(Calendar.YEAR, -1);
            startMinutes = viewStart.getTimeInMillis() / 60000;
            endMinutes = viewEnd.getTimeInMillis() / 60000;
            stepSize = 1;
            grid.levelWidth = grid.levelHeight = 44640;
            grid.gridStepX = 12;
            grid.gridStepY = grid.gridStepX + 1;
        } else {
            viewStart.setTimeInMillis(from.getTimeInMillis());
            viewEnd.setTimeInMillis(to.getTimeInMillis());
            startMinutes = viewStart.getTimeInMillis() / 60000;
            endMinutes = viewEnd.getTimeInMillis() / 60000;
            // Spans of up to 12 months show 12 monthly cells; longer spans group stepSize months
            // per cell, so monthSpan 100 gives stepSize ceil(100/48) = 3 and 33 cells.
            if(monthSpan <= 12) {
                monthSpan = 12;
                stepSize = 1;
                grid.gridStepX = 12;
            } else {
                // at most 48 grid steps
                stepSize = (int) Math.ceil((float) monthSpan / 48);
                grid.gridStepX = monthSpan / stepSize;
            }
            grid.levelWidth = grid.levelHeight = 44640;
            // One extra tick covers the partial last cell when the span is not a multiple of
            // stepSize: 100 % 3 = 1, so 33 + 1 + 1 = 35 ticks.
            grid.gridStepY = grid.gridStepX + 1 + (monthSpan % stepSize == 0 ? 0 : 1);
        }
        // Re-syncs viewStart and viewEnd from the rounded minutes so labels, ticks and viewRect
        // agree.
        viewStart.setTimeInMillis(startMinutes * 60000);
        viewEnd.setTimeInMillis(endMinutes * 60000);
        viewport.viewRect.left = startMinutes;
        viewport.viewRect.right = endMinutes;
        updateVisibleRange();
        updateCounts();
    }

    @Override
    public float getStepX(int series, int a, int i) {
        // Every series shares the sample timestamps as x, in minutes.
        return dataSet.minutes[i];
    }
}
