package com.dev.biorower.app.calibration;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.app.calibration.session.AlternateSession;

/**
 * Calibration step: span calibration (command code 28).
 */
public class SpanStep extends AlternateSession {
    public SpanStep(BiorowerApp _app) {
        super(_app);
    }

    @Override
    public byte getCode() {
        return 28;
    }

    /**
     * Finish and done go to the listener's span hooks; every state change is reported through app event 81
     * instead.
     */
    @Override
    public void onFinish() {
        app.service.deviceListener.cancelPrimaryTimeout();
    }

    @Override
    public void onDone() {
        app.service.deviceListener.schedulePrimaryTimeout();
    }

    @Override
    public void onStateChanged() {
        app.dispatchEvent(new int[]{81});
    }
}
