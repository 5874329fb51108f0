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
     * Finish and done go to the listener's zero-point hooks; every state change is reported through app event
     * 80 instead.
     */
    @Override
    public void onFinish() {
        app.service.deviceListener.cancelLinkTimeout();
    }

    @Override
    public void onDone() {
        app.service.deviceListener.scheduleLinkTimeout();
    }

    @Override
    public void onStateChanged() {
        app.dispatchEvent(new int[]{80});
    }
}
