/*
 * Gives ActivityCalibration one type to call on every page: all hooks are empty here, so the host
 * can send any event or dialog action to any page, and a page that does not override a hook
 * ignores it. activity is set only by this base onCreateView, so a page that overrides it reaches
 * the host through super.onCreateView.
 */
package com.dev.biorower.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dev.biorower.util.IntBitSet;

/**
 * Base of the pages of ActivityCalibration. The host forwards service events to every page and
 * calls the hooks below; each page overrides the ones its task needs.
 */
public class BaseCalibFragment extends Fragment {

    /**
     * The host, null until onCreateView has run.
     */
    ActivityCalibration activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not retained: the page is recreated with its activity.
        setRetainInstance(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be an ActivityCalibration. This base returns no view; subclasses inflate
        // their own.
        activity = (ActivityCalibration) getActivity();
        return null;
    }

    /**
     * Called by the page's onCreateView before its models are bound to views.
     */
    public void initFragment() {
    }

    /**
     * Service events, forwarded by the host.
     */
    public void onEvent(IntBitSet events, Object data) {
    }

    /**
     * Reloads what the page shows; called when the page is built and whenever it is selected.
     */
    public void reloadData() {
    }

    /**
     * Called by the host after the calibration data was reset.
     */
    public void onCalibrationChanged() {
    }

    // Battery history

    public void requestBatteryData() {
    }

    public void clearBatteryLevels() {
    }

    /**
     * Both sendReport forms are empty here; a page overrides the one it uses.
     */
    public void sendReport() {
    }

    // Calibration points and polynomial

    public void sendReport(boolean justCalibrated) {
    }

    /**
     * Called on the page shown at confirm time, so it can reach any page, not only the force page.
     */
    public void addPoint(double value, int signal) {
    }

    public void removePoint() {
    }

    public void clearPoints() {
    }

    public void saveCalibration() {
    }

    public void setCurrentValue() {
    }

    public void setZero() {
    }

    public void exportToFile() {
    }

    public void loadFromSensor() {
    }

    public void sendToSensor() {
    }

    /**
     * Clears every point and coefficient of the calibration.
     */
    public void baseUpdateCalibration() {
    }

    public void baseShowRecalibrationWarning() {
    }
}
