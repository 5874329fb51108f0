package com.dev.biorower.app;

import com.dev.biorower.BiorowerApp;

import java.util.GregorianCalendar;

public class HistoryReportRange extends ReportRange {
    public HistoryReportRange (BiorowerApp app, GregorianCalendar time) {
        super(app, time);
    }

    /**
     * Missing keys fall back to period 3, within range, and start and end at now. The key names
     * must match save.
     */
    @Override
    public void load() {
        //always default to current date
        long now = GregorianCalendar.getInstance().getTimeInMillis();

        period = app.service.prefs.getInt("reports_history_range",
                3);
        withinRange = app.service.prefs.getBoolean("reports_history_latest",
                true);

        viewStart.setTimeInMillis(app.service.prefs.getLong("reports_history_start",
                now));
        viewEnd.setTimeInMillis(app.service.prefs.getLong("reports_history_end",
            now));
    }

    /**
     * Writes the four keys load reads. They are separate from the progress report keys.
     */
    @Override
    public void save() {
        app.service.prefs.putInt("reports_history_range",
            period);
        app.service.prefs.putBoolean("reports_history_latest",
            withinRange);

        app.service.prefs.putLong("reports_history_start",
            viewStart.getTimeInMillis());
        app.service.prefs.putLong("reports_history_end",
            viewEnd.getTimeInMillis());
    }
}
