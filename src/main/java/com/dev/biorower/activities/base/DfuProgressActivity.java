/*
 * Forwards progress and error broadcasts from the Nordic DFU service to firmwareUpdater on
 * deviceListener. The receiver is registered in onResume and removed in onPause, so updates arrive
 * only while the activity is in the foreground. In updateProgress, negative codes are service
 * states that show status text or end the update, and positive codes are upload percentages. When
 * the update ends, notification 283 is cancelled after a 200 ms delay.
 */
package com.dev.biorower.activities.base;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dev.biorower.R;

import no.nordicsemi.android.error.GattError;

public class DfuProgressActivity extends BatteryWarningActivity {
    private final BroadcastReceiver dfuReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The extras default to 0 for progress and 1 for the part counters; updateProgress
            // does not use part or total.
            if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS".equals(action)) {
                final int progress = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);
                final int part = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_PART_CURRENT", 1);
                final int total = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_PARTS_TOTAL", 1);
                updateProgress(progress, part, total, false);
            } else if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR".equals(action)) {
                final int errCode = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);
                // The error code is passed as progress with error set, so it reaches the default
                // branch unless it matches one of the negative cases.
                updateProgress(errCode, 0, 0, true);
                // Cancels notification 283 on the main looper 200 ms later rather than
                // immediately.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NotificationManager nMgr = (NotificationManager)getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                        nMgr.cancel(283);
                    }
                }, 200);
            }
        }
    };

    public void updateProgress(int progress, int part, int total , boolean error) {
        String msg = "";
        if (error)
            msg = GattError.parse(progress) + " (" + (progress & ~0x3000) + ")";
        // negative values are DFU states, positive ones an upload percentage
        switch (progress) {
            // Both -1 and -2 show the connecting text. Codes -3 and 0 without an error fall to
            // default and change nothing, because only positive values are shown.
            case -1:
            case -2:
                this.app.service.deviceListener.firmwareUpdater.showMessage(R.string.dfu_status_connecting);
                break;
            case -4:
                this.app.service.deviceListener.firmwareUpdater.showMessage(R.string.dfu_status_validating);
                break;
            case -5:
                this.app.service.deviceListener.firmwareUpdater.showMessage(R.string.dfu_status_disconnecting);
                break;
            case -6:
                // -6 ends the update and reports success unless this call came from an error
                // broadcast.
                this.app.service.deviceListener.firmwareUpdater.onConfirm(!error);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NotificationManager nMgr = (NotificationManager)getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                        nMgr.cancel(283);
                    }
                }, 200);
                break;
            case -7:
                // -7 always ends the update as failed.
                this.app.service.deviceListener.firmwareUpdater.onConfirm(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NotificationManager nMgr = (NotificationManager)getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                        nMgr.cancel(283);
                    }
                }, 200);
                break;
            default:
                if(error) {
                    // The masked number clears bits 12 and 13, so an error of 0x3005 yields the
                    // parsed text followed by " 5".
                    this.app.service.deviceListener.firmwareUpdater.setLabel(GattError.parse(progress) + " " + (progress & ~0x3000));
                    this.app.service.deviceListener.firmwareUpdater.onConfirm(false);
                } else if (progress > 0) {
                    // For example, progress 42 shows as "42%".
                    this.app.service.deviceListener.firmwareUpdater.setStatusMessage(String.valueOf(progress) + "%");
                }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregister DFU receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dfuReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        final IntentFilter filter = new IntentFilter();
        filter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS");
        filter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR");
        // onReceive handles only the progress and error actions, so log broadcasts received here
        // have no effect.
        filter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_LOG");
        // register receiver for DFU service updates
        LocalBroadcastManager.getInstance(this).registerReceiver(dfuReceiver, filter);
    }
}
