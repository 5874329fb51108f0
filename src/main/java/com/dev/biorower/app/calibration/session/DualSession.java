/*
 * Adds a choice of target to the session. With useFirst the byte goes to the active link;
 * otherwise it is broadcast when useSecond is set, or sent to the primary device. The command
 * completes with true only after recordStep has reported every needed step. begin stores the
 * target flags and launches at once when the target is ready; otherwise it waits in state 2 for
 * check.
 */
package com.dev.biorower.app.calibration.session;

import com.dev.biorower.BiorowerApp;

public class DualSession extends BaseSession {

    public boolean useFirst = false;
    public boolean useSecond = true;
    public boolean firstDone;
    public boolean secondDone;

    public DualSession(BiorowerApp app) {
        super(app);
    }

    public void begin(boolean first, boolean second) {
        if (state != 1) return;
        useFirst = first;
        useSecond = second;
        state = 2;
        if (useFirst ? app.service.deviceListener.isActiveLinkConnected() : app.service.deviceListener.isPrimaryReady(useSecond)) {
            launch();
        } else onStateChanged();
    }

    public void startFirst() {
        begin(true, false);
    }

    /**
     * With useSecond false, launch already marks the second step done, so recordStep(0) completes
     * the session. With useSecond true, both step 0 and step 1 are needed, in either order. Other
     * step numbers change nothing.
     */
    public boolean recordStep(int step) {
        if (state != 3) return false;
        if (useFirst) {
            // The active-link path needs no separate steps, so any report completes it.
            firstDone = secondDone = true;
        } else if (step == 0) firstDone = true;
        else if (step == 1) secondDone = true;
        if (firstDone && secondDone) return complete(true);
        return false;
    }

    public void startAlt(boolean second) {
        begin(false, second);
    }

    @Override
    public void check() {
        if (state != 2) return;
        if (useFirst ? app.service.deviceListener.isActiveLinkConnected() : app.service.deviceListener.isPrimaryReady(useSecond)) launch();
        else {
            state = 4;
            onStateChanged();
        }
    }

    @Override
    public void launch() {
        if (state != 2) return;
        firstDone = false;
        // The second step counts as done from the start when it is not used.
        secondDone = !useSecond;
        state = 3;
        new Thread() {
            @Override
            public void run() {
                if (useFirst) app.service.deviceListener.sendToActive(getCode());
                else if (useSecond) app.service.deviceListener.broadcastByte(getCode());
                else app.service.deviceListener.sendToPrimary(getCode());
                onDone();
            }
        }.start();
        onStateChanged();
    }
}
