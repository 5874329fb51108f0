/*
 * Shared history-report screen. onCreateView inflates the layout, binds the widgets and wires the
 * range tabs, scale button, parameter picker and group-by row, then builds the calendar and hands
 * it to the graph. A subclass supplies the range, calendar, scale and period adapter through hook
 * methods, which onCreateView calls in a fixed order. A tab choice passes through range into the
 * calendar, scroll mode and title.
 */
package com.dev.biorower.activities;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.app.ChannelData;
import com.dev.biorower.app.PeriodAdapter;
import com.dev.biorower.app.ReportRange;
import com.dev.biorower.app.ServiceApp;
import com.dev.biorower.app.calendar.CalendarGraph;
import com.dev.biorower.app.calendar.CalendarAxis;
import com.dev.biorower.util.IntBitSet;
import com.dev.biorower.util.ParseUtils;
import com.dev.biorower.views.TabView;
import com.dev.biorower.views.graph.GraphView;
import com.dev.biorower.views.graph.ZoomUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class BaseReportsHistoryFragment extends BaseRecallFragment2 {

    /**
     * Its period, range bounds and view bounds are copied into the calendar whenever a range is
     * selected.
     */
    ReportRange range;
    CalendarGraph calendar;

    TabView rangeTabs;
    GraphView graph;
    TextView dateLabel;

    View placeholderView;
    RelativeLayout dashboardLayout;
    LinearLayout paramsLayout;
    LinearLayout buttonsLayout;
    View[] paramViews;
    TextView[] paramTexts;

    LinearLayout buttonParamsLayout;
    LinearLayout groupByLayout;
    TextView groupByLabel;
    Button scaleButton;

    /**
     * The subclass must assign this before onCreateView reaches rangeTabs.setModel.
     */
    PeriodAdapter periodAdapter;

    @Override
    public void onPrepare() {
        rangeTabs.setModel(periodAdapter);
        rangeTabs.requestLayout();

        refreshGraph(true);
        updateTitle();
    }

    @Override
    public void onSessionEvent(IntBitSet events, Object source) {
        super.onSessionEvent(events, source);
        // Only event id 120 in the set triggers a redraw and a title refresh.
        if (events.contains(120)) {
            refreshGraph(true);
            updateTitle();
        }
    }

    /**
     * Fills the three legend slots in order and tints each swatch with the item's data.index
     * value. Items past the third are not shown, and slots past the list end are hidden. With two
     * items, slots 0 and 1 show and slot 2 is gone.
     */
    public void updateParamLabels(ArrayList<ChannelData> paramsValues) {
        int i;
        View view;
        TextView nameView;
        ChannelData dataItem;

        final int size = paramsValues.size();
        for (i = 0; i < paramTexts.length; i++) {
            view = paramViews[i];
            nameView = paramTexts[i];

            if (i < size) {
                dataItem = paramsValues.get(i);
                view.getBackground().setColorFilter(dataItem.data.index, PorterDuff.Mode.SRC_IN);
                view.setVisibility(View.VISIBLE);
                String label = dataItem.data.getTitle();
                nameView.setText(label);
                nameView.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
                nameView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Empty in the base. In ReportsHistoryFragment, changeMode true also reloads the selected
     * items and the legend.
     */
    public void refreshGraph(boolean changeMode) {
    }

    /**
     * The base body throws a NullPointerException, so a subclass must override it because
     * onCreateView calls it.
     */
    public float getScale() {
        throw null;
    }

    public void onRangeSelected(int rangeSelected) {
        // The range object resolves the selection first. The calendar then takes its bounds and
        // recounts, and the scroll mode and title follow the new period.
        range.setRange(rangeSelected);
        calendar.setRange(range.period, range.rangeStart, range.rangeEnd, range.viewStart, range.viewEnd);
        calendar.updateCounts();
        updateScrollMode();
        updateTitle();
    }

    public void createCalendar() {
        throw null;
    }

    public void loadRange() {
        throw null;
    }

    public void openDialog() {
        throw null;
    }

    public void saveScale() {
        throw null;
    }

    public void updateParamLayout() {
        if (placeholderView != null) {
            return;
        }
        if (paramsLayout == null || buttonsLayout == null) {
            return;
        }
        if (dashboardLayout == null) {
            return;
        }

        // Posted so the widths are read after the views have been measured.
        dashboardLayout.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams param4Params = (RelativeLayout.LayoutParams) paramsLayout.getLayoutParams();
                RelativeLayout.LayoutParams param5Params = (RelativeLayout.LayoutParams) buttonsLayout.getLayoutParams();
                int param4Width = paramsLayout.getWidth();
                int param5Width = buttonsLayout.getWidth();
                int dashboardWidth = dashboardLayout.getWidth();
                // With params at 300 px and buttons at 250 px in a 500 px dashboard, the sum
                // overflows, so the buttons drop below the params with a top inset. At 200 px of
                // buttons they sit side by side, both centred vertically, with no margin.
                if (param4Width + param5Width > dashboardWidth) {
                    param5Params.addRule(RelativeLayout.BELOW, R.id.lyParams);
                    param4Params.removeRule(RelativeLayout.CENTER_VERTICAL);
                    param5Params.removeRule(RelativeLayout.CENTER_VERTICAL);
                    param5Params.setMargins(0, getResources().getDimensionPixelSize(R.dimen.graph_inset_top), 0, 0);
                } else {
                    param5Params.removeRule(RelativeLayout.BELOW);
                    param4Params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                    param5Params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                    param5Params.setMargins(0, 0, 0, 0);
                }
                dashboardLayout.requestLayout();
            }
        });
    }

    public void updateZoomLabel() {
        String zoomText = ZoomUtils.getZoomLabel(activity, getScale());
        scaleButton.setText(zoomText);
    }

    public void updateScrollMode() {
        // Scrolling is off for period 4. For period 3 it is on only past 12 months: a monthSpan of
        // 12 gives off and 13 gives on. Every other period scrolls.
        graph.scrollHelper.enabled = range.period != 4
                && (range.period != 3 || calendar.monthSpan > 12);
    }

    public void updateTitle() {
        // Periods 1 and 2 show day-level dates with a suffix. Other periods show only month and
        // year, and String.format then leaves the suffix argument unused.
        final String fmtStr = (range.period == 1 || range.period == 2) ? "MMM d%'s' yyyy" : "MMMM yyyy";
        Calendar viewEnd = new GregorianCalendar();
        viewEnd.setTimeZone(AppUtils.utcZone);
        // Stepping back one millisecond from viewEnd labels the last instant before it, so a view
        // ending at midnight shows the preceding day.
        viewEnd.setTimeInMillis(calendar.viewEnd.getTimeInMillis() - 1);

        String viewStartStr, viewEndStr;

        SimpleDateFormat fmt = new SimpleDateFormat(fmtStr);
        // Formatting in UTC matches the calendar zone set above, so day boundaries do not move
        // with the device zone.
        fmt.setTimeZone(AppUtils.utcZone);

        // the "%s" left in the formatted date takes the day's ordinal suffix
        viewStartStr = String.format(fmt.format(Long.valueOf(calendar.viewStart.getTimeInMillis())), ParseUtils.ordinalSuffixHtml(calendar.viewStart.get(Calendar.DATE)));
        viewEndStr = String.format(fmt.format(Long.valueOf(viewEnd.getTimeInMillis())), ParseUtils.ordinalSuffixHtml(viewEnd.get(Calendar.DATE)));

        String str = viewStartStr + " - " + viewEndStr;
        dateLabel.setText(Html.fromHtml(str));
    }

    public void updateGroupByLabel() {
        // A progressGroupBy of 1 selects the weeks label, and any other value selects months.
        int resId = (activity.app.service.deviceListener.graphState.progressGroupBy != 1) ? R.string.GroupByMonths : R.string.GroupByWeeks;
        String groupByStr = getString(resId);
        groupByLabel.setText(groupByStr);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view;
        view = inflater.inflate(R.layout.fragment_reports_history, container, false);

        // Runs before any widget setup, so range is set before the calendar and graph are built
        // from it.
        loadRange();

        dateLabel = (TextView) view.findViewById(R.id.tvDate);
        rangeTabs = (TabView) view.findViewById(R.id.vTabRange);
        graph = (GraphView) view.findViewById(R.id.gvGraph);

        placeholderView = null;
        dashboardLayout = (RelativeLayout) view.findViewById(R.id.lyDashboard);
        paramsLayout = (LinearLayout) view.findViewById(R.id.lyParams);
        buttonsLayout = (LinearLayout) view.findViewById(R.id.lyButtons);

        buttonParamsLayout = (LinearLayout) view.findViewById(R.id.lyBuParams);
        groupByLayout = (LinearLayout) view.findViewById(R.id.lyGroupBy);
        groupByLabel = (TextView) view.findViewById(R.id.tvGroupBy);
        scaleButton = (Button) view.findViewById(R.id.buScale);

        paramViews = new View[3];
        paramViews[0] = view.findViewById(R.id.vParam0);
        paramViews[1] = view.findViewById(R.id.vParam1);
        paramViews[2] = view.findViewById(R.id.vParam2);

        paramTexts = new TextView[3];
        paramTexts[0] = (TextView) view.findViewById(R.id.tvParam0);
        paramTexts[1] = (TextView) view.findViewById(R.id.tvParam1);
        paramTexts[2] = (TextView) view.findViewById(R.id.tvParam2);

        // Only three legend slots are used, so the fourth one in the layout stays hidden.
        View param3View = view.findViewById(R.id.vParam3);
        View param3Text = view.findViewById(R.id.tvParam3);
        param3View.setVisibility(View.GONE);
        param3Text.setVisibility(View.GONE);

        dateLabel.setTypeface(activity.typeface);
        rangeTabs.setTypeface(activity.typeface);
        graph.setTypeface(activity.typeface);

        paramTexts[0].setTypeface(activity.typeface);
        paramTexts[1].setTypeface(activity.typeface);
        paramTexts[2].setTypeface(activity.typeface);

        groupByLabel.setTypeface(activity.typeface);
        scaleButton.setTypeface(activity.typeface);

        rangeTabs.setListener(new TabView.TabListener() {
            @Override
            public void onTabSelected(int tabIndex) {
                // Tabs report an index, and the model maps it to the range value that
                // onRangeSelected expects.
                int newRange = rangeTabs.model.getValue(tabIndex);
                onRangeSelected(newRange);
            }
        });

        rangeTabs.setModel(periodAdapter);

        // Enabled here; updateScrollMode later narrows this by period.
        graph.scrollHelper.enabled = true;
        graph.scrollHelper.overScroll.enabled = true;

        // The calendar must exist before its zoom is set and before refreshGraph and
        // graph.setModel use it.
        createCalendar();
        calendar.zoom = getScale();

        updateZoomLabel();

        scaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // saveScale changes the stored scale first, so the label and the calendar zoom
                // read the new value.
                saveScale();
                updateZoomLabel();
                calendar.setZoom(getScale());
            }
        });

        buttonParamsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDialog();
            }
        });

        updateGroupByLabel();

        groupByLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the shared grouping and saves it, then updates the label, tick mode and
                // graph, each reading the new value.
                activity.app.service.deviceListener.graphState.toggleGroupBy();
                ServiceApp application = activity.app.service;
                application.settings.putInt("reports_progress_group_by", activity.app.service.deviceListener.graphState.progressGroupBy);

                updateGroupByLabel();

                ((CalendarAxis) calendar).setTickMode(activity.app.service.deviceListener.graphState.progressGroupBy);
                refreshGraph(true);
            }
        });

        // Data goes into the calendar before it becomes the graph's model.
        refreshGraph(true);
        graph.setModel(calendar);

        return view;
    }

}
