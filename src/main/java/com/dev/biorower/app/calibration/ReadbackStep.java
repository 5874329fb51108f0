package com.dev.biorower.app.calibration;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.app.calibration.session.DualSession;

/**
 * Calibration step: reads back calibration values (command code 18).
 */
public class ReadbackStep extends DualSession {
    public ReadbackStep(BiorowerApp _app) {
        super(_app);
    }

    @Override
    public byte getCode() {
        return 18;
    }

    /**
     * Finish and done go to the listener's readback hooks; every state change is reported through app event
     * 79 instead.
     */
    @Override
    public void onFinish() {
        app.service.deviceListener.cancelStopTimeout();
    }

    @Override
    public void onDone() {
        app.service.deviceListener.scheduleStopTimeout();
    }

    @Override
    public void onStateChanged() {
        app.dispatchEvent(new int[]{79});
    }
}
