/*
 * Controller that tears down every link held by the service's DeviceController in one call and
 * ignores all events.
 */
package com.dev.biorower.app;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.util.IntBitSet;

/**
 * Drops every device link at once: the sensor links (primary, secondary, active) and the
 * heart-rate belt link.
 */
public class DeviceLinkManager extends BaseController {

    public DeviceLinkManager(BiorowerApp app) {
        super(app);
    }

    @Override
    public void onEvent(IntBitSet events, Object arg) {

    }

    public void disconnect() {
        DeviceController controller = app.service.deviceListener;
        // Slots 0, 1 and 2 each get a null link through the same call, then the raw connection is
        // detached with null.
        controller.assignLink(null, 0);
        controller.assignLink(null, 1);
        controller.assignLink(null, 2);
        controller.attachRawConnection(null);
    }
}
