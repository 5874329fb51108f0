/*
 * An empty activity with no behaviour beyond the platform Activity class.
 */
package com.dev.biorower.activities;

import android.app.Activity;

public class ActivityLauncherDummy extends Activity {

}
