package com.dev.biorower.app.calibration;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.app.calibration.session.AlternateSession;

/**
 * Calibration step: zero-point calibration (command code 26).
 */
public class ZeroPointStep extends AlternateSession {
    public ZeroPointStep(BiorowerApp _app) {
        super(_app);
    }

    @Override
    public byte getCode() {
        return 26;
    }

    /**
     * Finish and done go to the listener's zero-point hooks; failure is reported through app event
     * 80 instead.
     */
    @Override
    public void onFinish() {
        app.service.deviceListener.zeroPointFinish();
    }

    @Override
    public void onDone() {
        app.service.deviceListener.zeroPointDone();
    }

    @Override
    public void onFail() {
        app.dispatchEvent(new int[]{80});
    }
}
