/*
 * Persists a ReportRange's period, withinRange flag and view start and end under the
 * reports_progress_* setting keys; ReportRange calls save() after each change to the view.
 */
package com.dev.biorower.app;

import com.dev.biorower.BiorowerApp;

import java.util.GregorianCalendar;

public class ProgressReportRange extends ReportRange {
    public ProgressReportRange (BiorowerApp app, GregorianCalendar time) {
        super(app, time);
    }

    @Override
    public void load() {
        //always default to current date
        long now = GregorianCalendar.getInstance().getTimeInMillis();

        // Each getter's second argument is the fallback: period 3, withinRange true, and the
        // current time for both view bounds, so a first load shows a zero-length range at now.
        period = app.service.settings.getInt2("reports_progress_range",
                3);
        withinRange = app.service.settings.getBoolean2("reports_progress_latest",
                true);

        viewStart.setTimeInMillis(app.service.settings.getLong2("reports_progress_start",
                now));
        viewEnd.setTimeInMillis(app.service.settings.getLong2("reports_progress_end",
                now));
    }

    @Override
    public void save() {
        app.service.settings.putInt("reports_progress_range",
                period);
        app.service.settings.putBoolean("reports_progress_latest",
                withinRange);
        app.service.settings.putLong("reports_progress_start",
                viewStart.getTimeInMillis());
        app.service.settings.putLong("reports_progress_end",
                viewEnd.getTimeInMillis());
    }
}
