/*
 * Firmware update service based on DfuBaseService whose notifications lead to ActivityBLEDFU.
 */
package com.dev.biorower.app;

import android.app.Activity;

import com.dev.biorower.activities.ActivityBLEDFU;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return ActivityBLEDFU.class;
    }
}
