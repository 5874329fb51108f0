/*
 * Loads and holds the data behind the history and progress report graphs: a totals summary, a main
 * session history, and week and month groupings. startLoading fires all four server requests from
 * IDLE. onEvent stores each reply whose source matches a pending request by identity, and
 * onAllLoaded switches to READY and dispatches event 120 once every request has reached state 3 or
 * more. Report item lists come from the loaded series when ready, otherwise from empty channel
 * data built from the metric formatters. Chosen metric keys, zoom scales and grouping are read
 * from and written to settings.
 */
package com.dev.biorower.app;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.firmware.PendingRequest;
import com.dev.biorower.api.request.SessionHistoryRequest;
import com.dev.biorower.api.request.TotalStatisticsRequest;
import com.dev.biorower.form.items.ModuleManager;
import com.dev.biorower.util.IntBitSet;
import com.dev.biorower.views.graph.ZoomUtils;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class GraphState extends BaseController {

    /**
     * These are the loading states, and onAllLoaded also compares request states against READY's
     * value 3.
     */
    static final int IDLE = 1;
    static final int WAITING = 2;
    static final int READY = 3;

    public int state;
    public boolean summaryLoaded;
    public boolean mainReady;
    public boolean weekReady;
    public boolean monthReady;

    public TotalStatistics summary;
    public WorkoutSeries mainSeries;
    public WorkoutSeries weekSeries;
    public WorkoutSeries monthSeries;

    PendingRequest summaryRequest;
    PendingRequest mainRequest;
    PendingRequest weekRequest;
    PendingRequest monthRequest;

    /**
     * These are the metric series currently shown on each graph, rebuilt by fillItems and by the
     * restore methods.
     */
    public ArrayList<ChannelData> historyItems = new ArrayList<>();
    public ArrayList<ChannelData> progressItems = new ArrayList<>();
    public DateSeries placeholderTimes = new DateSeries(null);

    public GregorianCalendar calendar = new GregorianCalendar();
    public ReportRange historyAxis;
    public ReportRange progressAxis;
    /**
     * The zoom factors are stepped by the cycle methods and read from settings in loadSettings.
     */
    public float historyScale;
    public float progressScale;
    /**
     * A value of 1 selects the week series and any other value selects the month series.
     */
    public int progressGroupBy;

    public GraphState(BiorowerApp app){
        super(app);
        calendar.setTimeZone(AppUtils.utcZone);
        // Calendar fields 5, 10, 12 and 13 are DAY_OF_MONTH, HOUR, MINUTE and SECOND. The result
        // is one day ahead of now in UTC with minutes and seconds zeroed, while milliseconds are
        // not touched.
        calendar.add(5, 1);
        calendar.set(10, 0);
        calendar.set(12, 0);
        calendar.set(13, 0);
        // Both axes receive this same calendar object.
        this.historyAxis = new HistoryReportRange(this.app, this.calendar);
        this.progressAxis = new ProgressReportRange(this.app, this.calendar);
        this.historyScale = 1.0f;
        this.progressScale = 1.0f;
        this.progressGroupBy = 1;
        clearState();
    }

    @Override
    public void onEvent(IntBitSet messages, Object source) {
        // Nothing happens unless the state is WAITING and event 71 arrives with a non-null source.
        // Only a request state of 3 lets that request's result be read.
        try {
            if (this.state == WAITING) {
                if (messages.contains(71)) {
                    if (source != null) {
                        if (this.summaryRequest == source) {
                            if (this.summaryRequest.request.getState() == 3) {
                                this.summary = ((TotalStatisticsRequest) this.summaryRequest.request).statistics;
                                this.summaryLoaded = this.summary != null;
                            }
                        } else if (this.mainRequest == source) {
                            if (this.mainRequest.request.getState() == 3) {
                                this.mainSeries = ((SessionHistoryRequest) this.mainRequest.request).history;
                                this.mainReady = this.mainSeries != null;
                                // updateRange runs as soon as the main series arrives, so the
                                // history axis can start from its first date.
                                updateRange();
                            }
                        } else if (this.weekRequest == source) {
                            if (this.weekRequest.request.getState() == 3) {
                                // weekSeries is replaced before the null check, so a reply without
                                // history leaves a fresh series with weekReady still false.
                                this.weekSeries = new WorkoutSeries(this.app.service.syncManager);
                                WorkoutSeries days = ((SessionHistoryRequest) this.weekRequest.request).history;
                                if (days != null) {
                                    this.weekSeries.copyFrom(days);
                                    // Grouping code 1 is the same value that progressGroupBy uses
                                    // to select the week series, and code 2 is used for months.
                                    this.weekSeries.resample(1, days);
                                    this.weekReady = true;
                                }
                            }
                        } else if (this.monthRequest == source && this.monthRequest.request.getState() == 3) {
                            WorkoutSeries months = ((SessionHistoryRequest) this.monthRequest.request).history;
                            if (months != null) {
                                this.monthSeries = new WorkoutSeries(this.app.service.syncManager);
                                this.monthSeries.copyFrom(months);
                                this.monthSeries.resample(2, months);
                                this.monthReady = true;
                            }
                        }
                        // Completion is checked on every sourced event 71, even when the source
                        // matches no request here or the reply was not in state 3.
                        onAllLoaded();
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as a failing cast or resample, is only printed, so fields
            // already set before it stay set.
            e.printStackTrace();
        }
    }

    public boolean fillHistoryItems(int[] keys) {
        return fillItems(keys, this.mainReady, this.mainSeries, this.historyItems);
    }

    /**
     * Builds a new list from the keys and stops at the first key of 0. When ready, items come from
     * the series map and keys missing there are skipped; otherwise each key gets a fresh
     * ChannelData, so every key before the first 0 is added. out is replaced only if at least one
     * item was built: keys {0, 2001} return false and leave out unchanged.
     */
    public boolean fillItems(int[] keys, boolean ready, WorkoutSeries source, ArrayList<ChannelData> out) {
        ArrayList<ChannelData> built = new ArrayList<>();

        for (int key : keys) {
            if (key == 0) {
                break;
            }
            ChannelData item;
            if (ready) {
                item = source.seriesMap.get(Integer.valueOf(key));
            } else {
                ModuleManager moduleManager = this.app.service.syncManager;
                item = new ChannelData(ModuleManager.MetricFormatters.formatters.get(Integer.valueOf(key)));
            }
            if (item != null) {
                built.add(item);
            }
        }
        if (built.size() <= 0) {
            return false;
        }
        out.clear();
        out.addAll(built);
        return true;
    }

    public boolean fillProgressItems(int[] itemsKeys) {
        boolean ready;
        WorkoutSeries source;
        if (this.progressGroupBy == 1) {
            ready = this.weekReady;
            source = this.weekSeries;
        } else {
            ready = this.monthReady;
            source = this.monthSeries;
        }
        return fillItems(itemsKeys, ready, source, this.progressItems);
    }

    public void reset() {
        clearState();
    }

    public void onAllLoaded() {
        // A missing request counts as state 0, so completion also waits until all four requests
        // have been created.
        int summaryState = this.summaryRequest != null ? this.summaryRequest.request.getState() : 0;
        int mainState = this.mainRequest != null ? this.mainRequest.request.getState() : 0;
        int weekState = this.weekRequest != null ? this.weekRequest.request.getState() : 0;
        int monthState = this.monthRequest != null ? this.monthRequest.request.getState() : 0;
        if (summaryState < READY) {
            return;
        }
        if (mainState < READY) {
            return;
        }
        if (weekState < READY) {
            return;
        }
        if (monthState < READY) {
            return;
        }
        this.state = READY;
        this.app.dispatchEvent(new int[]{120});
    }

    /**
     * Pending requests are dropped without being cancelled. With the state back at IDLE, onEvent
     * ignores their replies, and after a restart those replies no longer match any field by
     * identity.
     */
    public void clearState() {
        this.state = IDLE;
        this.summaryLoaded = false;
        this.mainReady = false;
        this.weekReady = false;
        this.monthReady = false;
        this.summary = null;
        this.mainSeries = null;
        this.weekSeries = null;
        this.monthSeries = null;
        this.summaryRequest = null;
        this.mainRequest = null;
        this.weekRequest = null;
        this.monthRequest = null;
    }

    public void loadSettings() {
        // The axes first load their stored state, then updateRange rewrites their range bounds,
        // and refresh runs last on those bounds.
        this.historyAxis.load();
        this.progressAxis.load();
        updateRange();
        this.historyAxis.refresh();
        this.progressAxis.refresh();
        // These defaults match the constructor's starting values.
        this.historyScale = this.app.service.settings.getFloat2("reports_history_scale", 1.0f);
        this.progressScale = this.app.service.settings.getFloat2("reports_progress_scale", 1.0f);
        this.progressGroupBy = this.app.service.settings.getInt2("reports_progress_group_by", 1);
    }

    /**
     * Rebuilds the three history slots from saved keys, which default to 2028, 2001 and 2002. A
     * saved 0 leaves that slot out.
     */
    public void restoreHistoryItems() {
        synchronized (this.historyItems) {
            this.historyItems.clear();
            addReportItem(this.app.service.settings.getInt2("param_graph_reports_history_0", 2028), this.mainReady, this.mainSeries, this.historyItems);
            addReportItem(this.app.service.settings.getInt2("param_graph_reports_history_1", 2001), this.mainReady, this.mainSeries, this.historyItems);
            addReportItem(this.app.service.settings.getInt2("param_graph_reports_history_2", 2002), this.mainReady, this.mainSeries, this.historyItems);
        }
    }

    /**
     * Works the same way as restoreHistoryItems, but chooses the week or month series by
     * progressGroupBy and does not lock the list.
     */
    public void restoreProgressItems() {
        this.progressItems.clear();
        if (this.progressGroupBy == 1) {
            addReportItem(this.app.service.settings.getInt2("param_graph_reports_progress_0", 2028), this.weekReady, this.weekSeries, this.progressItems);
            addReportItem(this.app.service.settings.getInt2("param_graph_reports_progress_1", 2001), this.weekReady, this.weekSeries, this.progressItems);
            addReportItem(this.app.service.settings.getInt2("param_graph_reports_progress_2", 2002), this.weekReady, this.weekSeries, this.progressItems);
            return;
        }
        addReportItem(this.app.service.settings.getInt2("param_graph_reports_progress_0", 2028), this.monthReady, this.monthSeries, this.progressItems);
        addReportItem(this.app.service.settings.getInt2("param_graph_reports_progress_1", 2001), this.monthReady, this.monthSeries, this.progressItems);
        addReportItem(this.app.service.settings.getInt2("param_graph_reports_progress_2", 2002), this.monthReady, this.monthSeries, this.progressItems);
    }

    public void addReportItem(int key, boolean ready, WorkoutSeries source, ArrayList<ChannelData> out) {
        if (key == 0) {
            return;
        }
        if (ready) {
            // Unlike fillItems, a key that is missing from a ready series adds a null entry here.
            out.add(source.seriesMap.get(Integer.valueOf(key)));
            return;
        }
        ModuleManager moduleManager = this.app.service.syncManager;
        out.add(new ChannelData(ModuleManager.MetricFormatters.formatters.get(Integer.valueOf(key))));
    }

    /**
     * Saves the data.key of up to the first three items and writes 0 for each absent slot, which
     * the restore methods treat as empty. For example, two items a and b save a, b, 0.
     */
    public void saveHistoryParams() {
        int historySize = this.historyItems.size();
        this.app.service.settings.putInt("param_graph_reports_history_0", historySize > 0 ? this.historyItems.get(0).data.key : 0);
        this.app.service.settings.putInt("param_graph_reports_history_1", historySize > 1 ? this.historyItems.get(1).data.key : 0);
        this.app.service.settings.putInt("param_graph_reports_history_2", historySize > 2 ? this.historyItems.get(2).data.key : 0);
    }

    /**
     * Uses the same three-slot layout as saveHistoryParams, applied to the progress list.
     */
    public void saveProgressParams() {
        int progressSize = this.progressItems.size();
        this.app.service.settings.putInt("param_graph_reports_progress_0", progressSize > 0 ? this.progressItems.get(0).data.key : 0);
        this.app.service.settings.putInt("param_graph_reports_progress_1", progressSize > 1 ? this.progressItems.get(1).data.key : 0);
        this.app.service.settings.putInt("param_graph_reports_progress_2", progressSize > 2 ? this.progressItems.get(2).data.key : 0);
    }

    public void startLoading() {
        // Only runs from IDLE. Without a ready user or a connection it jumps straight to READY
        // with nothing loaded, and it dispatches 120 in both cases.
        if (this.state != IDLE) {
            return;
        }
        if (!this.app.service.currentUser.isReady() || !this.app.service.serverConnection.isConnected()) {
            this.state = READY;
        } else {
            this.state = WAITING;
            requestSummary();
            requestMain();
            requestWeek();
            requestMonth();
        }
        this.app.dispatchEvent(new int[]{120});
    }

    public void toggleGroupBy() {
        // Only the flag changes here; the item lists pick up the other series the next time
        // fillProgressItems or restoreProgressItems runs.
        if (this.progressGroupBy != 1) {
            this.progressGroupBy = 1;
        } else {
            this.progressGroupBy = 2;
        }
    }

    public void cycleHistoryScale() {
        this.historyScale = ZoomUtils.cycleZoom(this.historyScale);
    }

    public void cycleProgressScale() {
        this.progressScale = ZoomUtils.cycleZoom(this.progressScale);
    }

    // Uses the series' first date as range start when it lies more than a year back,
    // otherwise falls back to the last twelve months.
    public void updateRange() {
        // Calendar field 2 is MONTH and field 1 is YEAR.
        int endMonth = this.calendar.get(2);
        int endYear = this.calendar.get(1);
        boolean customRange = true;
        if (this.mainSeries != null && this.mainSeries.dates.times.length > 0) {
            long seriesDate = this.mainSeries.dates.times[0];
            this.historyAxis.rangeStart.setTimeInMillis(seriesDate);
            int startYear = this.historyAxis.rangeStart.get(1);
            int startMonth = this.historyAxis.rangeStart.get(2);
            // Months are counted as year*12+month. A start in month 0 of year Y against month 0 of
            // year Y+1 differs by 12, which exceeds 11, so the range runs from the first of the
            // start month to the first of the month after the current one.
            if ((endYear * 12 + endMonth) - (startYear * 12 + startMonth) > 11) {
                customRange = false;
                this.historyAxis.rangeStart.set(startYear, startMonth, 1, 0, 0, 0);
                this.historyAxis.rangeEnd.set(endYear, endMonth, 1, 0, 0, 0);
                this.historyAxis.rangeEnd.add(2, 1);
            }
        }
        if (customRange) {
            // The fallback range ends on the first day of the month after the calendar's month and
            // starts exactly one year earlier, covering twelve months.
            this.historyAxis.rangeEnd.set(endYear, endMonth, 1, 0, 0, 0);
            this.historyAxis.rangeEnd.add(2, 1);
            this.historyAxis.rangeStart.setTimeInMillis(this.historyAxis.rangeEnd.getTimeInMillis());
            this.historyAxis.rangeStart.add(1, -1);
        }
        // The progress axis copies the history bounds, so both graphs span the same months.
        this.progressAxis.rangeStart.setTimeInMillis(this.historyAxis.rangeStart.getTimeInMillis());
        this.progressAxis.rangeEnd.setTimeInMillis(this.historyAxis.rangeEnd.getTimeInMillis());
        this.historyAxis.resetIfCustom();
        this.progressAxis.resetIfCustom();
    }

    public void requestMain() {
        this.mainReady = false;
        // The main history passes a null grouping with the history axis anchor, while the week and
        // month requests pass "week" or "month" with the progress axis anchor.
        this.mainRequest = this.app.service.serverConnection.send(new SessionHistoryRequest(this.app, this.app.service.currentUser.status.getIdentifier(), DateRangeNavigator.periodName(4), null, this.historyAxis.anchor, this.app.service.syncManager), 15000, 0);
    }

    public void requestMonth() {
        this.monthReady = false;
        this.monthRequest = this.app.service.serverConnection.send(new SessionHistoryRequest(this.app, this.app.service.currentUser.status.getIdentifier(), DateRangeNavigator.periodName(4), "month", this.progressAxis.anchor, this.app.service.syncManager), 15000, 0);
    }

    public void requestWeek() {
        this.weekReady = false;
        this.weekRequest = this.app.service.serverConnection.send(new SessionHistoryRequest(this.app, this.app.service.currentUser.status.getIdentifier(), DateRangeNavigator.periodName(4), "week", this.progressAxis.anchor, this.app.service.syncManager), 15000, 0);
    }

    public void requestSummary() {
        this.summaryLoaded = false;
        this.summaryRequest = this.app.service.serverConnection.send(new TotalStatisticsRequest(this.app, this.app.service.currentUser.status.getIdentifier()));
    }
}
