/*
 * Collects the user's Strava and TrainingPeaks choice for ActivityUpload. upload only records the
 * two flags and marks the dialog answered. onDismissed closes the dialog and starts
 * UploadChoiceRunnable under progress only if an answer came in, at least one target was chosen,
 * and a current session exists.
 */
package com.dev.biorower.activities.base;

import android.content.Context;

import com.dev.biorower.R;
import com.dev.biorower.dialogs2.UploadDialog;

class UploadChoiceDialog extends UploadDialog {
    boolean uploadStrava2 = false;
    boolean uploadTp2 = false;
    boolean answered = false;
    final ActivityUpload activity;

    UploadChoiceDialog(ActivityUpload activity, Context context, boolean includeStrava, boolean includeTp) {
        super(context, includeStrava, includeTp);
        this.activity = activity;
    }

    @Override
    public void upload(boolean uploadStrava, boolean uploadTp) {
        this.uploadStrava2 = uploadStrava;
        this.uploadTp2 = uploadTp;
        answered = true;
    }


    @Override
    public void onDismissed() {
        activity.closeDialog();
        if (answered && (uploadStrava2 || uploadTp2) && activity.app.service.deviceListener.session.currentSession != null) {
            activity.runWithProgress(R.string.BigProgress, new UploadChoiceRunnable(this));
        }
    }
}
