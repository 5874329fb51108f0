/*
 * Requests location and/or storage permissions and runs a callback once they are granted. The
 * active PermissionRequester is kept in permissionState, and onRequestPermissionsResult forwards
 * results to it. With flags 1 | 2 = 3, location is requested first and storage only after location
 * is granted.
 */
package com.dev.biorower.activities.base;

import android.Manifest;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.dev.biorower.app.PermissionRequester;

public class PermissionActivity extends MessageActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    public static int FLAG_STORAGE = 2, FLAG_LOCATION = 1;
    protected PermissionState permissionState;

    public void checkPermissions(int flags, final Runnable onGranted) {
        boolean needsLocation = (flags & FLAG_LOCATION) != 0,
                needsStorage = (flags & FLAG_STORAGE) != 0;
        // With no flags set, onGranted runs at once, on the caller's thread.
        if (!needsLocation && !needsStorage)
            onGranted.run();
        else {
            if (needsLocation) {
                permissionState.requester = new LocationPermissionCallback(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        activity, needsStorage, onGranted);
            } else {
                // Storage alone asks for read and write together; a denial ends the request
                // without running onGranted.
                permissionState.requester = new PermissionRequester(new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, activity) {
                    @Override
                    public void onPermissionsResult(boolean allGranted) {
                        // Clearing before the callback lets onGranted start a new request without
                        // it being overwritten.
                        permissionState.requester = null;
                        if (allGranted)
                            onGranted.run();
                    }
                };
            }
            permissionState.requester.requestPermissions();
        }
    }

    @Override
    protected ActivityState createState() {
        return new PermissionState();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Results that arrive when no request is pending are ignored.
        if (permissionState.requester != null)
            permissionState.requester.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected ActivityState initState() {
        permissionState = (PermissionState) super.initState();
        return permissionState;
    }

    public static class PermissionState extends BaseGuideActivity.BasePaceState {
        public PermissionRequester requester = null;
    }
}
