/*
 * Shows the recalled force of one side of a sweep session in a single graph that switches between
 * a range view and a waveform view through the activity's shared range tab bar. onCreateView picks
 * the side from the current session's deviceSideLeftNotRight flag, or from DeviceModeConfig when
 * there is no session, builds both models with it and calls onReset to load the current split.
 * refresh attaches this fragment's adapter and listener to the tab view. onTabSelected swaps the
 * graph's model, and for the waveform it draws in the background, showing progress only for large
 * sample lists.
 */
package com.dev.biorower.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.app.RangeChoiceAdapter;
import com.dev.biorower.app.calendar.RangeGraph;
import com.dev.biorower.app.calendar.WaveformSeries;
import com.dev.biorower.views.TabView;
import com.dev.biorower.views.graph.GraphViewBufferedDraw;
import com.dev.biorower.views.util.ActionGate;
import com.dev.biorower.activities.base.ActivityContext;

public class RecallBalanceSweepFragment extends BaseRecallFragment implements TabView.TabListener {

    public static RecallBalanceSweepFragment newInstance() {
        return new RecallBalanceSweepFragment();
    }

    GraphViewBufferedDraw balanceGraph;
    /**
     * Shown for any tab other than 1 and fed from getSplitMetrics. balanceModel is shown on tab 1
     * and is fed from the split context samples.
     */
    RangeGraph signalModel;
    WaveformSeries balanceModel;
    RangeChoiceAdapter adapter;
    TextView axisLabel;

    @Override
    public void refresh() {
        super.refresh();
        // The tab view is shared by the activity's pages, so this fragment's adapter and listener
        // must be attached again on every refresh.
        activity.rangeTabView.setModel(adapter);
        activity.rangeTabView.setVisibility(View.VISIBLE);
        adapter.notifyListeners();
        activity.rangeTabView.setListener(RecallBalanceSweepFragment.this);
        activity.rangeTabView.requestLayout();
        activity.updateTabRangeLayout();
    }

    @Override
    public void onTabSelected(int index) {

        // The selected tab is read from the adapter rather than taken from index.
        if(adapter.getSelectedTab()!=1){
            balanceGraph.setModel(signalModel);
        }else {
            activity.runWithProgress(R.string.BigProgress, new Runnable() {
                @Override
                public void run() {
                    // The model is set without invalidating the graph, so drawAsync does the
                    // rendering. The overlay callback then hides any progress indicator on the UI
                    // thread.
                    balanceGraph.setModelDontInvalidate(balanceModel);
                    balanceGraph.overlay.setListener(new ActionGate.Callback() {
                        @Override
                        public void onFire() {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.hideProgress();
                                }
                            });
                        }
                    });
                    balanceGraph.drawAsync(activity);
                }
            }, new ActivityContext.ProgressCondition() {
                // progress is only shown for large data sets
                @Override
                public boolean isNeeded() {
                    // For example, 101 samples show the progress indicator, while 100 samples or a
                    // null list skip it.
                    return balanceModel.samples != null && balanceModel.samples.size() > 100;
                }
            });
        }
    }

    @Override
    public void onReset() {
        // A reset always returns to tab 0, so the range model shown here matches the tab
        // selection.
        adapter.setSelectedTab(0);
        adapter.notifyListeners();

        balanceGraph.setModel(signalModel);

        // The side is worked out again on every reset, so both models follow the flag of whichever
        // session is current. Without a session it falls back to DeviceModeConfig.
        boolean dsl = false;

        if (activity.app.service.deviceListener.session.currentSession != null) {
            dsl = activity.app.service.deviceListener.session.currentSession.deviceSideLeftNotRight;
        } else {
            dsl = AppUtils.DeviceModeConfig.deviceSideLeftNotRight;
        }

        signalModel.left = dsl;
        // The series is read from the current session at its currentIndex split.
        signalModel.setSeries(activity.app.service.deviceListener.session.currentSession.getSplitMetrics(activity.app.service.deviceListener.session.currentIndex));
        signalModel.notifyViewportChanged();

        balanceModel.left = dsl;
        balanceModel.samples = activity.app.service.deviceListener.session.currentSession.getSplitContextAt(activity.app.service.deviceListener.session.currentIndex);

        // The waveform's Y range is capped at the maxValue of the sample list that was just
        // loaded.
        balanceModel.setYMax(balanceModel.samples.maxValue);

        balanceModel.notifyViewportChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        adapter = new RangeChoiceAdapter(activity);

        View view = inflater.inflate(R.layout.fragment_recall_balance_biorower_sweep, container, false);

        balanceGraph = (GraphViewBufferedDraw) view.findViewById(R.id.gvGraph);
        axisLabel = (TextView) view.findViewById(R.id.tvXAxis);

        balanceGraph.setTypeface(activity.typeface);
        axisLabel.setTypeface(activity.typeface);

        // Same side rule as in onReset. It is needed here as well because both model constructors
        // take the side.
        boolean dsl = false;

        if (activity.app.service.deviceListener.session.currentSession != null) {
            dsl = activity.app.service.deviceListener.session.currentSession.deviceSideLeftNotRight;
        } else {
            dsl = AppUtils.DeviceModeConfig.deviceSideLeftNotRight;
        }

        signalModel = new RangeGraph(dsl, "",
                getResources().getString(R.string.ForceN));

        balanceModel = new WaveformSeries(dsl, "",
                getResources().getString(R.string.ForceN));

        balanceGraph.setModel(signalModel);

        axisLabel.setText(activity.app.service.syncManager.baseModules.baseModule1018.getTitle());

        // Called after both models exist, because it writes to them and to the adapter.
        onReset();

        return view;
    }
}
