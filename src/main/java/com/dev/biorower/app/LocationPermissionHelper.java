/*
 * Checks for fine location permission and, when it is missing, asks for it through ActivityCompat
 * using request code 10338; a permission already granted goes straight to applyGranted(true).
 * applyGranted and applyDenied map their flag to STATE_ALLOW or STATE_IGNORE through setState,
 * calling onPermissionDenied first when the flag is false.
 */
package com.dev.biorower.app;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dev.biorower.BiorowerApp;

public class LocationPermissionHelper {
	BiorowerApp app;
	Activity activity;

	public LocationPermissionHelper (BiorowerApp app) {
		this.app = app;
		this.activity = null;
	}

	public void setState(int state) {
		throw null;
	}

	public void onPermissionDenied() {
	}


	public void requestPermission (final Activity activity) {
		this.activity = activity;

	    (new Thread () {
	        @Override
	        public void run() {
		        // The check runs on a new thread. When permission is missing, the user's answer
		        // comes back later through the activity's permission result callback with code
		        // 10338, not through this method.
		        if (ContextCompat.checkSelfPermission(LocationPermissionHelper.this.activity, android.Manifest.permission.ACCESS_FINE_LOCATION) !=
		            PackageManager.PERMISSION_GRANTED) {

		        	//ask dialog
		            ActivityCompat.requestPermissions(LocationPermissionHelper.this.activity,
		                new String[]{ android.Manifest.permission.ACCESS_FINE_LOCATION },
		                10338);
		        } else {//already allowed
		        	applyGranted (true);
		        }
	        }
	    }).start();
	}

	public void applyGranted (final boolean granted) {
		if (!granted) {
			onPermissionDenied ();
		}

		setState(granted ? STATE_ALLOW : STATE_IGNORE);
	}

	public void applyDenied (final boolean bluetoothEnabled) {
		if (!bluetoothEnabled) {
			onPermissionDenied ();
		}

		setState(bluetoothEnabled ? STATE_ALLOW : STATE_IGNORE);
	}	

	public static final int STATE_ALLOW = 2;//granted
	public static final int STATE_IGNORE = 1;//refused by user
}
