package com.dev.biorower.app.calibration;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.app.calibration.session.DualSession;

/**
 * Calibration step: offset calibration (command code 13).
 */
public class OffsetStep extends DualSession {
    public OffsetStep(BiorowerApp _app) {
        super(_app);
    }

    @Override
    public byte getCode() {
        return 13;
    }

    /**
     * Finish and done go to the listener's offset hooks; every state change is reported through app event 76
     * instead.
     */
    @Override
    public void onFinish() {
        app.service.deviceListener.cancelSecondaryTimeout();
    }

    @Override
    public void onDone() {
        app.service.deviceListener.scheduleSecondaryTimeout();
    }

    @Override
    public void onStateChanged() {
        app.dispatchEvent(new int[]{76});
    }
}
