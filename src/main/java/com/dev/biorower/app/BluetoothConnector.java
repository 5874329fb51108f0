/*
 * Built on BaseController with the app, it handles no events. Its only work is refresh, which acts
 * on the DeviceController's connector.
 */
package com.dev.biorower.app;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.util.IntBitSet;

/**
 * Keeps the background connector in step with the device mode and side. refresh() is called after
 * a mode or side change has dropped the links: the pending scan is aborted and the queued sensor
 * entries, which were resolved from the old mode's keys, are removed, so the next connect reads
 * the keys of the new mode.
 */
public class BluetoothConnector extends BaseController {

    public BluetoothConnector(BiorowerApp app) {
        super(app);
    }

    @Override
    public void onEvent(IntBitSet events, Object arg) {

    }

    public void refresh() {
        DeviceConnector connector = app.service.deviceListener.deviceConnector;
        // The pending scan is stopped first, and then the sensor queue is cleared.
        connector.reset();
        connector.removeSensorDevices();
    }
}
