package com.dev.biorower.activities;

import android.app.Activity;

/**
 * Final step of finishWithResult; runs on the UI thread.
 * For a ResetThread it sets RESULT_OK when asked, finishes the activity, then marks the retained
 * state as finishing so that a new run resets.
 */
class FinishRunnable implements Runnable {

    final FinishThread thread;
    final ResetThread resetThread;

    FinishRunnable( FinishThread thread ) {
        this.thread = thread;
        this.resetThread = null;
    }

    FinishRunnable(ResetThread thread) {
        this.thread = null;
        this.resetThread = thread;
    }

    @Override
    public void run() {
        if ( resetThread != null ) {
            run( resetThread );
            return;
        }
        // Without success no result is set here, so the caller gets whatever result was set
        // before.
        if ( thread.success ) {
            thread.activity.setResult( Activity.RESULT_OK );
        }
        thread.activity.finish();
        // Set after finish() so that a resume of this same instance restarts the flow.
        thread.activity.state.needsRestart = true;
    }

    private void run(ResetThread thread) {

        if (thread.resultOk) {
            thread.activity.setResult(Activity.RESULT_OK);
        }
        thread.activity.finish();
        thread.activity.state.finishing = true;

    }

}
