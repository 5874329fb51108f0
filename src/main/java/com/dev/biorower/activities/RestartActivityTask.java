/*
 * On the UI thread, disables sessionC and clears its item, starts the prepared intent for request
 * 10323, then hides the progress dialog.
 */
package com.dev.biorower.activities;

class RestartActivityTask implements Runnable {

	final ReconnectTask task;

	RestartActivityTask(ReconnectTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.session.app.service.deviceListener.sessionC.enabled = false;
        task.session.app.service.deviceListener.sessionC.currentItem = null;
		task.session.startActivityForResult(task.intent, 10323);
		task.session.hideProgress();
	}
}
