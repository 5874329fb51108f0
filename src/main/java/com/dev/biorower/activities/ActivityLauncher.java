/*
 * Entry activity that immediately starts ActivityStartup with FLAG_ACTIVITY_CLEAR_TOP, then
 * finishes itself so it leaves the back stack.
 */
package com.dev.biorower.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ActivityLauncher extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Intent intent = new Intent(this, ActivityStartup.class)
							.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(intent);
		finish();
	}
}
