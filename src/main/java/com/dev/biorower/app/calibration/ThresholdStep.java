package com.dev.biorower.app.calibration;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.app.calibration.session.BaseSession;

/**
 * Calibration step: threshold setting (command code -18).
 */
public class ThresholdStep extends BaseSession {
    public double offset;

    public ThresholdStep(BiorowerApp _app) {
        super(_app);
    }

    @Override
    public byte getCode() {
        // As an unsigned byte, -18 is 238 (0xEE). Failure is reported through app event 86.
        return -18;
    }

    @Override
    public void onFinish() {
        app.service.deviceListener.thresholdFinish();
    }

    @Override
    public void onDone() {
        app.service.deviceListener.thresholdDone();
    }

    @Override
    public void onFail() {
        app.dispatchEvent(new int[]{86});
    }
}
