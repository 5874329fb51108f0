package com.dev.biorower.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dev.biorower.R;
import com.dev.biorower.app.CalibrationManager;
import com.dev.biorower.app.calendar.CurveGraph;
import com.dev.biorower.app.calendar.OarPositionGraph;

/**
 * Oar position calibration page. It reuses the base oar layout with max, min and clear buttons and
 * hides the extra panel.
 */
public class OarPositionFragment extends BaseOarFragment {

    public OarPositionFragment() {
        super();
    }

    public static OarPositionFragment newInstance() {
        OarPositionFragment fragment = new OarPositionFragment();
        return fragment;
    }

    @Override
    public short[] getSamples() {
        return activity.app.data.globals.calibration.data.samples;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        maxPanel.setVisibility(View.VISIBLE);

        maxButton.setText(R.string.OarPosMax);
        minButton.setText(R.string.OarPosMin);
        clearButton.setText(R.string.Clear);

        extraPanel.setVisibility(View.GONE);


        return view;
    }

    @Override
    public void createDataSource() {
        CurveGraph chart = new OarPositionGraph(activity);
        // The graph gets both the calibration data object and its samples array.
        chart.samples = activity.app.data.globals.calibration.data;
        chart.values = getSamples();
        graph = chart;
    }

    @Override
    public void updateLabels() {
        super.updateLabels();
        // scanStart is shown both raw and as a percentage from CalibrationManager.
        int value = activity.app.data.globals.calibration.scanStart;
        valueView.setText(String.valueOf(value));
        percentView.setText(String.valueOf(CalibrationManager.toPercent(value)) + "%");
    }

    @Override
    public void onTabSelected(int position) {
        // Tab 0 stores the current scanStart as the upper limit, tab 1 as the lower limit, and tab
        // 2 clears both. Any other tab returns without a redraw.
        switch (position) {
            case 0: {
                activity.app.data.globals.calibration.setUpperLimit(activity.app.data.globals.calibration.scanStart);
            }
            break;
            case 1: {
                activity.app.data.globals.calibration.setLowerLimit(activity.app.data.globals.calibration.scanStart);
            }
            break;
            case 2:
                activity.app.data.globals.calibration.resetLimits();
                break;
            default:
                return;
        }

        ((OarPositionGraph) graph).setPositions(activity.app.data.globals.calibration.upperLimit, activity.app.data.globals.calibration.lowerLimit, activity.app.data.globals.calibration.midIndex);
        // The positions are pushed before the redraw so the graph shows the new limits.
        graph.redraw();

    }

    @Override
    public void bindModel() {
        ((OarPositionGraph) graph).setPositions(activity.app.data.globals.calibration.upperLimit, activity.app.data.globals.calibration.lowerLimit, activity.app.data.globals.calibration.midIndex);
        graph.redraw();
    }
}
