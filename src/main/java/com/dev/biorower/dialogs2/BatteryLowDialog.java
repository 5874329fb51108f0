/*
 * Shows a warning that one or both sensor batteries are low, with the battery percentages filled
 * into a message template. The constructor picks the template from the calibrating, leftLow and
 * rightLow flags and keeps those flags. When the dialog is cancelled, onCancelled uses the same
 * flags to choose which settings key receives a timestamp.
 */
package com.dev.biorower.dialogs2;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.R;
import com.dev.biorower.dialogs.MessageDialog;
import com.dev.biorower.util.ParseUtils;

public class BatteryLowDialog extends MessageDialog {
    /**
     * Kept from the constructor so that onCancelled picks the same case as the message did.
     */
    boolean calibrating = false;
    boolean leftLow = false;
    boolean rightLow = false;
    BiorowerApp app;

    public BatteryLowDialog(BiorowerApp app, Context context, boolean calibrating, boolean leftLow, boolean rightLow, int leftBatteryPercentage, int rightBatteryPercentage) {
        // Title and message are passed empty here and filled in below. The OK label is the
        // platform's "ok" string in upper case.
        super(context, true, R.layout.dialog_generic_responsive, R.style.DialogThemeTrasBgd, "", "", context.getResources().getString(android.R.string.ok).toUpperCase());

        this.app = app;
        this.calibrating = calibrating;
        this.leftLow = leftLow;
        this.rightLow = rightLow;

        LinearLayout lyTitle = findViewById(R.id.lyTitle);
        TextView tvTitle = findViewById(R.id.tvTitle);
        if (lyTitle != null && tvTitle != null) {
            tvTitle.setTypeface(typeface);
            tvTitle.setText(R.string.SensorBatteryLow);
            lyTitle.setVisibility(View.VISIBLE);
        }
        TextView tvMessage = findViewById(R.id.tvMessage);
        if (tvMessage != null) {
            tvMessage.setTypeface(typeface);
            String message = "";
            // While calibrating, only the left sensor is reported; if leftLow is false, the
            // message stays empty.
            if (calibrating) {
                if (leftLow) {
                    message = String.format(getContext().getResources().getString(R.string.SensorBatteryLowMsgCalib), leftBatteryPercentage);
                }
            } else {
                if (leftLow) {
                    // Both sides low uses one template with two percentages, for example left 12
                    // and right 9.
                    if (rightLow) {
                        message = String.format(getContext().getResources().getString(R.string.SensorBatteryLowMsgBoth), leftBatteryPercentage, rightBatteryPercentage);
                    } else {
                        message = String.format(getContext().getResources().getString(R.string.SensorBatteryLowMsgLeft), leftBatteryPercentage);
                    }
                } else if (rightLow) {
                    message = String.format(getContext().getResources().getString(R.string.SensorBatteryLowMsgRight), rightBatteryPercentage);
                }
            }
            tvMessage.setText(message);
            tvMessage.setVisibility(View.VISIBLE);
        }
        show();
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        // One timestamp from ParseUtils.getElapsedMillis is written under the key that matches the
        // case shown.
        long t = ParseUtils.getElapsedMillis();
        if (calibrating) {
            if (leftLow) {
                app.service.settings.putLong("battery_low_dismiss_time_calib", t);
            }
        } else {
            // Both sides low writes only the combined key, not the two per-side keys.
            if (leftLow && rightLow) {
                app.service.settings.putLong("battery_low_dismiss_time_both", t);
            } else {
                if (leftLow) app.service.settings.putLong("battery_low_dismiss_time_0", t);
                if (rightLow) app.service.settings.putLong("battery_low_dismiss_time_1", t);
            }
        }
    }
}
