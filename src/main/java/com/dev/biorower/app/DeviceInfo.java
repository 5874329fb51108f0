/*
 * Holds a device state code and a ByteFilter session as public fields.
 */
package com.dev.biorower.app;

import com.dev.biorower.util.ByteFilter;

public class DeviceInfo {

    public int state;
    public ByteFilter session;

    public void release() {
        throw null;
    }

    public boolean attach(Placeholder sessionLink) {
        throw null;
    }

}
