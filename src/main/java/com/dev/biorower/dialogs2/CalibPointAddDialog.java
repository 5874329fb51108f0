/*
 * Asks for one calibration point as a value and a signal number, then reports them through
 * onConfirm and closes. The value's caption is the force-in-newtons label when isForce is set and
 * the weight unit label otherwise. OK always calls onConfirm, with defaults in place of any field
 * that fails to parse. Cancel, back and outside touches reach onCancelled, and onDismissed runs on
 * every close.
 */
package com.dev.biorower.dialogs2;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.dialogs.BaseDialog;
import com.dev.biorower.form.items.ModuleManager;
import com.dev.biorower.form.items.WeightUnit;
import com.dev.biorower.views.EditTextWCaption;

public class CalibPointAddDialog extends BaseDialog {
    public CalibPointAddDialog(Context context, boolean isForce) {
        super(context, R.style.DialogThemeTrasBgd);

        setContentView(R.layout.dialog_calib_point_add);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // The window resizes when the soft keyboard appears, so the fields and buttons are not
        // hidden under it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        TextView tvMessage = findViewById(R.id.tvMessage);
        if (tvMessage != null) {
            tvMessage.setTypeface(typeface);
        }
        {
            EditTextWCaption etValue = findViewById(R.id.etValue);
            if (etValue != null) {
                etValue.setTypeface(typeface);
                // The caption is chosen once here. WeightUnit.label() is read at construction
                // time.
                etValue.setCaption(isForce ?
                        context.getResources().getString(R.string.ForceN) :
                        WeightUnit.label());
            }
            EditTextWCaption etSignal = findViewById(R.id.etSignal);
            if (etSignal != null) {
                etSignal.setTypeface(typeface);
            }
            Button buOK = findViewById(R.id.buOk);
            if (buOK != null) {
                buOK.setTypeface(typeface);
                buOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reset to defaults on every click so a previous click's values cannot
                        // leak through.
                        value = 0.0;
                        signal = -1;
                        try {
                            String sVal = etValue.getText().toString().replace(",", ".");
                            // The value is parsed before the signal. If it fails, the signal is
                            // not reached and stays -1. For example "abc" gives (0.0, -1), while
                            // "12,5" with an empty signal gives (12.5, -1).
                            value = Double.parseDouble(sVal);
                            String sSig = etSignal.getText().toString();
                            signal = Integer.parseInt(sSig);
                        } catch (Exception e) {

                        }
                        // Runs even when parsing failed, so onConfirm must expect 0.0 and -1 as
                        // defaults rather than as entered values.
                        onConfirm(value, signal);
                        dismiss();
                    }
                });
            }
            Button buCancel = findViewById(R.id.buCancel);
            if (buCancel != null) {
                buCancel.setTypeface(typeface);
                buCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onCancelled();
                        dismiss();
                    }
                });
            }
        }

        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                onCancelled();
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                onDismissed();
            }
        });

        show();
    }

    /**
     * Java runs field initializers before the constructor body regardless of where they are
     * declared, so these hold their defaults before any click.
     */
    double value = 0.0;
    int signal = -1;

    /**
     * Empty hook that receives the parsed value and signal, called just before the dialog is
     * dismissed.
     */
    public void onConfirm(double value, int signal) {
    }

    public void onCancelled() {
    }

    public void onDismissed() {
    }
}
