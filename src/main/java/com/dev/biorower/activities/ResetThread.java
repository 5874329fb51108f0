/*
 * Runs the calibration activity's resetConnection on a background thread, then posts a
 * FinishRunnable built from this thread, with its activity and resultOk, to the UI thread.
 */
package com.dev.biorower.activities;

class ResetThread extends Thread{

    ResetThread(ActivityConnsCheckCalib activity, boolean resultOk) {
        super();
        this.activity = activity;
        this.resultOk = resultOk;
    }

    @Override
    public void run(){
        activity.resetConnection();
        activity.runOnUiThread(new FinishRunnable(this));
    }

    final ActivityConnsCheckCalib activity;

    final boolean resultOk;

}
