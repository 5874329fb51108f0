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

/**
 * Single-side signal chart with mono samples and no legend. The tab bar picks the visible
 * duration, shared with the stereo screen through "tab_recall_signals_id".
 */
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
        activity.tabView.setModel(signalsHelper);
        activity.tabView.setVisibility(View.VISIBLE);

        signalsHelper.loadDurations(signalsModel.duration);

        // The visible width is rounded and capped at the stored value (default 60). For example,
        // visible 75.3 with 60 stored gives 60.
        int pos = Math.round(signalsModel.viewport.visible.width());

        int value =  activity.serviceHolder.service.settings.getInt("tab_recall_signals_id", 60);

        if(pos>value)pos=value;

        // A width equal to the whole chart maps to 0. For example, full 40, visible 40 and 60
        // stored gives 0.
        if(pos == signalsModel.viewport.full.width()){
            pos = 0;
        }
        signalsHelper.selectDuration(pos);
        signalsHelper.update();
        activity.tabView.setListener(RecallSignalsNoLegendFragment.this);
        activity.tabView.requestLayout();
        activity.updateTabBar();
    }


    @Override
    public void onTabSelected(int index) {
        // The duration value is stored rather than the index so it survives a change in available
        // durations.
        activity.serviceHolder.service.settings.putInt("tab_recall_signals_id", signalsHelper.getValue(index));
        signalsModel.setZoom(signalsHelper.getSelected());
        signalsModel.rebuild();
    }

    @Override
    public void refreshData() {

        boolean dsl = activity.serviceHolder.service.deviceListener.session.data !=null?activity.serviceHolder.service.deviceListener.session.data.deviceSideLeftNotRight:
                ((AppUtils.DeviceModeConfig) null).isSweep;

        // The side flag is reassigned on every reload, so a change in session data is picked up.
        signalsModel.leftSide = dsl;

        // Modes 1 and 3 enable group mode, and every other mode clears it.
        if(activity.serviceHolder.service.deviceListener.session.sessionMode == 1
                || activity.serviceHolder.service.deviceListener.session.sessionMode == 3){
            signalsModel.groupMode = true;
        }else {
            signalsModel.groupMode = false;
        }

        // When lapIndex is not -1, only samples are passed. Splits and workout are supplied only
        // in the -1 case.
        if(activity.serviceHolder.service.deviceListener.session.lapIndex != -1) {

            signalsModel.setDataset(
                    (MonoSampleBuffer) activity.serviceHolder.service.deviceListener.session.samples,
                    null,
                    null);

        }else {

            signalsModel.setDataset(
                    (MonoSampleBuffer) activity.serviceHolder.service.deviceListener.session.samples,
                    activity.serviceHolder.service.deviceListener.session.data.splits,
                    activity.serviceHolder.service.deviceListener.session.data.workout);
        }

        // Mode 3 uses R.string.I with no space. Other modes use LAP followed by a space.
        signalsModel.prefix = ((activity.serviceHolder.service.deviceListener.session.sessionMode == 3) ?
                getResources().getString(R.string.I) :
                getResources().getString(R.string.LAP) + " ");

        signalsHelper.loadDurations(signalsModel.duration);

        int pos = Math.round(signalsModel.viewport.visible.width());

        int value =  activity.serviceHolder.service.settings.getInt("tab_recall_signals_id", 60);

        if(pos>value)pos=value;

        if(pos == signalsModel.viewport.full.width()){
            pos = 0;
        }
        signalsHelper.selectDuration(pos);
        // Zoom is applied before rebuild so the reloaded data is laid out at the selected
        // duration.
        signalsModel.setZoom(signalsHelper.getSelected());
        signalsModel.rebuild();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores the last recall sub-page from settings, or page 0 when there is no service.
        activity.pager.setCurrentItem(activity.serviceHolder.service!=null? activity.serviceHolder.service.settings.getInt("recall_subscreen_index", 0):0);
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

        boolean dsl = activity.serviceHolder.service.deviceListener.session.data !=null?activity.serviceHolder.service.deviceListener.session.data.deviceSideLeftNotRight:
                ((AppUtils.DeviceModeConfig) null).isSweep;

        // The side must be known here because the constructor takes it.
        signalsModel = new BalanceGraph4(dsl, false, getResources().getString(R.string.LAP), activity);

        signalsGraph.setModel(signalsModel);
        signalsGraph.scrollHelper.enabled = true;

        refreshData();

        // The axis label joins the ForceN string and the module title with a comma.
        xAxisLabel.setText(getResources().getString(R.string.ForceN) + ", " + activity.serviceHolder.service.syncManager.baseModules.baseModule1018.getTitle());

        return view;
    }
}
