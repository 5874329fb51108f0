/*
 * Offers a full-screen menu of actions on calibration points: add, delete, delete all, reset all
 * and cancel. Each action button calls its empty hook and then dismisses, so subclasses act by
 * overriding the hooks. The delete buttons are enabled or disabled from constructor flags.
 * onDismissed runs after every way of closing, because the dismiss listener is attached to the
 * dialog itself.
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

public class CalibPointActionsDialog extends BaseDialog {
    public CalibPointActionsDialog(Context context, boolean enableDelete, boolean enableDeleteAll) {
        super(context, R.style.DialogThemeTrasBgd);

        setContentView(R.layout.dialog_calib_points_actions);
        // The window is stretched to fill the screen in both directions, overriding the size from
        // the theme.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        // With these two settings, back and a touch outside cancel the dialog, which reaches
        // onCancelled through the cancel listener below.
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        TextView tvMessage = findViewById(R.id.tvMessage);
        if (tvMessage != null) {
            tvMessage.setTypeface(typeface);
        }
        {
            Button buAdd = findViewById(R.id.buAdd);
            if (buAdd != null) {
                buAdd.setTypeface(typeface);
                buAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onAdd();
                        dismiss();
                    }
                });
            }
            Button buDelete = findViewById(R.id.buDelete);
            if (buDelete != null) {
                buDelete.setTypeface(typeface);
                // Only the enabled state depends on the flag. The listener is attached either way
                // but cannot fire while the button is disabled.
                buDelete.setEnabled(enableDelete);
                buDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onDelete();
                        dismiss();
                    }
                });
            }
            Button buDeleteAll = findViewById(R.id.buDeleteAll);
            if (buDeleteAll != null) {
                buDeleteAll.setTypeface(typeface);
                buDeleteAll.setEnabled(enableDeleteAll);
                buDeleteAll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onDeleteAll();
                        dismiss();
                    }
                });
            }
            Button buResetAll = findViewById(R.id.buResetAll);
            if (buResetAll != null) {
                buResetAll.setTypeface(typeface);
                buResetAll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onResetAll();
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
                        // The Cancel button calls onCancelled itself, because dismiss() does not
                        // fire the cancel listener, so onCancelled still runs only once.
                        onCancelled();
                        dismiss();
                    }
                });
            }
        }

        // Covers cancellation by back or an outside touch, which never passes through the Cancel
        // button.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                onCancelled();
            }
        });
        // Fires after every button's dismiss and after a cancel, so onDismissed is the single hook
        // for every close.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                onDismissed();
            }
        });

        show();
    }

    /**
     * Empty hooks for subclasses. Each button calls its hook before dismiss, so the hook runs
     * while the dialog is still showing.
     */
    public void onAdd() {
    }

    public void onDelete() {
    }

    public void onDeleteAll() {
    }

    public void onResetAll() {
    }

    public void onCancelled() {
    }

    public void onDismissed() {
    }
}
