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
        // As an unsigned byte, -18 is 238 (0xEE). State changes are reported through app event 86.
        return -18;
    }

    @Override
    public void onFinish() {
        app.service.deviceListener.cancelThresholdTimeout();
    }

    @Override
    public void onDone() {
        app.service.deviceListener.scheduleThresholdTimeout();
    }

    @Override
    public void onStateChanged() {
        app.dispatchEvent(new int[]{86});
    }
}
