package com.dev.biorower.activities;

import android.app.Activity;

/**
 * Sets RESULT_OK when asked, finishes the activity, then marks the retained state as finishing so
 * that a new run resets.
 */
class FinishRunnable implements Runnable {

    FinishRunnable(ResetThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {

        if (thread.resultOk) {
            thread.activity.setResult(Activity.RESULT_OK);
        }
        thread.activity.finish();
        thread.activity.state.finishing = true;

    }

    final ResetThread thread;
}
