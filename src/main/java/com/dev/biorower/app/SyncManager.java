/*
 * Controller with no state or behaviour of its own; construction only hands the app to
 * BaseController.
 */
package com.dev.biorower.app;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.util.IntBitSet;

/**
 * Sync controller held by DeviceController (syncManager). It is registered like the others
 * and takes no action on any event.
 */
public class SyncManager extends BaseController {

    public SyncManager(BiorowerApp app) {
        super(app);
    }

    @Override
    public void onEvent(IntBitSet events, Object arg) {

    }
}
