/*
 * Accepts every event notification and ignores it; the constructor only hands the app to
 * BaseController.
 */
package com.dev.biorower.app;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.util.IntBitSet;

/**
 * Fourth session-side controller of DeviceController (sessionD). It is registered like the others
 * and takes no action on any event.
 */
public class WorkoutSyncFlow extends BaseController {

    public WorkoutSyncFlow(BiorowerApp app) {
        super(app);
    }

    @Override
    public void onEvent(IntBitSet events, Object arg) {

    }
}
