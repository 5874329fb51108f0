/*
 * Shows the recalled left and right handle force of a scull session in two side-by-side graphs,
 * and lets each graph switch between a range view and a trace view through the activity's shared
 * range tab bar. onCreateView builds one RangeGraph and one TraceGraph per side, attaches the
 * range models and then calls onReset, which fills all four models from the current split of the
 * current session. refresh hands this fragment's adapter and listener to the activity's tab view,
 * and onTabSelected swaps the graph models when a tab is picked. The two trace models share one
 * sample list, so both traces come from the same split context.
 */
package com.dev.biorower.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.app.RangeChoiceAdapter;
import com.dev.biorower.app.calendar.RangeGraph;
import com.dev.biorower.app.calendar.TraceGraph;
import com.dev.biorower.views.TabView;
import com.dev.biorower.views.graph.GraphViewBufferedDraw;
import com.dev.biorower.views.util.ActionGate;
import com.dev.biorower.activities.base.ActivityContext;

public class RecallBalanceScullFragment extends BaseRecallFragment implements TabView.TabListener {

    /**
     * Takes no arguments. Every field is set up in onCreateView, so all of them stay null until
     * the view has been created.
     */
    public static RecallBalanceScullFragment newInstance() {
        RecallBalanceScullFragment f = new RecallBalanceScullFragment();
        return f;
    }

    GraphViewBufferedDraw balanceLeftGraph;
    GraphViewBufferedDraw balanceRightGraph;

    /**
     * Models shown for any tab other than 1: the per-split force series of each side. The boolean
     * given at construction is true for the left model and false for the right one.
     */
    RangeGraph leftSignalModel;
    RangeGraph rightSignalModel;

    /**
     * Models shown on tab 1. onReset gives both of them the split context samples and scales their
     * Y axis to the list's maxValue.
     */
    TraceGraph leftBalanceModel;
    TraceGraph rightBalanceModel;

    RangeChoiceAdapter adapter;
    TextView leftAxisLabel;
    TextView rightAxisLabel;

    @Override
    public void refresh() {
        super.refresh();
        // The range tab view belongs to the activity and is shared between pages, so each refresh
        // re-attaches this fragment's adapter and listener. Without this, tab taps would still
        // reach whichever fragment refreshed last.
        activity.rangeTabView.setModel(adapter);
        activity.rangeTabView.setVisibility(View.VISIBLE);
        adapter.notifyListeners();
        activity.rangeTabView.setListener(RecallBalanceScullFragment.this);
        activity.rangeTabView.requestLayout();
        activity.updateTabRangeLayout();
    }

    @Override
    public void onTabSelected(int index) {
        // The choice is read from the adapter's selected tab, not from index. Any tab other than 1
        // shows the range models, and setModel redraws them at once.
        if(adapter.getSelectedTab()!=1){
            balanceLeftGraph.setModel(leftSignalModel);
            balanceRightGraph.setModel(rightSignalModel);
        }else {
            // Tab 1 is drawn in the background. The trace models are set without invalidating the
            // graphs and drawAsync renders them. If a progress indicator is shown, the overlay
            // callback hides it, and the callback posts that step to the UI thread.
            activity.runWithProgress(R.string.BigProgress, new Runnable() {
                @Override
                public void run() {

                    balanceLeftGraph.setModelDontInvalidate(leftBalanceModel);
                    balanceRightGraph.setModelDontInvalidate(rightBalanceModel);
                    // Only the right graph's overlay gets the callback, so the progress indicator
                    // is hidden when that overlay fires.
                    balanceRightGraph.overlay.setListener(new ActionGate.Callback() {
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
                    balanceLeftGraph.drawAsync(activity);
                    balanceRightGraph.drawAsync(activity);
                }
            }, new ActivityContext.ProgressCondition() {
                // progress is only shown for large data sets
                @Override
                public boolean isNeeded() {
                    // For example, 101 samples show progress, while 100 samples or a null list do
                    // not. The left model's list decides for both graphs, because onReset gives
                    // both models the same list.
                    return leftBalanceModel.samples != null && leftBalanceModel.samples.size() > 100;
                }
            });
        }
    }

    @Override
    public void onReset() {
        // A reset always goes back to tab 0 and the range models, so the graphs match the tab
        // selection before the data is reloaded.
        adapter.setSelectedTab(0);
        adapter.notifyListeners();

        balanceLeftGraph.setModel(leftSignalModel);
        balanceRightGraph.setModel(rightSignalModel);

        // Both series come from the session's currentIndex split. The left and right getters
        // supply each side's force data.
        leftSignalModel.setSeries(activity.app.service.deviceListener.session.currentSession.getSplitFrcLeft(activity.app.service.deviceListener.session.currentIndex));
        rightSignalModel.setSeries(activity.app.service.deviceListener.session.currentSession.getSplitFrcRight(activity.app.service.deviceListener.session.currentIndex));

        leftSignalModel.notifyViewportChanged();
        rightSignalModel.notifyViewportChanged();

        // The chained assignment puts one list object into both trace models. The maxValue reads
        // below depend on the getter returning a list.
        rightBalanceModel.samples = leftBalanceModel.samples =
                activity.app.service.deviceListener.session.currentSession.getSplitContextAt(activity.app.service.deviceListener.session.currentIndex);

        leftBalanceModel.setYMax(leftBalanceModel.samples.maxValue);
        rightBalanceModel.setYMax(rightBalanceModel.samples.maxValue);

        leftBalanceModel.notifyViewportChanged();
        rightBalanceModel.notifyViewportChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        adapter = new RangeChoiceAdapter(activity);

        View view = inflater.inflate(R.layout.fragment_recall_balance_biorower_scull, container, false);

        balanceLeftGraph = (GraphViewBufferedDraw) view.findViewById(R.id.gvGraphL);
        balanceRightGraph = (GraphViewBufferedDraw) view.findViewById(R.id.gvGraphR);

        leftAxisLabel = (TextView) view.findViewById(R.id.tvXAxisL);
        rightAxisLabel = (TextView) view.findViewById(R.id.tvXAxisR);

        balanceLeftGraph.setTypeface(activity.typeface);
        balanceRightGraph.setTypeface(activity.typeface);

        leftAxisLabel.setTypeface(activity.typeface);
        rightAxisLabel.setTypeface(activity.typeface);

        leftSignalModel = new RangeGraph(true, "",
                getResources().getString(R.string.ForceLN));
        rightSignalModel = new RangeGraph(false, "",
                getResources().getString(R.string.ForceRN));

        leftBalanceModel = new TraceGraph(true, "",
                getResources().getString(R.string.ForceLN));
        rightBalanceModel = new TraceGraph(false, "",
                getResources().getString(R.string.ForceRN));

        balanceLeftGraph.setModel(leftSignalModel);
        balanceRightGraph.setModel(rightSignalModel);

        leftAxisLabel.setText(activity.app.service.syncManager.baseModules.baseModule1016.getTitle());
        rightAxisLabel.setText(activity.app.service.syncManager.baseModules.baseModule1017.getTitle());

        // Runs last because onReset writes to all four models and to the adapter, so all of them
        // must exist first.
        onReset();

        return view;
    }
}
