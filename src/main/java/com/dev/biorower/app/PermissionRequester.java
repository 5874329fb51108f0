/*
 * Tracks a fixed list of runtime permissions and asks the user only for those not yet granted. It
 * reports one combined result through onPermissionsResult, which an override supplies. The granted
 * flags are refreshed by getDeniedPermissions and again from the result of the request made under
 * code 10337.
 */
package com.dev.biorower.app;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionRequester implements ActivityCompat.OnRequestPermissionsResultCallback {

    public class PermissionState {

        public PermissionState(String str) {
            name = str;
            granted = false;
        }

        String name;
        boolean granted;
    }

    public PermissionState[] permissions;
    public android.app.Activity activity;

    public PermissionRequester(String[] names, Activity act) {
        activity = act;
        permissions = new PermissionState[names.length];
        for (int i = 0; i < permissions.length; ++i) {
            permissions[i] = new PermissionState(names[i]);
        }
    }

    /**
     * As a side effect, rewrites every granted flag from the current check. Two passes size the
     * array exactly, and it returns an empty array, not null, when nothing is denied.
     */
    public String[] getDeniedPermissions() {
        int count = 0;
        for (int i = 0; i < permissions.length; ++i) {

            permissions[i].granted = ContextCompat.checkSelfPermission(activity, permissions[i].name) == PackageManager.PERMISSION_GRANTED;

            if (!permissions[i].granted) {
                count++;
            }
        }
        String[] out = new String[count];
        if (count > 0) {

            int index = 0;

            for (int i = 0; i < permissions.length; ++i) {

                if (!permissions[i].granted) {

                    out[index] = permissions[i].name;
                    ++index;
                }
            }
        }

        return out;
    }

    public void onPermissionsResult(boolean granted) {
    }

    /**
     * Runs on a new thread, so onPermissionsResult(true) for the all-granted case is called off
     * the main thread.
     */
    public void requestPermissions() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                String[] permissions = getDeniedPermissions();
                if (permissions.length == 0) {
                    onPermissionsResult(true);
                } else {
                    ActivityCompat.requestPermissions(activity, permissions, 10337);
                }
            }
        };
        thread.start();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        // Other request codes are ignored; this method sees a result only if the activity's result
        // is passed on to it.
        if (requestCode == 10337) {

            // Names not in the tracked list are skipped. An empty result array leaves the flags
            // from the last check, so denied ones stay false.
            for (int i = 0; i < permissions.length; ++i) {

                String str = permissions[i];
                for (int k = 0; k < this.permissions.length; ++k) {

                    PermissionState state = this.permissions[k];
                    if (state.name.equals(str)) {
                        state.granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                        break;
                    }
                }
            }

            // Success needs every tracked permission, including those granted before the request.
            boolean success = true;
            for (int i = 0; i < this.permissions.length; ++i) {

                if (!this.permissions[i].granted) {
                    success = false;
                    break;
                }
            }

            onPermissionsResult(success);
        }
    }

}
