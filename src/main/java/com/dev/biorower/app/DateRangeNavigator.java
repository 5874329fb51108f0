/*
 * Keeps a visible window, viewStart to viewEnd, inside an outer range, rangeStart to rangeEnd,
 * with all four calendars in UTC. period picks the window size, and periodName maps 1 to 4 onto
 * week, month, year and all. shiftForward keeps viewStart and recomputes viewEnd, shiftBackward
 * keeps viewEnd and recomputes viewStart, and clampToRange pins one edge to the range and then
 * calls the matching shift.
 */
package com.dev.biorower.app;

import java.util.GregorianCalendar;

public class DateRangeNavigator {
    /**
     * Starts at 3; any value other than 1, 2 or 3, including 4, makes both shift methods call
     * resetToRange instead.
     */
    public int period;
    public GregorianCalendar viewStart;
    public GregorianCalendar viewEnd;
    public GregorianCalendar rangeStart;
    public GregorianCalendar rangeEnd;
    public DateRangeNavigator() {
        period = 3;
        viewStart = new GregorianCalendar();
        viewEnd = new GregorianCalendar();
        rangeStart = new GregorianCalendar();
        rangeEnd = new GregorianCalendar();

        viewStart.setTimeZone(AppUtils.utcZone);
        viewEnd.setTimeZone(AppUtils.utcZone);
        rangeStart.setTimeZone(AppUtils.utcZone);
        rangeEnd.setTimeZone(AppUtils.utcZone);
    }
    public void shiftForward() {
        switch (period) {
            case 1: {
                viewEnd.setTimeInMillis(viewStart.getTimeInMillis());
                viewEnd.add(GregorianCalendar.DAY_OF_WEEK, 7);
                break;
            }
            case 2: {
                viewEnd.setTimeInMillis(viewStart.getTimeInMillis());
                viewEnd.add(GregorianCalendar.DAY_OF_WEEK, 31);
                break;
            }
            case 3: {
                // Snaps viewStart to day 1 of its month at 00:00:00 and sets viewEnd exactly one
                // year later, so a start on day 15 of March gives a window from 1 March to 1 March
                // of the next year.
                int year = viewStart.get(GregorianCalendar.YEAR);
                int month = viewStart.get(GregorianCalendar.MONTH);
                viewStart.set(year, month, 1, 0, 0 ,0);
                viewEnd.setTimeInMillis(viewStart.getTimeInMillis());
                viewEnd.add(GregorianCalendar.YEAR, 1);
                break;
            }
            default: {
                resetToRange();
                break;
            }
        }
    }
    public void shiftBackward() {
        switch (period) {
            case 1: {
                viewStart.setTimeInMillis(viewEnd.getTimeInMillis());
                viewStart.add(GregorianCalendar.DAY_OF_WEEK, -7);
                break;
            }
            case 2: {
                viewStart.setTimeInMillis(viewEnd.getTimeInMillis());
                viewStart.add(GregorianCalendar.DAY_OF_WEEK, -31);
                break;
            }
            case 3: {
                // Rounds viewEnd up to day 1 of the next month unless it already falls on day 1,
                // then puts viewStart one year earlier: an end on 20 June becomes 1 July with the
                // start on 1 July a year before, while an end on 1 June stays on 1 June with its
                // time of day dropped.
                int year = viewEnd.get(GregorianCalendar.YEAR);
                int month = viewEnd.get(GregorianCalendar.MONTH);
                int dayOfMonth = viewEnd.get(GregorianCalendar.DATE);
                boolean notFirstDay = dayOfMonth > 1;
                viewEnd.set(year, month, 1, 0, 0, 0);
                if (notFirstDay) {
                    viewEnd.add(GregorianCalendar.MONTH, 1);
                }
                viewStart.setTimeInMillis(viewEnd.getTimeInMillis());
                viewStart.add(GregorianCalendar.YEAR, -1);
                break;
            }
            default: {
                resetToRange();
                break;
            }
        }
    }
    public void clampToRange() {
        // The end is checked first, so when both edges lie outside the range only viewEnd is
        // pinned and viewStart recomputed from it.
        long startTS = rangeStart.getTimeInMillis();
        long endTS = rangeEnd.getTimeInMillis();
        if (viewEnd.getTimeInMillis() > endTS) {
            viewEnd.setTimeInMillis(endTS);
            shiftBackward();
        } else if (viewStart.getTimeInMillis() < startTS) {
            viewStart.setTimeInMillis(startTS);
            shiftForward();
        }
    }
    public void resetToRange() {
        viewStart.setTimeInMillis(rangeStart.getTimeInMillis());
        viewEnd.setTimeInMillis(rangeEnd.getTimeInMillis());
    }
    public void resetIfCustom() {
        if (period == 4) {
            resetToRange();
        }
    }
    /**
     * Unknown codes fall back to "year", matching the constructor's default period of 3.
     */
    public static String periodName(int period) {
        switch (period) {
            case 1: return "week";
            case 2: return "month";
            case 3: return "year";
            case 4: return "all";
        }
        return "year";
    }
}
