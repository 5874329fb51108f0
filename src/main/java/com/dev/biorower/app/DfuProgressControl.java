/*
 * Maps FirmwareUpdater states and the DFU screen's calls onto the mode, count, running and paused
 * fields inherited from ControlBase. Every change of the first three goes through update, which
 * writes them together and dispatches event 58 only when something differed, so repeated identical
 * states cause no extra dispatch. FirmwareUpdater drives the control through event 68; the screen
 * drives it through setMode, setEnabled, start, stop and pause.
 */
package com.dev.biorower.app;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.util.IntBitSet;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Progress of the firmware update (DFU) as ActivityBLEDFU shows it. It follows FirmwareUpdater
 * (event 68) and the DFU library progress the screen passes on, and dispatches event 58 whenever
 * mode, count or running change.
 * Modes: 0 idle and 1 downloading (initialising), 2 looking for and connecting to the bootloader,
 * 3 activating (DFU started), 4 uploading (count = percent), 5 finished (running = succeeded).
 * paused is set by the screen while its failure dialog shows.
 */
public class DfuProgressControl extends ControlBase {

    public DfuProgressControl(BiorowerApp app) {
        super(app);
    }

    @Override
    public void onEvent(IntBitSet events, Object data) {
        // Only event 68 is handled, and the state is read from the shared updater at dispatch
        // time, not from data.
        if (events.contains(68)) {
            FirmwareUpdater updater = app.service.deviceListener.firmwareUpdater;
            switch (updater.state) {
                case FirmwareUpdater.STATE_IDLE:
                    // Returning to idle keeps running as it was; only mode and count are cleared.
                    update(0, 0, running);
                    break;
                case FirmwareUpdater.STATE_CONNECTING:
                case FirmwareUpdater.STATE_CONNECTED:
                    // Connecting to the device counts as initialising (mode 1), with no progress
                    // yet.
                    update(1, 0, true);
                    break;
                case FirmwareUpdater.STATE_SCANNING:
                case FirmwareUpdater.STATE_DFU_CONNECTING:
                case FirmwareUpdater.STATE_DFU_CONNECTED:
                    // Scanning and every bootloader connection stage collapse into mode 2.
                    update(2, 0, true);
                    break;
                case FirmwareUpdater.STATE_DFU_STARTED:
                    // Status messages of a running DFU come as event 68 too: the upload percentage
                    // of mode 4 is kept.
                    if (mode != 3 && mode != 4) {
                        update(3, 0, true);
                    }
                    break;
                case FirmwareUpdater.STATE_ERROR:
                    // Error code 1 is how the updater ends after its last device: success.
                    update(5, count, updater.errorCode == FirmwareUpdater.ERR_UNKNOWN);
                    break;
            }
        }
    }

    /**
     * Takes a DFU progress value that has no named state: a percentage means uploading (mode 4,
     * count = percent), the others (the bootloader's DFU mode being enabled) mean activating.
     */
    @Override
    public void setMode(int newMode) {
        // Any non-negative value is a percentage, e.g. 42 gives mode 4 with count 42; negative
        // values fall back to mode 3 with count 0.
        if (newMode >= 0) {
            update(4, newMode, true);
        } else {
            update(3, 0, true);
        }
    }

    /**
     * The DFU of the current device completed (true) or was aborted (false). FirmwareUpdater is
     * told and goes on with its next device or ends (event 68); without an updater waiting for
     * it the control finishes at once.
     */
    @Override
    public void setEnabled(boolean enabled) {
        FirmwareUpdater updater = app.service.deviceListener.firmwareUpdater;
        if (updater.state == FirmwareUpdater.STATE_DFU_STARTED) {
            // Only while a DFU is running is the result handed to the updater, whose next state
            // then arrives as event 68.
            updater.onConfirm(enabled);
        } else {
            update(5, count, enabled);
        }
    }

    /**
     * Continues after the end (CONTINUE / RESTART): a failed update is restarted at the stage that
     * failed, a finished one leaves the control idle. An update in progress is left alone.
     */
    @Override
    public void start() {
        if (mode == 5) {
            boolean failed = !running;
            // paused is cleared before update, so the event 58 that follows already sees it
            // released.
            paused = false;
            update(0, 0, true);
            if (failed) {
                // The retry starts after the control is back at mode 0, so the updater's next
                // event 68 moves it forward from idle.
                app.service.deviceListener.firmwareUpdater.retry();
            }
        }
    }

    /**
     * Gives the update up: a DFU still running is aborted (the library's abort broadcast) and
     * FirmwareUpdater ends with ERR_DFU_ABORTED; the control ends without success.
     */
    @Override
    public void stop() {
        FirmwareUpdater updater = app.service.deviceListener.firmwareUpdater;
        if (updater.state == FirmwareUpdater.STATE_DFU_STARTED) {
            Intent abort = new Intent(DfuBaseService.BROADCAST_ACTION);
            abort.putExtra(DfuBaseService.EXTRA_ACTION, DfuBaseService.ACTION_ABORT);
            // The abort is sent as a local broadcast carrying the library's abort action.
            LocalBroadcastManager.getInstance(app).sendBroadcast(abort);
            // The updater is told of the failure directly too, without waiting for the library to
            // report the abort.
            updater.onConfirm(false);
        }
        // Runs in every state, so stop also ends an update that has not reached the DFU stage yet.
        update(5, count, false);
    }

    /**
     * Called when the screen first shows: a failed update is held (paused) until the user has
     * answered the failure question, which the screen then asks; otherwise nothing is held.
     */
    @Override
    public void pause() {
        // For example mode 5 with running false sets paused true; any other mode, or a success,
        // clears it.
        paused = mode == 5 && !running;
    }

    protected void update(int newMode, int newCount, boolean nowRunning) {
        boolean changed;
        synchronized (this) {
            // The comparison and the three writes share one lock, so two concurrent updates cannot
            // interleave them.
            changed = mode != newMode || count != newCount || running != nowRunning;
            mode = newMode;
            count = newCount;
            running = nowRunning;
        }
        // Dispatched outside the lock: listeners run while the dispatcher holds its own lock.
        if (changed) {
            app.dispatchEvent(58);
        }
    }
}
