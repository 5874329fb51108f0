package com.dev.biorower.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dev.biorower.app.DateSeries;
import com.dev.biorower.app.GraphState;
import com.dev.biorower.app.YearAllAdapter;
import com.dev.biorower.app.calendar.CalendarAxis;

/**
 * Progress graph page drawn on a CalendarAxis. Its navigator, items, series and scale all live in
 * deviceListener.graphState rather than in the fragment.
 */
public class GraphProgressFragment extends BaseGraphFragment {

    public static BaseRecallFragment2 newInstance() {
        return new GraphProgressFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // yearAdapter must exist before refresh() below, which calls setSelectedYear on it.
        yearAdapter = new YearAllAdapter(getActivity());
        View view = super.onCreateView(inflater, container, savedInstanceState);
        refresh();
        return view;
    }

    @Override
    public void loadSettings() {
        navigator = activity.app.serviceApp.deviceListener.graphState.progressAxis;
    }

    @Override
    public void setupGraph() {
        activity.state.graphFragment = this;
        activity.state.modules = activity.app.serviceApp.syncManager.extendedModules;
        // Three progress parameters, each read from settings with its own default.
        activity.state.progressParams = new int[3];
        activity.state.progressParams[0] = activity.app.serviceApp.settings.getInt("param_graph_reports_progress_0", 2028);
        activity.state.progressParams[1] = activity.app.serviceApp.settings.getInt("param_graph_reports_progress_1", 2001);
        activity.state.progressParams[2] = activity.app.serviceApp.settings.getInt("param_graph_reports_progress_2", 2002);
        activity.state.needsLayout = true;
        activity.refreshState();
    }

    @Override
    public void refresh() {
        // The selected year is navigator.period minus 3; for example, a period of 5 selects 2.
        yearAdapter.setSelectedYear(navigator.period - 3);
        super.refresh();
    }

    @Override
    public void saveProgressScale() {
        activity.app.serviceApp.deviceListener.graphState.cycleProgressScale();
        activity.app.serviceApp.settings.set("reports_progress_scale", activity.app.serviceApp.deviceListener.graphState.progressScale);
    }

    @Override
    public float getProgressScale() {
        return activity.app.serviceApp.deviceListener.graphState.progressScale;
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        super.onVisibilityChanged(isVisible);
        if (isVisible) {
            activity.app.serviceApp.deviceListener.graphState.restoreProgressItems();
            populateItems(activity.app.serviceApp.deviceListener.graphState.progressItems);
        }
        GraphState state = activity.app.serviceApp.deviceListener.graphState;
        // Placeholder dates are used until the series for the current grouping is ready.
        // progressGroupBy 1 uses the month series and any other value uses the week series.
        DateSeries dateSeries = state.placeholderTimes;
        if (state.progressGroupBy == 1) {
            if (state.monthReady)
                dateSeries = state.monthSeries.dates;
        } else {
            if (state.weekReady)
                dateSeries = state.weekSeries.dates;
        }
        ((CalendarAxis) graph).setMode(state.progressGroupBy);
        graph.setData(
                dateSeries,
                state.progressItems,
                navigator.period,
                navigator.rangeStart,
                navigator.rangeEnd,
                navigator.viewStart,
                navigator.viewEnd);
        graph.refreshCalendar();
        refreshGraphs();
        refreshLabels();
    }

    @Override
    public void refreshIfVisible() {
        // Refreshes only while the pager shows page 2.
        if (activity.pager.getCurrentItem() == 2) {
            super.refreshIfVisible();
        }
    }

    @Override
    public void createGraphHandler() {
        graph = new CalendarAxis() {
            @Override
            public void onAxisChanged() {
                super.onAxisChanged();
                refreshIfVisible();
                // The axis counts minutes and the navigator milliseconds, so 90 minutes gives
                // 5,400,000 ms.
                navigator.setStartMillis(graph.startMinutes * 60000L);
            }

            @Override
            public void notifyRangeChanged() {
                super.notifyRangeChanged();
                refreshIfVisible();
            }
        };
    }

    @Override
    public void onResult(Object requester) {
        // Results for other requesters are ignored.
        if (requester == this) {
            // The order is fill items from progressParams, then save params, then redraw as if the
            // page had just become visible.
            activity.app.serviceApp.deviceListener.graphState.fillProgressItems(activity.state.progressParams);
            reloadData();
            onVisibilityChanged(true);
        }
    }

    public void reloadData() {
        activity.app.serviceApp.deviceListener.graphState.saveProgressParams();
    }
}
