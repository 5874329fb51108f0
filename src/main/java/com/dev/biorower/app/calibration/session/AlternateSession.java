/*
 * Runs DualSession's flow but requires version-2 readiness. When useFirst is set the active link
 * must be V2; otherwise isV2Ready is asked about useSecond. Sending and step tracking are
 * inherited from DualSession.
 */
package com.dev.biorower.app.calibration.session;

import com.dev.biorower.BiorowerApp;

public class AlternateSession extends DualSession {
    public AlternateSession(BiorowerApp app) {
        super(app);
    }

    @Override
    public void begin(boolean first, boolean second) {
        if (state != 1) return;
        useFirst = first;
        useSecond = second;
        state = 2;
        // When ready, launch moves on from state 2 at once; otherwise the session waits in state 2
        // until check.
        if (useFirst ? app.service.deviceListener.isActiveLinkV2() : app.service.deviceListener.isV2Ready(useSecond)) {
            launch();
        } else onStateChanged();
    }

    @Override
    public void check() {
        if (state != 2) return;
        if (useFirst ? app.service.deviceListener.isActiveLinkV2() : app.service.deviceListener.isV2Ready(useSecond)) launch();
        else {
            state = 4;
            onStateChanged();
        }
    }
}
