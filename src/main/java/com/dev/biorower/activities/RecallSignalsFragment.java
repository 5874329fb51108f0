/*
 * Draws the live force signal from the calibration manager's shared sample data as a curve graph
 * inside a session screen. Session event 38 redraws at once, while events 41, 33 and 34 redraw at
 * most once every 50 ms. Every redraw holds the calibration manager's monitor, the same lock the
 * force calibration screen uses, while the graph reads the shared data. The x-axis caption
 * combines the force label with the current weight unit.
 */
package com.dev.biorower.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.app.calendar.CurveGraph;
import com.dev.biorower.util.IntBitSet;
import com.dev.biorower.views.graph.GraphView;

public class RecallSignalsFragment extends SessionFragment2 {
    CurveGraph signalModel;
    GraphView graph;
    TextView xAxisView;
    /**
     * Time of the last throttled redraw in milliseconds; 0 means none yet.
     */
    long lastRefreshTime;

    public static RecallSignalsFragment newInstance() {
        RecallSignalsFragment fragment = new RecallSignalsFragment();
        return fragment;
    }

    @Override
    public void onSessionEvent(IntBitSet type, Object arg) {
        super.onSessionEvent(type, arg);
        // Event 38 redraws right away and does not reset the throttle timer.
        if (type.contains(38)) {
            refreshGraph();
        }
        if (type.containsAny(41, 33, 34)) {
            // redraw at most once every 50 ms
            boolean flag = lastRefreshTime == 0;
            if (!flag) {
                long curr = System.nanoTime() / 1000000;
                long diff = curr - lastRefreshTime;
                if (diff >= 0 && 50 <= diff)
                    flag = true;
            }
            if (flag) {
                refreshGraph();
                lastRefreshTime = System.nanoTime() / 1000000;
            }
        }
    }

    @Override
    public void onReset() {
        refreshGraph();
    }

    @Override
    public void refresh() {
        super.refresh();
        refreshGraph();
    }

    public void refreshGraph() {
        // The lock keeps this redraw from overlapping other code that synchronizes on the manager
        // while reading the shared data.
        synchronized (activity.app.service.deviceListener.calibrationManager) {
            signalModel.notifyViewportChanged();
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Reset so the first event after the view is recreated redraws immediately.
        lastRefreshTime = 0;
        View view = inflater.inflate(R.layout.fragment_recall_signals_no_legend, container, false);
        graph = (GraphView) view.findViewById(R.id.gvSignals);
        xAxisView = (TextView) view.findViewById(R.id.tvXAxis);
        graph.setTypeface(activity.typeface);
        xAxisView.setTypeface(activity.typeface);
        graph.minPaddingTop = getResources().getDimensionPixelSize(R.dimen.graph_inset_top_small);
        signalModel = new CurveGraph();
        signalModel.samples = activity.app.service.deviceListener.calibrationManager.data;
        // Both the samples and the values come from the manager's data, so the graph always draws
        // the current shared buffer.
        signalModel.values = activity.app.service.deviceListener.calibrationManager.data.firstValues;
        graph.setModel(signalModel);
        xAxisView.setText(getResources().getString(R.string.ForceN) + ", " + com.dev.biorower.form.items.WeightUnit.label());
        updateBottomMargin(view);
        // refresh runs the base refresh and then the first redraw, after the graph model has been
        // set.
        refresh();
        return view;
    }
}
