/*
 * Resets the connection on a background thread, then posts a FinishRunnable to the UI thread to
 * set the result and finish the activity.
 */
package com.dev.biorower.activities;

class FinishThread extends Thread  {

    final ActivityConnsCheck activity;
    final boolean success;

    FinishThread(ActivityConnsCheck activity, boolean success ) {
        this.activity = activity;
        this.success = success;
    }

    public void run() {
        activity.resetConnection();
        activity.runOnUiThread(  new FinishRunnable( this ) );
    }

}
