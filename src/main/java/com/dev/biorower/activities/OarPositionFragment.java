/*
 * Calibration screen for the oar-position signal. The graph plots calibrationManager.data, taking
 * its values from secondValues. The value and percent labels show the live rawY reading. Three
 * buttons either store rawY as the upper or lower limit or reset both limits, and the graph then
 * receives the new limits and midIndex. onCreateView calls super first because the button and
 * layout fields it configures are only usable after the base view exists.
 */
package com.dev.biorower.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dev.biorower.R;
import com.dev.biorower.app.CalibrationManager;
import com.dev.biorower.app.calendar.CurveGraph;
import com.dev.biorower.app.calendar.OarPositionGraph;

public class OarPositionFragment extends BaseOarFragment {

    public OarPositionFragment() {
        super();
    }

    public static OarPositionFragment newInstance() {
        OarPositionFragment fragment = new OarPositionFragment();
        return fragment;
    }

    @Override
    public short[] getSignalData() {
        return activity.app.service.deviceListener.calibrationManager.data.secondValues;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        buttonsLayout.setVisibility(View.VISIBLE);

        buttonF0.setText(R.string.OarPosMax);
        buttonF1.setText(R.string.OarPosMin);
        buttonF2.setText(R.string.Clear);

        // Only three actions are needed, so the fourth button is removed from the layout rather
        // than left blank.
        buttonF3.setVisibility(View.GONE);


        return view;
    }

    @Override
    public void setupSignalModel() {
        CurveGraph chart = new OarPositionGraph(activity);
        chart.samples = activity.app.service.deviceListener.calibrationManager.data;
        chart.values = getSignalData();
        graphModel = chart;
    }

    @Override
    public void updateValue() {
        super.updateValue();
        // rawY is read again on every update, so the label shows the raw number and its percentage
        // as computed by CalibrationManager.toPercent.
        int value = activity.app.service.deviceListener.calibrationManager.rawY;
        valueText.setText(String.valueOf(value));
        percentText.setText(String.valueOf(CalibrationManager.toPercent(value)) + "%");
    }

    @Override
    public void onButtonClick(int position) {
        // Positions 0 and 1 capture the current rawY as the upper or lower limit, and 2 clears
        // both. Any other position returns here, so the graph is not touched for unknown buttons.
        switch (position) {
            case 0: {
                activity.app.service.deviceListener.calibrationManager.setUpperLimit(activity.app.service.deviceListener.calibrationManager.rawY);
            }
            break;
            case 1: {
                activity.app.service.deviceListener.calibrationManager.setLowerLimit(activity.app.service.deviceListener.calibrationManager.rawY);
            }
            break;
            case 2:
                activity.app.service.deviceListener.calibrationManager.resetLimits();
                break;
            default:
                return;
        }

        ((OarPositionGraph) graphModel).setPositions(activity.app.service.deviceListener.calibrationManager.upperLimit, activity.app.service.deviceListener.calibrationManager.lowerLimit, activity.app.service.deviceListener.calibrationManager.midIndex);
        // The limits and midIndex have just been copied to the graph through the cast to
        // OarPositionGraph, which holds because setupSignalModel builds that type. This call
        // reports the scale change to the graph.
        graphModel.notifyScaleChanged();

    }

    /**
     * Pushes the stored limits to the graph without changing them, e.g. after data is reloaded.
     */
    @Override
    public void reloadData() {
        ((OarPositionGraph) graphModel).setPositions(activity.app.service.deviceListener.calibrationManager.upperLimit, activity.app.service.deviceListener.calibrationManager.lowerLimit, activity.app.service.deviceListener.calibrationManager.midIndex);
        graphModel.notifyScaleChanged();
    }
}
