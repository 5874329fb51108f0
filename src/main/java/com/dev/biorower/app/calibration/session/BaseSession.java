/*
 * Runs a one-byte device command as a state machine: 1 after reset, 2 while waiting for the
 * device, 3 once the command is launched, 4 when finished. start4 and check launch only when the
 * active link is connected; otherwise check ends in state 4 with result still false. launch sends
 * getCode() on a new thread, and complete moves state 3 to 4 while storing the result. Subclasses
 * override the hooks and the readiness test.
 */
package com.dev.biorower.app.calibration.session;

import com.dev.biorower.BiorowerApp;

public class BaseSession {
    public BiorowerApp app;
    public int state;
    public boolean result;

    public BaseSession(BiorowerApp app) {
        this.app = app;
        reset();
    }

    public void start4() {
        if (state != 1) return;
        state = 2;
        if (app.service.deviceListener.isActiveLinkConnected()) launch();
        else onStateChanged();
    }

    /**
     * Accepted only in state 3. onFinish runs before state becomes 4, so it still sees state 3.
     */
    public boolean complete(boolean input) {
        if (state != 3) return false;
        result = input;
        onFinish();
        state = 4;
        onStateChanged();
        return true;
    }

    public void onFinish() {
    }

    public void reset() {
        state = 1;
        result = false;
    }

    public void onStateChanged() {
    }

    public void restart() {
        reset();
    }

    public void check() {
        if (state != 2) return;
        if (app.service.deviceListener.isActiveLinkConnected()) launch();
        else {
            state = 4;
            onStateChanged();
        }
    }

    public void launch() {
        if (state != 2) return;
        state = 3;
        new Thread() {
            @Override
            public void run() {
                // onDone runs on this background thread after the send, not on the caller's
                // thread.
                app.service.deviceListener.sendToActive(getCode());
                onDone();
            }
        }.start();
        // Runs on the caller's thread right after the thread starts, so listeners can see state 3
        // before the byte is sent.
        onStateChanged();
    }

    public void onDone() {
    }

    public byte getCode() {
        return 0;
    }

    public boolean tryComplete() {
        return state == 3 && complete(true);
    }
}
