/*
 * Reloads the current session and uploads it, then posts RestartActivityTask to the UI thread to
 * open the prepared screen. ActivitySession runs it under a progress dialog.
 */
package com.dev.biorower.activities;

import android.content.Intent;

class ReconnectTask implements Runnable {

	final ActivitySession session;
	final Intent intent;

	ReconnectTask(ActivitySession session, Intent intent) {
		this.session = session;
		this.intent = intent;
	}

	@Override
	public void run() {
        session.app.service.deviceListener.session.loadSession(session.app.service.deviceListener.session.currentSession, true);
        session.app.service.deviceListener.session.uploadSession();
		session.runOnUiThread(new RestartActivityTask(this));
	}
}
