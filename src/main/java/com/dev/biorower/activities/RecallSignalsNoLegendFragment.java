/*
 * Shows the recalled force signals of one side in a single scrollable BalanceGraph4 chart with an
 * x-axis label and no legend, and lets the user choose the visible duration from the activity's
 * shared range tab bar. onCreateView picks the side from the current session's flag or from
 * DeviceModeConfig, builds the model and calls onReset. onReset applies the side again, loads
 * either the current split or the whole session, and sets the zoom from the tab choice. refresh
 * re-attaches the adapter and listener and recomputes the selected tab, and onTabSelected stores
 * the chosen duration in "tab_recall_signals_id" and rebuilds the chart at that zoom.
 */
package com.dev.biorower.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.app.DurationAdapter;
import com.dev.biorower.app.calendar.BalanceGraph4;
import com.dev.biorower.app.workout.MonoSampleBuffer;
import com.dev.biorower.views.TabView;
import com.dev.biorower.views.graph.GraphView;

public class RecallSignalsNoLegendFragment extends BaseRecallFragment implements TabView.TabListener{

    public static RecallSignalsNoLegendFragment newInstance() {
        return new RecallSignalsNoLegendFragment();
    }

    DurationAdapter signalsHelper;

    GraphView signalsGraph;
    TextView xAxisLabel;

    BalanceGraph4  signalsModel;

    @Override
    public void refresh() {
        super.refresh();
        activity.rangeTabView.setModel(signalsHelper);
        activity.rangeTabView.setVisibility(View.VISIBLE);

        // The duration tabs are rebuilt from the model's pageCount before one of them is selected.
        signalsHelper.loadDurations(signalsModel.pageCount);

        // The visible width is rounded and capped at the stored setting (default 60), and becomes
        // 0 when it equals the full data width. For example, a width of 30 with 60 stored and a
        // data width of 200 selects 30.
        int pos = Math.round(signalsModel.viewport.viewRect.width());

        int value =  activity.app.service.settings.getInt2("tab_recall_signals_id", 60);

        if(pos>value)pos=value;

        if(pos == signalsModel.viewport.dataRect.width()){
            pos = 0;
        }
        signalsHelper.selectDuration(pos);
        signalsHelper.notifyListeners();
        activity.rangeTabView.setListener(RecallSignalsNoLegendFragment.this);
        activity.rangeTabView.requestLayout();
        activity.updateTabRangeLayout();
    }


    @Override
    public void onTabSelected(int index) {
        // Saves the tapped tab's value for later refresh and onReset calls. Unlike the zoom in
        // onReset, which changes only the range, the chart is rebuilt here.
        activity.app.service.settings.putInt("tab_recall_signals_id", signalsHelper.getValue(index));
        signalsModel.setZoom(signalsHelper.getValue(signalsHelper.getSelectedTab()));
        signalsModel.rebuild();
    }

    @Override
    public void onReset() {

        // Uses the session's own side flag when a session exists, and DeviceModeConfig otherwise.
        boolean dsl = activity.app.service.deviceListener.session.currentSession !=null?activity.app.service.deviceListener.session.currentSession.deviceSideLeftNotRight:
                AppUtils.DeviceModeConfig.deviceSideLeftNotRight;

        signalsModel.leftSide = dsl;

        // Session modes 1 and 3 turn groupMode on, and every other mode turns it off.
        if(activity.app.service.deviceListener.session.sessionMode == 1
                || activity.app.service.deviceListener.session.sessionMode == 3){
            signalsModel.groupMode = true;
        }else {
            signalsModel.groupMode = false;
        }

        // With a split selected, only the split header is passed. With currentIndex -1, the
        // session's splits and workout are passed too. The cast requires splitHeader to be a
        // MonoSampleBuffer or null.
        if(activity.app.service.deviceListener.session.currentIndex != -1) {

            signalsModel.setDataset(
                    (MonoSampleBuffer) activity.app.service.deviceListener.session.splitHeader,
                    null,
                    null);

        }else {

            signalsModel.setDataset(
                    (MonoSampleBuffer) activity.app.service.deviceListener.session.splitHeader,
                    activity.app.service.deviceListener.session.currentSession.splits,
                    activity.app.service.deviceListener.session.currentSession.workout);
        }

        signalsModel.prefix = ((activity.app.service.deviceListener.session.sessionMode == 3) ?
                getResources().getString(R.string.I) :
                getResources().getString(R.string.LAP) + " ");

        signalsHelper.loadDurations(signalsModel.pageCount);

        int pos = Math.round(signalsModel.viewport.viewRect.width());

        int value =  activity.app.service.settings.getInt2("tab_recall_signals_id", 60);

        if(pos>value)pos=value;

        if(pos == signalsModel.viewport.dataRect.width()){
            pos = 0;
        }
        // No tab event fires here, so the zoom is applied directly and the chart is rebuilt.
        signalsHelper.selectDuration(pos);
        signalsModel.setZoom(signalsHelper.getValue(signalsHelper.getSelectedTab()));
        signalsModel.rebuild();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Falls back to page 0 when the service is null.
        activity.pager.setCurrentItem(activity.app.service!=null? activity.app.service.settings.getInt2("recall_subscreen_index", 0):0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        signalsHelper = new DurationAdapter(activity);

        View view = inflater.inflate(R.layout.fragment_recall_signals_no_legend, container, false);

        signalsGraph = (GraphView) view.findViewById(R.id.gvSignals);

        xAxisLabel = (TextView) view.findViewById(R.id.tvXAxis);

        signalsGraph.setTypeface(activity.typeface);
        xAxisLabel.setTypeface(activity.typeface);

        boolean dsl = activity.app.service.deviceListener.session.currentSession !=null?activity.app.service.deviceListener.session.currentSession.deviceSideLeftNotRight:
                AppUtils.DeviceModeConfig.deviceSideLeftNotRight;

        // The side passed here is also written to leftSide again on every onReset.
        signalsModel = new BalanceGraph4(dsl, false, getResources().getString(R.string.LAP), activity);

        signalsGraph.setModel(signalsModel);
        signalsGraph.scrollHelper.enabled = true;

        // Runs once the model is attached, because it writes the side, data and zoom into it.
        onReset();

        xAxisLabel.setText(getResources().getString(R.string.ForceN) + ", " + activity.app.service.syncManager.baseModules.baseModule1018.getTitle());

        return view;
    }
}
