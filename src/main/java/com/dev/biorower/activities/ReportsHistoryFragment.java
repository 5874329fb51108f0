/*
 * History-report page built on the base fragment. It takes its range and scale from the service's
 * shared graph state, and draws the selected history items over the main series dates, or over
 * placeholder times until that series is ready. Scale and parameter choices are saved to settings.
 * onCreateView creates the period adapter first, runs the base setup, adjusts the layout and then
 * calls onPrepare.
 */
package com.dev.biorower.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dev.biorower.R;
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.app.PeriodAdapter;
import com.dev.biorower.app.ServiceApp;
import com.dev.biorower.app.calendar.CalendarGraph;
import com.dev.biorower.form.items.ModuleManager;

public class ReportsHistoryFragment extends BaseReportsHistoryFragment {

    public static BaseRecallFragment2 newInstance() {
        return new ReportsHistoryFragment();
    }

    @Override
    public void onPrepare() {
        // The tab index is the period minus one: period 3 selects tab 2.
        periodAdapter.setSelectedTab(range.period - 1);
        super.onPrepare();
    }

    @Override
    public void refreshGraph(boolean changeMode) {
        super.refreshGraph(changeMode);

        // changeMode reloads the stored item selection and refreshes the legend before the data is
        // set.
        if (changeMode) {
            activity.app.service.deviceListener.graphState.restoreHistoryItems();
            updateParamLabels(activity.app.service.deviceListener.graphState.historyItems);
        }

        // Until mainReady is set, the calendar gets placeholder times instead of the main series
        // dates, with the same items and range bounds.
        calendar.setData(
                activity.app.service.deviceListener.graphState.mainReady
                        ? activity.app.service.deviceListener.graphState.mainSeries.dates
                        : activity.app.service.deviceListener.graphState.placeholderTimes,
                activity.app.service.deviceListener.graphState.historyItems,
                this.range.period,
                this.range.rangeStart,
                this.range.rangeEnd,
                this.range.viewStart,
                this.range.viewEnd);
        calendar.updateVisibleRange();

        updateScrollMode();
        updateParamLayout();
    }

    @Override
    public float getScale() {
        return activity.app.service.deviceListener.graphState.historyScale;
    }

    @Override
    public void onItemChanged(Object sender) {
        // Reacts only when the sender is this fragment, which openDialog stores as pendingItem.
        // The chosen ids are turned into items, saved and redrawn in that order.
        if (sender == this) {
            activity.app.service.deviceListener.graphState.fillHistoryItems(activity.state.selectedIds);
            saveHistoryParams();
            refreshGraph(true);
        }
    }

    @Override
    public void createCalendar() {
        calendar = new CalendarGraph() {
            @Override
            public void onReset() {
                super.onReset();
                ReportsHistoryFragment.this.updateTitle();
                // startMinutes is in minutes. Multiplying by the long 60000L gives milliseconds
                // without int overflow, so 1440 minutes becomes 86,400,000 ms.
                range.setStartTime(calendar.startMinutes * 60000L);
            }

            @Override
            public void notifyRangeChanged() {
                super.notifyRangeChanged();
                ReportsHistoryFragment.this.updateTitle();
            }
        };
    }

    @Override
    public void loadRange() {
        // range refers to the shared historyAxis object, so range changes made through this
        // fragment alter the graph state.
        this.range = activity.app.service.deviceListener.graphState.historyAxis;
    }

    @Override
    public void saveScale() {
        this.activity.app.service.deviceListener.graphState.cycleHistoryScale();

        ServiceApp application = activity.app.service;
        // Saved after cycling, so the stored value matches the new scale.
        application.settings.putFloat("reports_history_scale", activity.app.service.deviceListener.graphState.historyScale);
    }

    @Override
    public void openDialog() {
        activity.state.pendingItem = this;
        activity.state.items = ModuleManager.extendedModules;
        // The dialog works on three ids, each read from settings with its own default when unset.
        activity.state.selectedIds = new int[3];
        activity.state.selectedIds[0] = activity.app.service.settings.getInt2("param_graph_reports_history_0", 2028);
        activity.state.selectedIds[1] = activity.app.service.settings.getInt2("param_graph_reports_history_1", 2001);
        activity.state.selectedIds[2] = activity.app.service.settings.getInt2("param_graph_reports_history_2", 2002);
        activity.state.selectVisible = true;
        activity.showSelectDialog();
    }

    public void saveHistoryParams() {
        this.activity.app.service.deviceListener.graphState.saveHistoryParams();
    }

    @Override
    public void updateTitle() {
        // only while the history page is shown
        if (activity.viewPager.getCurrentItem() == 1) {
            super.updateTitle();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must exist before the base onCreateView passes it to rangeTabs.
        periodAdapter = new PeriodAdapter(getActivity());

        View view = super.onCreateView(inflater, container, savedInstanceState);

        groupByLayout.setVisibility(View.GONE);

        // On extra-large screens the parameter legend is anchored to the left of the scale button.
        if (AppUtils.ScreenSize.isXLarge) {
            LinearLayout paramsLayout = (LinearLayout) view.findViewById(R.id.lyParams);
            if (paramsLayout != null) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) paramsLayout.getLayoutParams();
                layoutParams.removeRule(RelativeLayout.LEFT_OF);
                layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.buScale);
            }
        }

        // Runs once the views exist: it selects the current period tab and draws the first graph
        // and title.
        onPrepare();

        return view;
    }
}
