/*
 * Runs command 11 with a manual pause before sending. begin moves the step from state 1 to state 2
 * and stops there, and resumeRun moves it from 2 to 101. Only from state 101 does launch switch to
 * state 3 and send the command on a background thread, and then call onDone to schedule the send
 * timeout. State changes go out as app event 75.
 */
package com.dev.biorower.app.calibration;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.app.calibration.session.DualSession;

/**
 * Calibration step with command code 11. After {@link #begin} the step
 * waits in state 2 until {@link #resumeRun()} moves it to state 101,
 * from which {@link #launch()} sends the command.
 */
public class SendStep extends DualSession {
    public SendStep(BiorowerApp _app) {
        super(_app);
    }

    @Override
    public void begin(boolean first, boolean second) {
        // This only records the flags and waits; it does not launch.
        if (state == 1) {
            useFirst = first;
            useSecond = second;
            state = 2;
            onStateChanged();
        }
    }

    @Override
    public byte getCode() {
        return 11;
    }

    @Override
    public void onFinish() {
        app.service.deviceListener.cancelSendTimeout();
    }

    @Override
    public void onDone() {
        app.service.deviceListener.scheduleSendTimeout();
    }

    @Override
    public void onStateChanged() {
        app.dispatchEvent(new int[]{75});
    }

    @Override
    public void launch() {
        if (state == 101) {
            firstDone = false;
            // When the second sensor is not in use, it counts as already done, so only the first
            // reply is awaited.
            secondDone = !useSecond;
            state = 3;

            Thread thread = new Thread() {
                @Override
                public void run() {
                    // The target depends on the flags: with useFirst set the command goes to the
                    // active device; with only useSecond set it is broadcast; with neither set it
                    // goes to the primary.
                    if (useFirst) {
                        app.service.deviceListener.sendToActive(getCode());
                    } else if (useSecond)
                        app.service.deviceListener.broadcastByte(getCode());
                    else
                        app.service.deviceListener.sendToPrimary(getCode());

                    onDone();
                }
            };
            thread.start();

            onStateChanged();
        }
    }

    public void resumeRun() {
        // Any state other than 2 makes this call do nothing.
        if (state == 2) {
            state = 101;
            onStateChanged();
        }
    }
}
