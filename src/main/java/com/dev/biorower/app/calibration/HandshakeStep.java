/*
 * Runs a two-command exchange with the sensor. launch starts it from state 2: it switches to state
 * 3, then sends command 34 with one zero byte and command 38 on a background thread. After both
 * sends the thread calls onDone, which schedules the handshake timeout. Replies passed to
 * handleReply set one flag each, and once both have arrived in state 3 the step calls
 * complete(true). Finish cancels the timeout, and every state change is sent as app event 85.
 */
package com.dev.biorower.app.calibration;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.app.calibration.session.SimpleSession;

import java.util.ArrayList;

/**
 * Calibration step that sends two commands and completes once
 * both replies (codes 34 and 38) have been received.
 */
public class HandshakeStep extends SimpleSession {
    /**
     * samples, elapsed and finished are cleared by reset; the reply flags are cleared only by
     * launch.
     */
    public ArrayList<Double> samples;
    public boolean finished;
    public boolean gotFirstReply;
    public boolean gotSecondReply;
    public double elapsed;

    public HandshakeStep(BiorowerApp _app) {
        super(_app);
        samples = new ArrayList<Double>();
    }

    /**
     * Records a reply code; returns true when both replies have arrived
     * and the step was completed.
     */
    public boolean handleReply(byte code) {
        // Outside state 3 every reply is ignored. Codes other than 34 and 38 change nothing but
        // still reach the completion check.
        if (state == 3) {
            switch (code) {
                case 34:
                    gotFirstReply = true;
                    break;
                case 38:
                    gotSecondReply = true;
                    break;
            }

            // Order does not matter: 38 then 34 completes on the 34.
            if (gotFirstReply && gotSecondReply) {
                if (complete(true))
                    return true;
            }
        }

        return false;
    }

    @Override
    public void reset() {
        super.reset();
        // samples is assigned only after super() returns in the constructor, so this check covers
        // a reset before that.
        if (samples != null) {
            samples.clear();
        }
        elapsed = 0;
        finished = false;
    }

    @Override
    public void onFinish() {
        app.service.deviceListener.cancelHandshakeTimeout();
    }

    @Override
    public void onDone() {
        app.service.deviceListener.scheduleHandshakeTimeout();
    }

    @Override
    public void onStateChanged() {
        app.dispatchEvent(new int[]{85});
    }

    @Override
    public void launch() {
        if (state == 2) {
            gotFirstReply = false;
            gotSecondReply = false;
            // The state is set before the thread starts, so a reply that arrives while sending is
            // still accepted.
            state = 3;

            Thread thread = new Thread() {
                @Override
                public void run() {
                    app.service.deviceListener.sendToActive((byte) 34, new byte[]{0x00});
                    app.service.deviceListener.sendToActive((byte) 38);
                    // onDone runs only after both sends return, so the timeout starts once the
                    // commands are out.
                    onDone();
                }
            };

            thread.start();

            // This runs on the caller's thread and can fire before the background sends finish.
            onStateChanged();
        }
    }
}
