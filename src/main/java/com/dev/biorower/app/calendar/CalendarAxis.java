/*
 * Builds a combined week-and-month x axis on top of the calendar graph when mode3 is MODE_MONTH,
 * and otherwise defers most work to the parent graph. setRange and reset anchor weekCalendar to
 * the first Monday on or after the view start. They also size the grid so that tick indexes below
 * grid.gridStepY are weeks and the next visibleSpan indexes are months. getXTickCount,
 * getXPosition, onDrawTickLine and formatXValue all depend on that split, so setRange or reset has
 * to run after any change to the view or to the tick mode.
 */
package com.dev.biorower.app.calendar;

import android.graphics.DashPathEffect;
import android.graphics.Paint;

import com.dev.biorower.app.AppUtils;
import com.dev.biorower.util.ParseUtils;

import java.util.GregorianCalendar;

public class CalendarAxis extends CalendarGraph {
    public static final int MODE_MONTH = 1;
    /**
     * Week origin, set by setRange and reset. Its Monday-first, four-day-minimum rule gives
     * ISO-style week numbers in formatXValue.
     */
    GregorianCalendar weekCalendar;
    /**
     * mode3 picks month ticks or the parent's ticks and changes only through setTickMode.
     * visibleSpan counts the month ticks that follow the week ticks, or years when month mode is
     * off.
     */
    int mode3, visibleSpan;

    public CalendarAxis() {
        mode3 = MODE_MONTH;
        weekCalendar = new GregorianCalendar();
        weekCalendar.setTimeZone(AppUtils.utcZone);
        weekCalendar.setFirstDayOfWeek(GregorianCalendar.MONDAY);
        weekCalendar.setMinimalDaysInFirstWeek(4);

    }
    @Override
    public String getXLabel(int index) {
        String result;
        // From leadCount on, each label index names one month counted from viewStart. In compact
        // layout the first month label is left blank.
        if (mode == 3 && mode3 == MODE_MONTH && index >= leadCount) {
            if (isCompact() && index == leadCount)
                result = "";
            else {
                GregorianCalendar workDate = (GregorianCalendar) viewStart.clone();
                workDate.add(GregorianCalendar.MONTH, index - leadCount);
                result = monthFormat.format(workDate.getTimeInMillis());
            }
        } else
            result = super.getXLabel(index);
        return result;
    }

    @Override
    public void onDrawTickLine(int axis, Paint paint) {
        if (mode3 == MODE_MONTH) {
            boolean isMonth, isSolid = false;
            // Axes in [gridStepY, gridStepY + visibleSpan) are month ticks, each one month further
            // from viewStart. Every other axis gets the fainter short-dash style.
            isMonth = axis >= grid.gridStepY && axis < grid.gridStepY + visibleSpan;
            if (isMonth) {
                GregorianCalendar workDate = (GregorianCalendar) viewStart.clone();
                workDate.add(GregorianCalendar.MONTH, axis - grid.gridStepY);
                // solid line at the start of a year
                isSolid = workDate.get(GregorianCalendar.MONTH) == 0;
            }
            paint.setColor(isMonth ? 0xff464a50 : 0xff36393f);
            if (isSolid)
                paint.setPathEffect(null);
            else {
                // Month ticks other than January use long dashes; non-month ticks use short dashes
                // with wider gaps.
                paint.setPathEffect(new DashPathEffect(isMonth ? new float[]{6, 2} : new float[]{2, 4}, 0));
            }
        } else
            super.onDrawTickLine(axis, paint);
    }

    @Override
    public void setRange(int span, GregorianCalendar viewStart, GregorianCalendar viewEnd, GregorianCalendar startDate, GregorianCalendar endDate) {
        super.setRange(span, viewStart, viewEnd, startDate, endDate);
        if (mode3 == MODE_MONTH) {
            // first Monday on or after the view start
            weekCalendar.setTimeInMillis(this.viewStart.getTimeInMillis());
            // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so (9 - day) % 7 is the number of
            // days to the next Monday. Monday gives 0, Tuesday gives 6 and Sunday gives 1.
            weekCalendar.add(GregorianCalendar.DAY_OF_YEAR, (9 - this.viewStart.get(GregorianCalendar.DAY_OF_WEEK)) % 7);
            long weekMinutes = (weekCalendar.getTimeInMillis() - this.viewStart.getTimeInMillis()) / 60000;
            // 10080 is the number of minutes in a week (7 × 24 × 60), matching the minute-based x
            // positions.
            grid.levelHeight = 10080; // resolution = weeks
            grid.levelWidth = 10080;
            // gridStepY is the number of week ticks. gridStepX starts one higher and may then be
            // divided by stepSize, so labels fall every stepSize weeks.
            grid.gridStepY = ParseUtils.weeksBetween(weekCalendar, this.viewEnd);
            grid.gridStepX = grid.gridStepY + 1;
            visibleSpan = ParseUtils.monthsBetween(this.viewStart, this.viewEnd, true);
            if (this.mode == 4) {
                if (this.monthSpan <= 12) {
                    this.stepSize = 1;
                } else {
                    // Keeps the label count near sixty. For 105 weeks, ceil(105 / 60) = 2, raised
                    // to 3 on screens that are not extra large, which leaves 105 / 3 = 35 labels.
                    this.stepSize = (int) Math.ceil(grid.gridStepX / 60.0F);
                    if (!AppUtils.ScreenSize.isXLarge)
                        stepSize++;
                    grid.gridStepX /= this.stepSize;
                }

            } else {
                // Outside mode 4, screens that are not extra large put one more week per label
                // than stepSize held before.
                if (!AppUtils.ScreenSize.isXLarge) {
                    stepSize++;
                    grid.gridStepX = (grid.gridStepY + 1) / stepSize;
                }
            }
        }
        else
            visibleSpan = ParseUtils.yearsBetween(this.viewStart, this.viewEnd, true);
    }

    @Override
    public float getOffsetX(int index) {
        float result;
        if (mode == 3 && mode3 == MODE_MONTH && index >= leadCount) {
            GregorianCalendar workDate = (GregorianCalendar) viewStart.clone();
            workDate.add(GregorianCalendar.MONTH, index - leadCount);
            // Places a month label at its start minute, shifted by the gap between the viewport's
            // left edge and startMinutes.
            result = viewport.viewRect.left - startMinutes + workDate.getTimeInMillis() / 60000;
        } else
            result = super.getOffsetX(index);
        return result;
    }

    @Override
    public int getXTickCount() {
        // Week ticks come first, then month ticks.
        return grid.gridStepY + visibleSpan;
    }
@Override
public String formatXValue(int code) {
    String result;
    GregorianCalendar workDate;
    if (mode3 == MODE_MONTH) {
        workDate = (GregorianCalendar) weekCalendar.clone();
        // Counts steps of stepSize weeks from the week origin, minus one. With stepSize 2, code 3
        // names the week five weeks after the first Monday.
        workDate.add(GregorianCalendar.WEEK_OF_YEAR, stepSize * code - 1);
        result = String.valueOf(workDate.get(GregorianCalendar.WEEK_OF_YEAR));
    } else
        result = super.formatXValue(code);
    return result;
}

@Override
public float getXFraction(int axis) {
    int offset = grid.levelWidth * stepSize;
    // Centres the label half a step (levelWidth × stepSize / 2 minutes) past its tick. In month
    // mode the index is shifted back one to line up with formatXValue.
    float result = getXPosition(stepSize * axis - (mode3 == MODE_MONTH ? 1 : 0)) + offset / 2;
    return result ;
}

@Override
public float getXPosition(int index) {
    float result;
    // In month mode, week ticks sit one week apart starting at viewStart. Indexes past both ranges
    // return 0.
    if (index < grid.gridStepY)
        result =  mode3 == MODE_MONTH ?
                viewStart.getTimeInMillis() / 60000 + index * grid.levelHeight :
                super.getXPosition(index);
    else if (index < grid.gridStepY + visibleSpan) {
        GregorianCalendar workDate = (GregorianCalendar)viewStart.clone();
        workDate.add(GregorianCalendar.MONTH, index - grid.gridStepY);
        result = workDate.getTimeInMillis() / 60000;
    }
    else
        result = 0;
    return result;
}

@Override
public void notifyRangeChanged() {
    super.notifyRangeChanged();
}

@Override
public void updateCounts() {
    super.updateCounts();
    // In month mode the trailing count becomes the monthsBetween result called with false, whereas
    // setRange calls it with true.
    if (mode == 3 && mode3 == MODE_MONTH)
        trailCount = ParseUtils.monthsBetween(viewStart, viewEnd, false);
}

@Override
public void reset() {
    super.reset();
    // Rebuilds the week origin and tick counts the same way setRange does, but keeps the current
    // stepSize without the screen-size adjustment.
    weekCalendar.setTimeInMillis(viewStart.getTimeInMillis());
    weekCalendar.add(GregorianCalendar.DAY_OF_YEAR, (9 - viewStart.get(GregorianCalendar.DAY_OF_WEEK)) % 7);
    long weekMinutes = (weekCalendar.getTimeInMillis() - viewStart.getTimeInMillis()) / 60000;
    int visibleCount;
    if (mode3 == MODE_MONTH) {
        grid.gridStepY = ParseUtils.weeksBetween(weekCalendar, this.viewEnd);
        grid.gridStepX = (grid.gridStepY + 1) / stepSize;
        visibleCount = ParseUtils.monthsBetween(viewStart, viewEnd, true);
    } else
        visibleCount = ParseUtils.yearsBetween(viewStart, viewEnd, true);
    visibleSpan = visibleCount;
}

/**
 * Takes effect at the next setRange or reset, which rebuild the tick split for the new mode.
 */
public void setTickMode(int tickMode) {
    this.mode3 = tickMode;
}
}
