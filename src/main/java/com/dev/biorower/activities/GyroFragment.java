/*
 * Plots the calibration data's fourthValues through BaseOarFragment and shows the raw rawW reading
 * with its percentage as the current value.
 */
package com.dev.biorower.activities;

import com.dev.biorower.app.CalibrationManager;

public class GyroFragment extends BaseOarFragment {

    public static GyroFragment newInstance() {
        return new GyroFragment();
    }

    @Override
    public short[] getSignalData() {
        return activity.app.service.deviceListener.calibrationManager.data.fourthValues;
    }

    @Override
    public void updateValue() {
        // Called first so the graph is notified before the readout text changes.
        super.updateValue();

        valueText.setText(String.valueOf(activity.app.service.deviceListener.calibrationManager.rawW));
        percentText.setText(String.valueOf(CalibrationManager.toPercent(activity.app.service.deviceListener.calibrationManager.rawW)) + "%");
    }
}
