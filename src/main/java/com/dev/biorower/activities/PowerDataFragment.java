/*
 * Plots and reports the third channel of the calibration manager's data. getSignalData returns
 * thirdValues, and setupSignalModel binds a PowerGraph to the shared samples and that channel as
 * the graph model. updateValue shows rawZ both as a number and, through
 * CalibrationManager.toPercent, as a percentage.
 */
package com.dev.biorower.activities;

import com.dev.biorower.app.CalibrationManager;
import com.dev.biorower.app.calendar.AngleGraph;
import com.dev.biorower.app.graph.PowerGraph;

public class PowerDataFragment extends BaseOarFragment {

    public static PowerDataFragment newInstance() {
        PowerDataFragment fragment = new PowerDataFragment();
        return fragment;
    }

    @Override
    public short[] getSignalData() {
        return activity.app.service.deviceListener.calibrationManager.data.thirdValues;
    }

    @Override
    public void setupSignalModel() {
        AngleGraph dataGraph = new PowerGraph();
        dataGraph.samples = activity.app.service.deviceListener.calibrationManager.data;
        dataGraph.values = getSignalData();
        graphModel = dataGraph;

    }

    @Override
    public void updateValue() {
        super.updateValue();
        valueText.setText(String.valueOf(activity.app.service.deviceListener.calibrationManager.rawZ));
        percentText.setText(String.valueOf(CalibrationManager.toPercent(activity.app.service.deviceListener.calibrationManager.rawZ)) + "%");
    }
}
