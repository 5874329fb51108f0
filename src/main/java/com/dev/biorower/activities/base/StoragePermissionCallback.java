/*
 * Final step of the location-then-storage chain. It clears the outer activity's pending requester
 * and runs the original onGranted only if storage was granted.
 */
package com.dev.biorower.activities.base;

import android.app.Activity;

import com.dev.biorower.app.PermissionRequester;

class StoragePermissionCallback extends PermissionRequester {
    final LocationPermissionCallback locationCallback;

    StoragePermissionCallback(LocationPermissionCallback locationCallback, String[] permissions, Activity activity) {
        super(permissions, activity);
        this.locationCallback = locationCallback;
    }

    @Override
    public void onPermissionsResult(boolean allGranted) {
        // Reaches the activity through the location callback's outer field, so the two steps share
        // one requester slot.
        locationCallback.outer.permissionState.requester = null;
        if (allGranted)
            locationCallback.onGranted.run();
    }
}
