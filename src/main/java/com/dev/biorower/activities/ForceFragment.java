/*
 * Calibrates the force signal by fitting a degree-2 polynomial through calibration points that
 * pair a raw sensor reading with a user-entered value. initFragment makes points and coefficients
 * the calibration manager's own lists, so edits here change the manager's data directly. Points
 * are captured one at a time through setCurrentValue, or a measurement session is started through
 * loadFromSensor and its result arrives as event 84. sendToSensor sends the result only when
 * exactly three coefficients exist, and refreshSignal shows the live raw value, its percentage and
 * the force the current polynomial gives for it.
 */
package com.dev.biorower.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.app.CalibrationManager;
import com.dev.biorower.app.calendar.BalanceGraph2;
import com.dev.biorower.connection.FramedConnection;
import com.dev.biorower.util.IntBitSet;

public class ForceFragment extends CalibrationForceFragment {

    public static ForceFragment newInstance() {
        return new ForceFragment();
    }

    @Override
    public void loadFromSensor() {
        // A connected link that is not V2 gets a firmware message instead of a measurement; with
        // no connected link the measurement is still started.
        if (activity.app.service.deviceListener.isActiveLinkConnected()
                && !activity.app.service.deviceListener.isActiveLinkV2()) {
            activity.showMessage(R.string.FirmwareUpdateNeeded);
        } else {
            activity.app.service.deviceListener.measurementStep.reset();
            activity.app.service.deviceListener.measurementStep.start4();
        }
    }

    @Override
    public void onEvent(IntBitSet e, Object arg) {
        super.onEvent(e, arg);
        if (e.contains(84)) {
            // session in state 4 with a result: take over its coefficients, inboard and points
            if (activity.app.service.deviceListener.measurementStep.state == 4
                    && activity.app.service.deviceListener.measurementStep.result) {
                // The lists are refilled in place, not replaced. initFragment made them the
                // calibration manager's own lists, so this also changes the manager's data.
                coefficients.clear();
                coefficients.addAll(activity.app.service.deviceListener.measurementStep.samples);
                // The session's elapsed value is saved under calib_inboard before getInboard is
                // read for the edit field and the graph scale.
                activity.app.service.settings.putDouble(
                        "calib_inboard",
                        activity.app.service.deviceListener.measurementStep.elapsed);

                points.clear();
                points.addAll(activity.app.service.deviceListener.measurementStep.measurements);
                double inboard = getInboard();
                inboardEdit.setText(String.format("%f", inboard));

                pointsAdapter.notifyDataSetChanged();
                polynomialModel.scale = inboard;
                polynomialModel.notifyScaleChanged();
                polynomialAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void sendReport(boolean details) {
        // The bitmap matches the graph's current size and starts transparent, so white is painted
        // first to give the snapshot a solid background.
        Bitmap bitmap = Bitmap.createBitmap(polynomialGraph.getWidth(), polynomialGraph.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(getResources().getColor(android.R.color.white));
        polynomialGraph.draw(canvas);

        Intent emailIntent = activity.app.service.deviceListener.calibrationManager.buildCalibrationIntent(bitmap, details);
        // A null intent from the calibration manager means no chooser is opened.
        if (emailIntent != null)
            startActivity(Intent.createChooser(emailIntent, getResources().getText(R.string.SendReport)));
    }

    @Override
    public void reloadData() {
        refresh();
    }

    @Override
    public void exportToFile() {
        if (activity.app.service.deviceListener.calibrationManager.saveCalibrationFile())
            activity.showMessage(R.string.CalibFileExported);
        else
            activity.showMessage(R.string.CalibFileExportFailed);
    }

    @Override
    public void initFragment() {
        CalibrationManager calibrationManager = activity.app.service.deviceListener.calibrationManager;

        points = calibrationManager.calibrationPoints;
        coefficients = calibrationManager.coefficients;

        // Degree 2 means three coefficients, and sendToSensor waits for exactly that many.
        degree = 2;
        polynomialModel = new BalanceGraph2();
    }

    @Override
    public void baseUpdateCalibration() {
        // The shared lists belong to the calibration manager, so after its reset the points
        // adapter and polynomial graph are notified to redraw from its data.
        activity.app.service.deviceListener.calibrationManager.reset();
        pointsAdapter.notifyDataSetChanged();

        polynomialModel.notifyScaleChanged();
    }

    @Override
    public void baseShowRecalibrationWarning() {
        activity.showMessage(R.string.CalibrationNotRecalibrationMsg);
    }

    @Override
    public void sendToSensor() {
        // With degree 2 this needs three coefficients; any other count sends nothing and shows no
        // message.
        if (coefficients.size() == degree + 1)
            activity.app.service.deviceListener.sendSamples(coefficients, getInboard(), points);
    }

    @Override
    public void setCurrentValue() {
        // -1 means no point is selected, and nothing is recorded.
        int index = pointsAdapter.findSelectedIndex();
        if (index == -1)
            return;

        // The sensor's current raw force signal is stored as the point's signal.
        points.get(index).intValue = activity.app.service.deviceListener.calibrationManager.rawX;

        // Selection moves to the next point and wraps: with five points, index 2 goes to 3 and
        // index 4 goes back to 0.
        if (index < pointsAdapter.getCount() - 1)
            ++index;
        else
            index = 0;
        pointsAdapter.selectPoint(index);

        pointsAdapter.notifyDataSetChanged();
        showPoint(index);

        // Clicking the calculate button runs its handler, so the fit is recomputed after every
        // captured point.
        calculateButton.performClick();
    }

    @Override
    public void setZero() {
        FramedConnection connection = activity.app.service.deviceListener.activeLink;
        // With no active link nothing is sent; otherwise command byte -15 goes out with a single
        // zero payload byte.
        if (connection != null)
            connection.send((byte) -15, new byte[]{0});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        String force = getResources().getString(R.string.ForceN);

        TextView tvListHeaderValue = (TextView) view.findViewById(R.id.tvListHeaderValue);
        tvListHeaderValue.setText(force);

        valueEdit.setCaption(force);

        // The first point is selected and the list focused so setCurrentValue has a target
        // straight away.
        pointsAdapter.selectPoint(0);
        pointsList.requestFocus();

        return view;
    }

    @Override
    public short[] readSensorData() {
        // The plotted array is the calibration data's firstValues, set on signalModel and also
        // returned to the caller.
        signalModel.values = activity.app.service.deviceListener.calibrationManager.data.firstValues;
        return signalModel.values;
    }

    @Override
    public void refreshSignal() {
        super.refreshSignal();

        currentValueView.setText(String.valueOf(activity.app.service.deviceListener.calibrationManager.rawX));
        currentPercentView.setText(String.valueOf(CalibrationManager.toPercent(activity.app.service.deviceListener.calibrationManager.rawX)) + "%");

        // Shows "-" until coefficients exist; otherwise the live rawX is run through the
        // polynomial with the inboard value and printed with two decimals.
        forceValueView.setText(coefficients.size() > 0 ?
                String.format("%.2f", CalibrationManager.evaluatePolynomial(activity.app.service.deviceListener.calibrationManager.rawX, coefficients, getInboard()))
                : "-"
        );
    }
}
