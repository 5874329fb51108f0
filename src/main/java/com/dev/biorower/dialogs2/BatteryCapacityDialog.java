/*
 * Collects a minimum voltage, a maximum voltage and a threshold percentage in three numeric
 * fields, and hands them to onSave only when all three parse and pass isValid. The constructor
 * fills each field, shows the allowed range next to it and attaches a text listener that calls
 * updateOkButton. On each edit, updateOkButton re-parses all three fields and enables OK only for
 * a valid set. OK, or the GO key on the threshold field, runs onConfirm, which repeats the same
 * parse and check before it saves and dismisses. Subclasses supply the storing step by overriding
 * onSave.
 */
package com.dev.biorower.dialogs2;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.dialogs.CenteredDialog;
import com.dev.biorower.views.EditTextWCaption;

public class BatteryCapacityDialog extends CenteredDialog {
    /**
     * Static bounds shared by every instance: they appear in the range labels and bound both
     * voltages in isValid, so changing them changes every dialog.
     */
    static double minVoltage = 0.1;
    static double maxVoltage = 5.0;

    /**
     * Inclusive percentage bounds for the threshold, used by the range label and isValid.
     */
    static int thresholdMin = 0;
    static int thresholdMax = 100;

    /**
     * Assigned in the constructor and read by updateOkButton and onConfirm, which both assume all
     * three fields were found.
     */
    EditTextWCaption etVMin;
    EditTextWCaption etVMax;
    EditTextWCaption etThreshold;

    /**
     * The voltages are shown with two decimals and the threshold as a plain integer. The dialog
     * shows itself at the end of the constructor, so callers get a visible dialog back.
     */
    public BatteryCapacityDialog(Context context, double vMin, double vMax, int threshold) {
        super(context, true, R.layout.dialog_edit_battery_capacity_params_responsive,
                R.style.DialogThemeTrasBgdLight);

        {
            TextView tvBatteryVoltageMin = findViewById(R.id.tvBatteryVoltageMin);
            if (tvBatteryVoltageMin != null) {
                tvBatteryVoltageMin.setTypeface(typeface);
            }
            TextView tvRange = findViewById(R.id.tvBatteryVoltageMinRange);
            if (tvRange != null) {
                tvRange.setTypeface(typeface);
                // With the current bounds this gives "0.1V - 5.0V".
                tvRange.setText(String.format("%.1fV - %.1fV", minVoltage, maxVoltage));
            }
            etVMin = findViewById(R.id.etBatteryVoltageMin);
            if (etVMin != null) {
                etVMin.setTypeface(typeface);
                etVMin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                etVMin.setCaption("");
                // String.format follows the default locale, so 3.7 can be written as "3,70". This
                // is why every parse in this class first swaps commas for dots.
                etVMin.setText(String.format("%.2f", vMin));
                etVMin.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                etVMin.setVisibility(View.VISIBLE);
                // The listener is attached after setText, so filling the field does not run
                // updateOkButton while the other fields are still unassigned.
                etVMin.setTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Each edit re-checks all three fields together, not just this one.
                        updateOkButton();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }
        }
        {
            TextView tvBatteryVoltageMax = findViewById(R.id.tvBatteryVoltageMax);
            if (tvBatteryVoltageMax != null) {
                tvBatteryVoltageMax.setTypeface(typeface);
            }
            TextView tvRange = findViewById(R.id.tvBatteryVoltageMaxRange);
            if (tvRange != null) {
                tvRange.setTypeface(typeface);
                tvRange.setText(String.format("%.1fV - %.1fV", minVoltage, maxVoltage));
            }
            etVMax = findViewById(R.id.etBatteryVoltageMax);
            if (etVMax != null) {
                etVMax.setTypeface(typeface);
                etVMax.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                etVMax.setCaption("");
                etVMax.setText(String.format("%.2f", vMax));
                etVMax.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                etVMax.setVisibility(View.VISIBLE);
                etVMax.setTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Same re-check as for the minimum field, so changing either voltage can
                        // switch OK on or off.
                        updateOkButton();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }
        }
        {
            TextView tvBatteryThreshold = findViewById(R.id.tvBatteryThreshold);
            if (tvBatteryThreshold != null) {
                tvBatteryThreshold.setTypeface(typeface);
            }
            TextView tvRange = findViewById(R.id.tvBatteryThresholdRange);
            if (tvRange != null) {
                tvRange.setTypeface(typeface);
                // "%%" prints a literal percent sign, giving "0% - 100%".
                tvRange.setText(String.format("%d%% - %d%%", thresholdMin, thresholdMax));
            }
            etThreshold = findViewById(R.id.etBatteryThreshold);
            if (etVMin != null) {
                etThreshold.setTypeface(typeface);
                etThreshold.setInputType(InputType.TYPE_CLASS_NUMBER);
                etThreshold.setCaption("");
                etThreshold.setText(String.valueOf(threshold));
                // GO marks this as the last field, and the editor-action listener below turns it
                // into a submit.
                etThreshold.setImeOptions(EditorInfo.IME_ACTION_GO);
                etThreshold.setVisibility(View.VISIBLE);
                etThreshold.setTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        updateOkButton();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
                etThreshold.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean handled = false;
                        // Only GO is consumed. Other actions return false and keep their default
                        // behaviour.
                        if (actionId == EditorInfo.IME_ACTION_GO) {
                            onConfirm();
                            handled = true;
                        }
                        return handled;
                    }
                });
            }
        }
        {
            Button negative = findViewById(R.id.buNegative);
            if (negative != null) {
                negative.setTypeface(typeface);
                negative.setText(R.string.CANCEL);
                negative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The cancel hook runs before the dismiss, so an override still sees the
                        // dialog open.
                        onCancelled();
                        dismiss();
                    }
                });
            }
            Button positive = findViewById(R.id.buPositive);
            if (positive != null) {
                positive.setTypeface(typeface);
                positive.setText(R.string.OK);
                positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // OK does not dismiss by itself; onConfirm dismisses only when the values
                        // pass isValid.
                        onConfirm();
                    }
                });
            }
        }
        show();
    }

    /**
     * Empty hook called by onConfirm only after isValid passes. Subclasses override it to store
     * the values.
     */
    public void onSave(double vMin, double vMax, int threshold) {
    }

    /**
     * Both voltages must lie in [minVoltage, maxVoltage] and differ from each other, and the
     * threshold must lie in [thresholdMin, thresholdMax]. The order of the two voltages is not
     * checked. For example (3.3, 4.2, 20) returns true, (4.2, 4.2, 20) fails the inequality test
     * and (3.3, 4.2, 101) fails the threshold test.
     */
    public boolean isValid(double vMin, double vMax, int threshold) {
        if (vMin != vMax) {
            if (minVoltage <= vMin && vMin <= maxVoltage &&
                    minVoltage <= vMax && vMax <= maxVoltage) {
                return (thresholdMin <= threshold && threshold <= thresholdMax);
            }
        }
        return false;
    }

    public void onConfirm() {
        try {
            // A comma typed as the decimal separator is accepted: "3,70" becomes "3.70" and parses
            // as 3.7.
            String sVal = etVMin.getText().toString().replace(",", ".");
            double vMin = Double.parseDouble(sVal);
            sVal = etVMax.getText().toString().replace(",", ".");
            double vMax = Double.parseDouble(sVal);
            sVal = etThreshold.getText().toString().replace(",", ".");
            // The threshold must be a whole number. "20,5" becomes "20.5" and throws, so no save
            // happens.
            int threshold = Integer.parseInt(sVal);
            // Any parse failure falls into the empty catch below, so invalid input leaves the
            // dialog open with nothing saved.
            if (isValid(vMin, vMax, threshold)) {
                onSave(vMin, vMax, threshold);
                dismiss();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Parses the fields the same way onConfirm does and enables OK only when isValid accepts them.
     * An empty or malformed field throws NumberFormatException, which leaves enabled false.
     */
    public void updateOkButton() {
        Button buOK = findViewById(R.id.buPositive);
        if (buOK != null) {
            boolean enabled = false;
            try {
                double vMin = Double.parseDouble(etVMin.getText().toString().replace(",", "."));
                double vMax = Double.parseDouble(etVMax.getText().toString().replace(",", "."));
                int threshold = Integer.parseInt(etThreshold.getText().toString().replace(",", "."));
                enabled = isValid(vMin, vMax, threshold);
            } catch (NumberFormatException e) {
            }
            buOK.setEnabled(enabled);
        }
    }
}
