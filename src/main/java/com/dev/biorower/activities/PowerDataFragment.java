package com.dev.biorower.activities;

import com.dev.biorower.app.CalibrationManager;
import com.dev.biorower.app.calendar.AngleGraph;
import com.dev.biorower.app.graph.PowerGraph;

/**
 * Oar graph built on the power sample source.
 */
public class PowerDataFragment extends BaseOarFragment {

    public static PowerDataFragment newInstance() {
        PowerDataFragment fragment = new PowerDataFragment();
        return fragment;
    }

    @Override
    public short[] getSamples() {
        return activity.holder.service.deviceListener.powerSource.sampleSource.samples;
    }

    @Override
    public void createDataSource() {
        AngleGraph dataGraph = new PowerGraph();
        dataGraph.samples = activity.holder.service.deviceListener.powerSource.sampleSource;
        // The graph shares the source's sample array; the array is not copied.
        dataGraph.values = getSamples();
        graph = dataGraph;

    }

    @Override
    public void updateLabels() {
        super.updateLabels();
        powerText.setText(String.valueOf(activity.holder.service.deviceListener.powerSource.power));
        // Shows the same power value converted by CalibrationManager.toPercent.
        percentText.setText(String.valueOf(CalibrationManager.toPercent(activity.holder.service.deviceListener.powerSource.power)) + "%");
    }
}
