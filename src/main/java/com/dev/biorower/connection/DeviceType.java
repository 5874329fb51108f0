/*
 * Marker type: any Listener can serve as a device type.
 */
package com.dev.biorower.connection;

import com.dev.biorower.comm.Listener;

public interface DeviceType extends Listener {
}
