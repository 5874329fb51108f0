/*
 * Shows the progress graph page of a reports pager, using one GraphState object owned by the
 * device listener for its range, scale, items and date series. onCreateView creates the period
 * adapter, inflates the base view and then runs onPrepare, which needs both the adapter and range.
 * refreshGraph picks a date series for the current grouping and passes it, the items and the range
 * to the calendar. openDialog writes the current selection into shared activity state for the
 * select dialog, and onItemChanged applies the result only when this fragment was the requester.
 */
package com.dev.biorower.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dev.biorower.app.DateSeries;
import com.dev.biorower.app.GraphState;
import com.dev.biorower.app.YearAllAdapter;
import com.dev.biorower.app.calendar.CalendarAxis;

public class GraphProgressFragment extends BaseReportsHistoryFragment {

    public static BaseRecallFragment2 newInstance() {
        return new GraphProgressFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // periodAdapter must exist before onPrepare() below, which selects its tab.
        periodAdapter = new YearAllAdapter(getActivity());
        View view = super.onCreateView(inflater, container, savedInstanceState);
        onPrepare();
        return view;
    }

    @Override
    public void loadRange() {
        // range is assigned the progressAxis object itself, so later writes through range, such as
        // setStartTime in onReset, change the shared graph state.
        range = activity.app.service.deviceListener.graphState.progressAxis;
    }

    @Override
    public void openDialog() {
        // Registering this fragment as the pending item lets onItemChanged recognise the dialog
        // result, since it ignores any other requester.
        activity.state.pendingItem = this;
        activity.state.items = activity.app.service.syncManager.extendedModules;
        activity.state.selectedIds = new int[3];
        activity.state.selectedIds[0] = activity.app.service.settings.getInt2("param_graph_reports_progress_0", 2028);
        activity.state.selectedIds[1] = activity.app.service.settings.getInt2("param_graph_reports_progress_1", 2001);
        activity.state.selectedIds[2] = activity.app.service.settings.getInt2("param_graph_reports_progress_2", 2002);
        activity.state.selectVisible = true;
        activity.showSelectDialog();
    }

    @Override
    public void onPrepare() {
        // The selected year is range.period minus 3; for example, a period of 5 selects 2.
        periodAdapter.setSelectedTab(range.period - 3);
        super.onPrepare();
    }

    @Override
    public void saveScale() {
        // The scale is cycled first and then saved, so the stored value is the new scale that
        // getScale will return.
        activity.app.service.deviceListener.graphState.cycleProgressScale();
        activity.app.service.settings.putFloat("reports_progress_scale", activity.app.service.deviceListener.graphState.progressScale);
    }

    @Override
    public float getScale() {
        return activity.app.service.deviceListener.graphState.progressScale;
    }

    @Override
    public void refreshGraph(boolean changeMode) {
        // When changeMode is set, the progress items are restored and their labels refreshed
        // before the items are passed to the calendar below.
        super.refreshGraph(changeMode);
        if (changeMode) {
            activity.app.service.deviceListener.graphState.restoreProgressItems();
            updateParamLabels(activity.app.service.deviceListener.graphState.progressItems);
        }
        GraphState state = activity.app.service.deviceListener.graphState;
        // Placeholder dates are used until the series for the current grouping is ready.
        // progressGroupBy 1 uses the week series and any other value the month series, as the items.
        DateSeries dateSeries = state.placeholderTimes;
        if (state.progressGroupBy != 1) {
            if (state.monthReady)
                dateSeries = state.monthSeries.dates;
        } else {
            if (state.weekReady)
                dateSeries = state.weekSeries.dates;
        }
        ((CalendarAxis) calendar).setTickMode(state.progressGroupBy);
        calendar.setData(
                dateSeries,
                state.progressItems,
                range.period,
                range.rangeStart,
                range.rangeEnd,
                range.viewStart,
                range.viewEnd);
        calendar.updateVisibleRange();
        updateScrollMode();
        updateParamLayout();
    }

    @Override
    public void updateTitle() {
        // Calendar callbacks call this on every reset or range change, but the title is only
        // rebuilt while the pager shows page index 2.
        if (activity.viewPager.getCurrentItem() == 2) {
            super.updateTitle();
        }
    }

    @Override
    public void createCalendar() {
        calendar = new CalendarAxis() {
            @Override
            public void onReset() {
                super.onReset();
                updateTitle();
                // The calendar start is stored in minutes and converted to milliseconds; for
                // example, 1,000 minutes gives 60,000,000 ms. The L suffix keeps the product a
                // long, because an int product overflows above about 35,791 minutes.
                range.setStartTime(calendar.startMinutes * 60000L);
            }

            @Override
            public void notifyRangeChanged() {
                super.notifyRangeChanged();
                updateTitle();
            }
        };
    }

    @Override
    public void onItemChanged(Object requester) {
        if (requester == this) {
            // The selection is saved before refreshGraph(true), because that call runs
            // restoreProgressItems and rebuilds the labels from the items.
            activity.app.service.deviceListener.graphState.fillProgressItems(activity.state.selectedIds);
            saveProgressParams();
            refreshGraph(true);
        }
    }

    public void saveProgressParams() {
        activity.app.service.deviceListener.graphState.saveProgressParams();
    }
}
