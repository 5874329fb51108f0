/*
 * Follows BaseSession's flow, but start4 and check launch only when the active link is version 2.
 * Otherwise start4 waits in state 2, and check ends the session in state 4.
 */
package com.dev.biorower.app.calibration.session;

import com.dev.biorower.BiorowerApp;

public class SimpleSession extends BaseSession {
    public SimpleSession(BiorowerApp app) {
        super(app);
    }

    @Override
    public void start4() {
        if (state != 1) return;
        state = 2;
        if (app.service.deviceListener.isActiveLinkV2()) launch();
        else onStateChanged();
    }

    @Override
    public void check() {
        if (state != 2) return;
        if (app.service.deviceListener.isActiveLinkV2()) launch();
        else {
            state = 4;
            onStateChanged();
        }
    }
}
