/*
 * Looks up an installed package's PackageInfo by name through PackageManager, passing flags 0 so
 * no optional sections are requested.
 */
package com.dev.biorower.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageUtils {
	/**
	 * Returns the installed package's info, or null when it is not installed.
	 */
	public static PackageInfo getInfo(Context context, String packageName) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0);
		} catch(PackageManager.NameNotFoundException e) {
			// Only NameNotFoundException is caught; any other exception propagates to the caller.
			return null;
		}
	}
}
