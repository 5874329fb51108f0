package com.dev.biorower.activities;

import android.app.Activity;

/**
 * Final step of finishWithResult; runs on the UI thread.
 */
class FinishRunnable implements Runnable {

    final FinishThread thread;

    FinishRunnable( FinishThread thread ) {
        this.thread = thread;
    }

    @Override
    public void run() {
        // Without success no result is set here, so the caller gets whatever result was set
        // before.
        if ( thread.success ) {
            thread.activity.setResult( Activity.RESULT_OK );
        }
        thread.activity.finish();
        // Set after finish() so that a resume of this same instance restarts the flow.
        thread.activity.state.needsRestart = true;
    }

}
