package com.dev.biorower.app.calibration;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.app.calibration.session.AlternateSession;

/**
 * Calibration step: gain calibration (command code 24).
 */
public class GainStep extends AlternateSession {
    public GainStep(BiorowerApp _app) {
        super(_app);
    }

    @Override
    public byte getCode() {
        return 24;
    }

    /**
     * Finish and done go to the listener's gain hooks; every state change is reported through app event 77
     * instead.
     */
    @Override
    public void onFinish() {
        app.service.deviceListener.cancelGainTimeout();
    }

    @Override
    public void onDone() {
        app.service.deviceListener.scheduleGainTimeout();
    }

    @Override
    public void onStateChanged() {
        app.dispatchEvent(new int[]{77});
    }
}
