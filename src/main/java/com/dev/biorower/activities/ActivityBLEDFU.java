/*
 * Shows a device firmware update and lets the user leave once it ends. Two inputs drive the
 * screen. Progress and error broadcasts from the Nordic DFU service arrive through a local
 * receiver, active between onResume and onPause, and are handled by onProgress. App events with id
 * 58 call refreshStatus, which draws the service's control mode and count. The DfuUiState flags
 * control two things: resumePending makes the first point where the service is reachable pause the
 * control, and needsCheck, set on create and on pause, makes checkState reopen the failure dialog
 * when it finds the control paused.
 */
package com.dev.biorower.activities;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dev.biorower.R;
import com.dev.biorower.activities.base.ActivityState;
import com.dev.biorower.activities.base.BatteryWarningActivity;
import com.dev.biorower.app.ControlBase;
import com.dev.biorower.app.ServiceApp;
import com.dev.biorower.dialogs.ConfirmationDialog;
import com.dev.biorower.util.IntBitSet;

import no.nordicsemi.android.dfu.DfuBaseService;

public class ActivityBLEDFU extends BatteryWarningActivity {

    public TextView percentView;
    public TextView messageView;
    public ProgressBar progressBar;
    public Button restartButton;

    protected DfuUiState state;
    /**
     * Progress broadcasts carry the percent in EXTRA_DATA, and part numbers default to 1 of 1. The
     * percent is passed as onProgress's state, so it reaches the default branch unless it equals
     * one of the PROGRESS_ constants.
     */
    private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (DfuBaseService.BROADCAST_PROGRESS.equals(action)) {
                final int percent = intent.getIntExtra(DfuBaseService.EXTRA_DATA, 0);
                final int currentPart = intent.getIntExtra(DfuBaseService.EXTRA_PART_CURRENT, 1);
                final int totalParts = intent.getIntExtra(DfuBaseService.EXTRA_PARTS_TOTAL, 1);
                onProgress(percent, currentPart, totalParts, false);
            } else if (DfuBaseService.BROADCAST_ERROR.equals(action)) {
                int error = intent.getIntExtra(DfuBaseService.EXTRA_DATA, 0);
                // The error code travels in the state argument. With error set, the default branch
                // ends the update of the device.
                onProgress(error, 0, 0, true);
                // Removes the DFU service's notification 200 ms after the error, not at once.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((NotificationManager) (getSystemService(NOTIFICATION_SERVICE))).cancel(DfuBaseService.NOTIFICATION_ID);
                    }
                }, 200);
            }
        }
    };

    /**
     * The result is set first. abortUpdate then clears the device link and restarts the control
     * before the screen closes.
     */
    public void finishOk() {
        setResult(RESULT_OK);
        abortUpdate();
        finish();
    }

    /**
     * The control is paused while the dialog is shown, and any dismissal unpauses it. Yes stops
     * the control. No does nothing beyond the dismissal. While paused is true, showMessage won't
     * open the dialog a second time.
     */
    public void showFirmwareFailure() {
        app.service.deviceListener.control.paused = true;
        new ConfirmationDialog(this, R.string.FirmwareUpdateFailedMessage, R.string.Yes, R.string.No_) {
            @Override
            public void onDismissed() {
                app.service.deviceListener.control.paused = false;
            }

            @Override
            public void onPositiveClick() {
                app.service.deviceListener.control.stop();
            }

            @Override
            public void onNegativeClick() {

            }
        };
    }

    public void refreshStatus() {
        // Does nothing without a bound service. Mode 3 changes only the button and the bar, so it
        // keeps whatever message and percent were shown before.
        if (app.service != null) {
            // control modes: 0/1 initialising, 2 connecting, 3 and 4 activating, 5 finished
            switch (app.service.deviceListener.control.mode) {
                case 0:
                case 1: {
                    restartButton.setText(R.string.Activating);
                    percentView.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    messageView.setText(R.string.Initialising);
                    break;
                }
                case 2: {
                    restartButton.setText(R.string.Activating);
                    percentView.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    messageView.setText(R.string.ConnectingDots);
                    break;
                }
                case 3: {
                    restartButton.setText(R.string.Activating);
                    progressBar.setVisibility(View.VISIBLE);
                    break;
                }
                case 4: {
                    restartButton.setText(R.string.Activating);
                    progressBar.setVisibility(View.VISIBLE);
                    messageView.setText(R.string.dfu_status_uploading);
                    // Control.count drives both the bar and the percent text. For example, a count
                    // of 40 fills the bar to 40 and formats 40 into the progress string.
                    progressBar.setProgress(app.service.deviceListener.control.count);
                    percentView.setVisibility(View.VISIBLE);
                    percentView.setText(getString(R.string.progress, app.service.deviceListener.control.count));
                    break;
                }
                case 5: {
                    percentView.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    // In mode 5, running decides the outcome. Still running shows success and
                    // Continue. Stopped shows failure and Restart.
                    if (app.service.deviceListener.control.running) {
                        restartButton.setText(R.string.CONTINUE);
                        messageView.setText(R.string.ActivateSuccess);
                    } else {
                        restartButton.setText(R.string.Restart);
                        messageView.setText(R.string.ActivateFailure);
                    }
                    break;
                }

            }
        }
    }

    protected void abortUpdate() {
        // The link is cleared before the control restarts, so the restart doesn't run against the
        // old link.
        if (app.service != null) {
            app.service.deviceListener.assignLink(null, 0);
            app.service.deviceListener.control.start();
        }
    }


    /**
     * State holds a PROGRESS_ constant, an upload percent, or an error code when error is true.
     */
    public void onProgress(int state, int currentPart, int totalParts, boolean error) {
        switch (state) {
            case DfuBaseService.PROGRESS_STARTING: {
                messageView.setText(R.string.dfu_status_starting);
                break;
            }
            case DfuBaseService.PROGRESS_CONNECTING: {
                messageView.setText(R.string.dfu_status_connecting);
                break;
            }
            case DfuBaseService.PROGRESS_VALIDATING: {
                messageView.setText(R.string.dfu_status_validating);
                break;
            }

            case DfuBaseService.PROGRESS_DISCONNECTING: {
                messageView.setText(R.string.dfu_status_disconnecting);
                break;
            }

            case DfuBaseService.PROGRESS_COMPLETED: {
                messageView.setText(R.string.dfu_status_completed);
                // With a service, the control is re-enabled only if no error came with the
                // completion. Without one, only the notification is cleared.
                if (app.service != null) {
                    app.service.deviceListener.control.setEnabled(!error);
                }else{
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((NotificationManager)(getSystemService(NOTIFICATION_SERVICE))).cancel(DfuBaseService.NOTIFICATION_ID);
                        }
                    }, 200);
                }
                break;
            }
            case DfuBaseService.PROGRESS_ABORTED: {
                messageView.setText(R.string.dfu_status_aborted);
                if (app.service != null) {
                    app.service.deviceListener.control.setEnabled(false);
                }else{
                    Handler mHandler = new Handler();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            (((NotificationManager) (getSystemService(NOTIFICATION_SERVICE)))).cancel(DfuBaseService.NOTIFICATION_ID);
                        }
                    }, 200);
                }
                break;
            }
            default: {
                if (!error) {
                    ServiceApp s = app.service;
                    // With a service, the percent goes to control.setMode and the text here is
                    // left unchanged. Only without a service is the text set, naming the part when
                    // there are several: currentPart 2 and totalParts 3 give the "part 2 of 3"
                    // message.
                    if (s != null) {
                        s.deviceListener.control.setMode(state);
                    } else {
                        if (totalParts > 1) {
                            messageView.setText(getString(R.string.dfu_status_uploading_part, currentPart, totalParts));
                        } else {
                            messageView.setText(R.string.dfu_status_uploading);
                        }
                    }
                } else if (app.service != null) {
                    // A DFU error ends the device's update as an abort does.
                    app.service.deviceListener.control.setEnabled(false);
                }
            }

        }
    }

    @Override
    public void showMessage(IntBitSet events, Object data) {
        super.showMessage(events, data);
        // Mode 5 with the control neither running nor paused is a failed finish, so the dialog
        // opens. Because the dialog sets paused, later events don't open another one while it is
        // showing.
        if (events.contains(58)) {
            refreshStatus();
            ControlBase c = app.service.deviceListener.control;
            if (c.mode == 5 && c.running == false && c.paused == false) {
                showFirmwareFailure();
            }
        }
    }


    @Override
    protected ActivityState createState() {
        // Must return a DfuUiState, because initState casts the base class's result to that type.
        return new DfuUiState();
    }

    @Override
    protected void onPostInit() {
        super.onPostInit();
        refreshStatus();
        // The first pass after creation pauses the control instead of checking. onResume consumes
        // the same flag when the service is already bound, so pause runs only once.
        if (state.resumePending) {
            state.resumePending = false;
            app.service.deviceListener.control.pause();
        } else {
            checkState();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_dfu);
        // Forces checkState to look at the paused flag once the service is available.
        state.needsCheck = true;
        percentView = findViewById(R.id.tvPercent);
        messageView = findViewById(R.id.tvText);
        progressBar = findViewById(R.id.pbProgress);
        restartButton = findViewById(R.id.buRestart);
        // Without a bound service the views keep their layout defaults until onPostInit or an
        // event refreshes them.
        if (app.service != null) {
            refreshStatus();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
        // After a pause, the next resume checks again whether a failure dialog is needed.
        state.needsCheck = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (state.resumePending && app.service != null) {
            state.resumePending = false;
            app.service.deviceListener.control.pause();
        }

        final IntentFilter filter = new IntentFilter();
        filter.addAction(DfuBaseService.BROADCAST_PROGRESS);
        filter.addAction(DfuBaseService.BROADCAST_ERROR);
        // Log broadcasts are registered, but the receiver acts on no actions other than progress
        // and error.
        filter.addAction(DfuBaseService.BROADCAST_LOG);
        LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver, filter);
        checkState();
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (restartButton != null) {
            restartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ServiceApp s = app.service;
                    // Clicks count only once the control has reached mode 5. In any other mode
                    // they are ignored.
                    if (s != null && s.deviceListener.control.mode == 5) {
                        finishOk();
                    }
                }
            });
        }
    }


    @Override
    protected ActivityState initState() {
        // Keeps the typed state in the field that the rest of this class reads.
        state = (DfuUiState) super.initState();
        return state;
    }

    protected void checkState() {
        // The flag is cleared only when a service is bound, so without one the check is retried on
        // the next resume or post-init.
        if (state.needsCheck) {
            ServiceApp s = app.service;
            if (s != null) {
                state.needsCheck = false;
                if (s.deviceListener.control.paused) {
                    showFirmwareFailure();
                }
            }
        }
    }


    /**
     * Flags that DfuUiState adds to the battery-warning state. Both start true, so the first run
     * pauses the control and then checks its paused state.
     */
    public static class DfuUiState extends BatteryWarningActivity.BatteryWarningState {
        public boolean resumePending = true;
        public boolean needsCheck = true;
    }
}
