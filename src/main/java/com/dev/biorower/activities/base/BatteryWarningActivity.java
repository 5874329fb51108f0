/*
 * Decides when to warn about low sensor battery and shows either a BatteryLowDialog or a long
 * toast. Levels are read from rangeMin on deviceListener's links, with activeLink as the only side
 * while calibrating and primaryLink (left) and secondaryLink (right) otherwise. A message carrying
 * flag 36 runs onBatteryLow, which applies the stored dismissal times, sets leftLow/rightLow and
 * showDialog, then calls updateBatteryDialog. The flags live in BatteryWarningState, and onReady
 * calls updateBatteryDialog again so a set showDialog flag reopens the dialog.
 */
package com.dev.biorower.activities.base;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.dev.biorower.R;
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.connection.FramedConnection;
import com.dev.biorower.dialogs2.BatteryLowDialog;
import com.dev.biorower.util.IntBitSet;
import com.dev.biorower.util.ParseUtils;

public class BatteryWarningActivity extends ServiceActivity {
    /**
     * Null whenever no dialog is open; the dialog's onDismissed resets it, and a non-null value
     * stops updateBatteryDialog from building a second one.
     */
    BatteryLowDialog batteryDialog;
    protected BatteryWarningState batteryState;

    /**
     * Opens the dialog when showDialog is set and none is open, and closes an open one otherwise.
     * Connection fields are read under the deviceListener lock. A side with no connection keeps the
     * default level of 100.
     */
    protected void updateBatteryDialog() {
        if(batteryState.showDialog) {
            if(batteryDialog == null) {
                synchronized (app.service.deviceListener) {
                    // 100 is the level used for a side whose link is missing, so the dialog gets a
                    // harmless value for that side.
                    int leftB = 100,rightB = 100;
                    // In calibration only the active link counts, so rightB stays 100.
                    if(batteryState.calibrating) {
                        if(app.service.deviceListener.activeLink != null)
                            leftB = app.service.deviceListener.activeLink.rangeMin;
                    } else if(app.service.deviceListener.primaryLink != null)
                        leftB = app.service.deviceListener.primaryLink.rangeMin;

                    if(!batteryState.calibrating && app.service.deviceListener.secondaryLink != null)
                        rightB = app.service.deviceListener.secondaryLink.rangeMin;

                    // onDismissed clears every low flag as well as showDialog, so a later flag-36
                    // message must recompute them before the dialog can return.
                    batteryDialog = new BatteryLowDialog(app,activity,batteryState.calibrating,batteryState.leftLow, batteryState.rightLow, leftB, rightB) {
                        @Override
                        public void onDismissed() {
                            batteryState.showDialog = false;
                            batteryState.leftLow = false;
                            batteryState.rightLow = false;
                            batteryDialog = null;
                        }
                    };
                }
            }
        } else {
            if(batteryDialog != null)
                batteryDialog.dismiss();
        }
    }

    /**
     * Builds a toast text from the current levels; a rangeMin of -1 is treated as no reading and
     * the side keeps 100.
     */
    public void showLowBatteryWarning() {
        String warning = "";
        int leftB =100, rightB = 100;
        if (batteryState.calibrating) {
            synchronized (app.service.deviceListener) {
                // Unlike updateBatteryDialog, a -1 level is skipped here rather than copied.
                if (app.service.deviceListener.activeLink != null && app.service.deviceListener.activeLink.rangeMin != -1)
                    leftB = app.service.deviceListener.activeLink.rangeMin;
            }
            if(AppUtils.AppPaths.isAtMost10(leftB))
                warning = String.format(getResources().getString(R.string.LowBatteryInTheSensorCalib), leftB);
        } else {
            synchronized (app.service.deviceListener) {
                if (app.service.deviceListener.primaryLink != null && app.service.deviceListener.primaryLink.rangeMin != -1)
                    leftB = app.service.deviceListener.primaryLink.rangeMin;
                if (app.service.deviceListener.secondaryLink != null && app.service.deviceListener.secondaryLink.rangeMin != -1)
                    rightB = app.service.deviceListener.secondaryLink.rangeMin;
            }
            // The string is chosen by which sides isAtMost10 accepts: both gives the two-value
            // text, only left or only right gives the one-side text, and neither leaves the
            // warning empty.
            if(AppUtils.AppPaths.isAtMost10(leftB)) {
                if (AppUtils.AppPaths.isAtMost10(rightB))
                    warning = String.format(getResources().getString(R.string.LowBatteryInTheSensorBoth), leftB, rightB);
                else
                    warning = String.format(getResources().getString(R.string.LowBatteryInTheSensorLeft), leftB);
            } else if(AppUtils.AppPaths.isAtMost10(rightB))
                warning = String.format(getResources().getString(R.string.LowBatteryInTheSensorRight), rightB);
        }

        // An empty warning means no side qualified, so no toast is shown.
        if(!TextUtils.isEmpty(warning))
            showText(warning, Toast.LENGTH_LONG);
    }

    public void onBatteryLow(FramedConnection con) {
        batteryState.leftLow = batteryState.rightLow = false;
        // A missing settings key defaults to now - 300001 ms, so a side whose warning was never
        // dismissed counts as dismissed just over five minutes ago.
        long now = ParseUtils.getElapsedMillis(),
                min5 = now - 300001,
                timeBoth = app.service.settings.getLong2("battery_low_dismiss_time_both", min5),
                time0 = app.service.settings.getLong2("battery_low_dismiss_time_0", min5),
                time1 = app.service.settings.getLong2("battery_low_dismiss_time_1", min5),
                time2 = app.service.settings.getLong2("battery_low_dismiss_time_calib", min5);
        // A recent dismissal of both sides suppresses the whole check; both flags were already
        // cleared above.
        if (!AppUtils.AppPaths.isOlderThan5Min(now, timeBoth))
            return;
        synchronized (app.service.deviceListener) {
            if(batteryState.calibrating) {
                // Each side needs a link, a real reading (not -1) and an old enough dismissal of
                // its own key: time2 for calibration, time0 for left, time1 for right.
                if(app.service.deviceListener.activeLink != null && app.service.deviceListener.activeLink.rangeMin != -1 && AppUtils.AppPaths.isOlderThan5Min(now, time2))
                    batteryState.leftLow = AppUtils.AppPaths.isAtMost10(app.service.deviceListener.activeLink.rangeMin);
                batteryState.rightLow = false;
            } else {
                if(app.service.deviceListener.primaryLink != null && app.service.deviceListener.primaryLink.rangeMin != -1 && AppUtils.AppPaths.isOlderThan5Min(now, time0))
                    batteryState.leftLow = AppUtils.AppPaths.isAtMost10(app.service.deviceListener.primaryLink.rangeMin);
                if(app.service.deviceListener.secondaryLink != null && app.service.deviceListener.secondaryLink.rangeMin != -1 && AppUtils.AppPaths.isOlderThan5Min(now, time1))
                    batteryState.rightLow = AppUtils.AppPaths.isAtMost10(app.service.deviceListener.secondaryLink.rangeMin);
            }
        }

        // If neither side is low, the dialog is not touched, even though the flags were cleared.
        if (batteryState.leftLow || batteryState.rightLow) {
            batteryState.showDialog = true;
            updateBatteryDialog();
        }
    }

    @Override
    public void showMessage(IntBitSet msg, Object obj) {
        super.showMessage(msg, obj);
        // Flag 36 marks a battery event; other flags are handled only by the super call.
        if (msg.contains(36))
            onBatteryLow((FramedConnection) obj);
    }

    @Override
    protected ActivityState createState() {
        return new BatteryWarningState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // batteryState must already be assigned by initState here, or this throws
        // NullPointerException.
        batteryState.calibrating = getIntent().getBooleanExtra("extra_calib_mode", false);
        // A new activity instance starts with no dialog, so a stale reference cannot block
        // updateBatteryDialog.
        batteryDialog = null;
    }
    @Override
    protected ActivityState initState() {
        // The cast holds only if the concrete class's createState returns a BatteryWarningState or
        // a subclass of it.
        batteryState = (BatteryWarningState) super.initState();
        return batteryState;
    }

    @Override
    protected void onReady() {
        super.onReady();
        // Reopens the dialog if the state still has showDialog set.
        updateBatteryDialog();
    }

    public static class BatteryWarningState extends ServiceActivity.ServiceState {
        public boolean calibrating = false, showDialog = false, leftLow = false, rightLow = false;
    }
}
