/*
 * Restarts the upload session with the targets picked in UploadChoiceDialog, after clearing its
 * status and errors. A target already marked as uploaded in connectionInfo is dropped. For
 * example, choosing both while uploadedToStrava is true passes flags 0 | 2 = 2.
 */
package com.dev.biorower.activities.base;

class UploadChoiceRunnable implements Runnable {
    final UploadChoiceDialog dialog;

    UploadChoiceRunnable(UploadChoiceDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        dialog.activity.app.service.deviceListener.uploadSession.clearStatus();
        dialog.activity.app.service.deviceListener.uploadSession.clearErrors();
        // flags: 1 = Strava, 2 = TrainingPeaks
        dialog.activity.app.service.deviceListener.uploadSession.startUpload(
                (!dialog.activity.model.connectionInfo.uploadedToStrava && dialog.uploadStrava2 ? 1 : 0) |
                        (!dialog.activity.model.connectionInfo.uploadedToTrainingPeaks && dialog.uploadTp2 ? 2 : 0),
                3,
                dialog.activity.model.connectionInfo,
                null);
    }
}
