/*
 * Drives a gyro calibration run from a dialog: the user enters a target angle in degrees, starts
 * the run and later presses the same button to finish it. Button labels and enabled states follow
 * gyroCalibration.calibState. updateButtonState recomputes them after edits, and handleUpdate
 * recomputes them on data updates that include field 87. handleUpdate also closes the dialog when
 * calibState becomes 2 or 3. Cancel stops the run through finishAngle, and Set to default resets
 * the calibration and saves the calibration file.
 */
package com.dev.biorower.dialogs2;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.R;
import com.dev.biorower.app.GyroCalibration;
import com.dev.biorower.dialogs.DataObserverDialog;
import com.dev.biorower.util.IntBitSet;
import com.dev.biorower.views.EditTextWCaption;

public class GyroCoeffCalibDialog extends DataObserverDialog {
    /**
     * Inclusive angle bounds used by the range label, updateButtonState and toggleCalibration.
     */
    static int angleMin = 90;
    static int angleMax = 7200;

    EditTextWCaption etAngle;
    Button buPositive;
    Button buSetToDefault;
    Button buNegative;

    public GyroCoeffCalibDialog(Context context, BiorowerApp _app) {
        super(context, _app, true, R.layout.dialog_calib_gyro_coeff_responsive, R.style.DialogThemeTrasBgdLight);

        TextView tvAngle = findViewById(R.id.tvAngle);
        if (tvAngle != null) {
            tvAngle.setTypeface(typeface);
        }

        TextView tvGyroCalibration = findViewById(R.id.tvGyroCalibration);
        if (tvGyroCalibration != null) {
            tvGyroCalibration.setTypeface(typeface);
        }

        {
            TextView tvRange = findViewById(R.id.tvAngleRange);
            if (tvRange != null) {
                tvRange.setTypeface(typeface);
                tvRange.setText(String.format("%d - %d", angleMin, angleMax));
            }
            etAngle = findViewById(R.id.etAngle);
            if (etAngle != null) {
                etAngle.setTypeface(typeface);
                etAngle.setInputType(InputType.TYPE_CLASS_NUMBER);
                etAngle.setCaption("");
                // The starting angle comes from the stored setting through getInt2, with 3600
                // passed as the second argument.
                etAngle.setText(String.valueOf(app.service.settings.getInt2("gyro_coeff_calib_angle", 3600)));
                etAngle.setImeOptions(EditorInfo.IME_ACTION_GO);
                etAngle.setVisibility(View.VISIBLE);
                // Attached after setText, so filling the field does not run updateButtonState
                // before buPositive has been assigned.
                etAngle.setTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        updateButtonState();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }
        }

        {
            buPositive = findViewById(R.id.buPositive);
            buPositive.setTypeface(typeface);
            buPositive.setVisibility(View.VISIBLE);
            buPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPositiveClick2();
                }
            });
            // Must follow the assignment of buPositive, because updateButtonState writes its text
            // and enabled state.
            updateButtonState();
        }
        buSetToDefault = findViewById(R.id.buSetToDefault);
        buSetToDefault.setTypeface(typeface);
        buSetToDefault.setText(R.string.SETTODEFAULT);
        buSetToDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetGyro();
            }
        });
        {
            buNegative = findViewById(R.id.buNegative);
            buNegative.setTypeface(typeface);
            buNegative.setText(R.string.CANCEL);
            buNegative.setVisibility(View.VISIBLE);
            buNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCancelled();
                    dismiss();
                }
            });
        }
        show();
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        // Cancelling also ends the gyro run in progress by calling finishAngle with true.
        app.service.deviceListener.gyroCalibration.finishAngle(true);
    }

    @Override
    public void handleUpdate(IntBitSet fields, Object source) {
        super.handleUpdate(fields, source);
        // Only updates that include field 87 refresh this dialog. All other updates are left to
        // the parent.
        if (fields.contains(87)) {
            int calibState = app.service.deviceListener.gyroCalibration.calibState;
            // Dismisses and returns early, so the buttons are not updated on a dialog that is
            // closing.
            if (calibState == 2 || calibState == 3) {
                dismiss();
                return;
            }
            updateButtonState();
            // Set to default is usable only while calibState is 0. It is refreshed only here, on
            // updates, and not in the constructor.
            buSetToDefault.setEnabled(app.service.deviceListener.gyroCalibration.calibState == 0);
        }
    }

    /**
     * Resets in a fixed order: beginStep(false) on the gyro calibration, then reset on the
     * calibration manager, then saveCalibrationFile, which writes the reset state.
     */
    public void resetGyro() {
        app.service.deviceListener.gyroCalibration.beginStep(false);
        app.service.deviceListener.calibrationManager.reset();
        app.service.deviceListener.calibrationManager.saveCalibrationFile();
    }

    /**
     * When calibState is 0, the typed angle starts a run only if it lies in range. For example
     * 3600 starts one and 45 is ignored. A parse failure is swallowed and nothing starts.
     */
    public void toggleCalibration() {
        GyroCalibration gCal = app.service.deviceListener.gyroCalibration;
        if (gCal.calibState == 0) {
            try {
                String strAngle = etAngle.getText().toString();
                int iAngle = Integer.parseInt(strAngle);
                if (angleMin <= iAngle && iAngle <= angleMax) {
                    app.service.deviceListener.gyroCalibration.startAngleCalibration(iAngle);
                }
            } catch (Exception e) {

            }
        } else {
            // Any other state advances the run, which is why the same button reads FINISH then.
            gCal.nextStep(false);
        }
    }

    public void onPositiveClick2() {
        toggleCalibration();
    }

    /**
     * When calibState is 0, the button reads START and is enabled only for an in-range angle. In
     * every other state it reads FINISH and is always enabled.
     */
    public void updateButtonState() {
        boolean enabled = false;
        if (app.service.deviceListener.gyroCalibration.calibState == 0) {
            buPositive.setText(R.string.START);
            try {
                String str = etAngle.getText().toString();
                int angle = Integer.parseInt(str);
                enabled = angleMin <= angle && angle <= angleMax;
            } catch (NumberFormatException e) {

            }
        } else {
            buPositive.setText(R.string.FINISH);
            enabled = true;
        }
        buPositive.setEnabled(enabled);
    }
}
