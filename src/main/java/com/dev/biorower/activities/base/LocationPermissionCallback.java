/*
 * Handles the location step of a chained permission request started by
 * PermissionActivity.checkPermissions. If location is granted and storage was also asked for, it
 * starts a StoragePermissionCallback. onGranted therefore runs only after every requested
 * permission is granted.
 */
package com.dev.biorower.activities.base;

import android.Manifest;
import android.app.Activity;

import com.dev.biorower.app.PermissionRequester;

class LocationPermissionCallback extends PermissionRequester {
    final boolean needsStorage;
    final Runnable onGranted;
    final PermissionActivity outer;

    LocationPermissionCallback(PermissionActivity outer, String[] permissions, Activity activity, boolean needsStorage, Runnable onGranted) {
        super(permissions, activity);
        this.outer = outer;
        this.needsStorage = needsStorage;
        this.onGranted = onGranted;
    }

    @Override
    public void onPermissionsResult(boolean allGranted) {
        // Cleared first so permissionState.requester always points at the request still waiting;
        // after a denial it stays null and onGranted never runs.
        outer.permissionState.requester = null;
        if (allGranted) {
            if (needsStorage) {
                // The storage step keeps this object so it can reach outer and onGranted once its
                // own result arrives.
                outer.permissionState.requester = new StoragePermissionCallback(this, new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, outer.activity);
                outer.permissionState.requester.requestPermissions();
            } else
                onGranted.run();
        }
    }
}
