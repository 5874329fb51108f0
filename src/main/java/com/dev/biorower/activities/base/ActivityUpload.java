/*
 * Drives the user-facing side of uploading a session to Strava and TrainingPeaks. showMessage
 * reacts to message 141 by reading the shared uploadSession on app.service.deviceListener, using
 * its phase, step, queued and suppressed fields. From there it hides the progress indicator, opens
 * a dialog, starts a connect activity, or starts the next upload leg on a new thread. The dialog
 * ids passed to openDialog each have a case in createDialog, and their onDismissed callbacks
 * resume the session with startStrava, startTp, a retry or onXxxConnected. Connect activities
 * report back through onActivityResult with request codes 10327 and 10328.
 */
package com.dev.biorower.activities.base;

import android.content.Intent;
import android.content.res.Resources;

import com.dev.biorower.R;
import com.dev.biorower.activities.ActivityStravaConnect;
import com.dev.biorower.activities.ActivityTPConnect;
import com.dev.biorower.api.request.WorkoutFileInfo;
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.app.SessionFiles;
import com.dev.biorower.app.UploadSession;
import com.dev.biorower.dialogs.CheckBoxDialog;
import com.dev.biorower.dialogs.ConfirmationDialog;
import com.dev.biorower.dialogs.OkDialog;
import com.dev.biorower.util.IntBitSet;

public class ActivityUpload extends CalibrationProgressActivity {
    /**
     * Adds connectionInfo to the calibration state. It stays null until something assigns it, and
     * createDialog builds the UploadSessionTo dialog only when it is non-null.
     */
    public static class UploadState extends CalibrationState {
        public WorkoutFileInfo connectionInfo = null;
    }

    /**
     * Typed view of the activity state, set in initState; createDialog and UploadChoiceRunnable
     * read connectionInfo through it.
     */
    protected UploadState model;

    @Override
    protected ActivityState createState() {
        return new UploadState();
    }

    @Override
    protected ActivityState initState() {
        // Keeps a typed reference so the rest of the class needs no casts. This relies on
        // createState returning an UploadState; any other type makes this cast throw
        // ClassCastException.
        model = (UploadState) super.initState();
        return model;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base handling runs first; this override only adds the two connect request codes.
        super.onActivityResult(requestCode, resultCode, data);
        Runnable task = null;
        switch (requestCode) {
            // Both branches end in onStravaConnected(isUserValid()). With a valid login and user
            // it happens after the user dismisses the MsgStravaConnect dialog; otherwise it runs
            // at once under the progress indicator.
            case 10327: // Strava connect
                if (app.service.deviceListener.uploadSession.loginValid && app.service.isUserValid()) {
                    openDialog(R.string.MsgStravaConnect);
                } else {
                    task = new Runnable() {
                        @Override
                        public void run() {
                            UploadSession uploadSession = app.service.deviceListener.uploadSession;
                            uploadSession.onStravaConnected(app.service.isUserValid());
                        }
                    };
                }
                break;
            // Mirrors the Strava case, but checks isUserActive rather than isUserValid, both in
            // the condition and in the argument passed to onTpConnected.
            case 10328: // TrainingPeaks connect
                if (app.service.deviceListener.uploadSession.loginValid && app.service.isUserActive()) {
                    openDialog(R.string.MsgTPConnect);
                } else {
                    task = new Runnable() {
                        @Override
                        public void run() {
                            UploadSession uploadSession = app.service.deviceListener.uploadSession;
                            uploadSession.onTpConnected(app.service.isUserActive());
                        }
                    };
                }
                break;
        }
        // Any other request code leaves task null, so nothing extra runs.
        if (task != null) runWithProgress(R.string.BigProgress, task);
    }

    @Override
    public void showMessage(IntBitSet messages, Object data) {
        super.showMessage(messages, data);
        if (messages.contains(141)) { // upload finished or failed
            // Only phases 2, 4, 6, 8 and 9 are handled; any other phase leaves the progress
            // indicator as it is.
            switch (app.service.deviceListener.uploadSession.phase) {
                // Without a valid login this only hides progress. With one, the connect screen's
                // result comes back to onActivityResult under code 10327.
                case 2: // Strava not authorized
                    hideProgress();
                    if (app.service.deviceListener.uploadSession.loginValid)
                        startActivityForResult(new Intent(context, ActivityStravaConnect.class), 10327);
                    return;
                // Unlike the Strava case, a missing login here is not silent: it opens
                // MsgTPSignInToUpload, whose SIGNIN button leads to the same 10328 connect screen.
                case 6: // TrainingPeaks not authorized
                    hideProgress();
                    if (app.service.deviceListener.uploadSession.loginValid)
                        startActivityForResult(new Intent(context, ActivityTPConnect.class), 10328);
                    else
                        openDialog(R.string.MsgTPSignInToUpload);
                    return;
                case 4: { // Strava upload
                    // finish decides whether the progress indicator is hidden at the end of this
                    // case; branches that start the next leg may leave it showing.
                    boolean finish = false;
                    // When stravaStep is 6, the Strava leg is queued straight away, without the
                    // user, queued or step checks below.
                    if (app.service.deviceListener.uploadSession.stravaStep != 6) {
                        if (app.service.isUserValid()) {
                            // If stravaQueued is already true, this message only ends the wait.
                            if (!app.service.deviceListener.uploadSession.stravaQueued) {
                                int step = app.service.deviceListener.uploadSession.stravaStep;
                                // Steps 4 and 5 open the failure dialog; any step other than 3
                                // then hides progress. Step 3 goes on to the success handling.
                                if (step != 3) {
                                    if (step == 4 || step == 5) {
                                        openDialog(R.string.MsgStravaUploadFailed);
                                    }
                                    finish = true;
                                } else if (!app.service.deviceListener.uploadSession.stravaSuppressed && !app.service.settings.getBoolean2("show_msg_strava_upload", true)) {
                                    Thread t = new Thread() {
                                        @Override
                                        public void run() {
                                            // stravaQueued is set before startStrava, so a later
                                            // phase-4 message takes the stravaQueued branch above
                                            // instead of starting Strava again.
                                            app.service.deviceListener.uploadSession.stravaQueued = true;
                                            app.service.deviceListener.uploadSession.startStrava();
                                        }
                                    };
                                    t.start();
                                    // While isUserActive is true the indicator stays up after
                                    // startStrava is launched; otherwise it is hidden now.
                                    if (!app.service.isUserActive()) finish = true;
                                } else {
                                    openDialog(R.string.MsgStravaUploadSuccess);
                                    finish = true;
                                }
                            } else
                                finish = true;
                        } else
                            finish = true;
                    } else {
                        Thread t = new Thread() {
                            @Override
                            public void run() {
                                app.service.deviceListener.uploadSession.stravaQueued = true;
                                app.service.deviceListener.uploadSession.startStrava();
                            }
                        };
                        t.start();
                        if (!app.service.isUserActive()) finish = true;
                    }
                    if (finish) {
                        hideProgress();
                    }
                    break;
                }
                // Progress is hidden first here, so every branch below either shows a dialog or
                // starts startTp on a background thread.
                case 8: // TrainingPeaks upload
                    hideProgress();
                    // tpStep 1 opens the no-internet dialog. Its dismissal either calls retryBoth
                    // or queues TrainingPeaks.
                    if (app.service.deviceListener.uploadSession.tpStep == 1) {
                        openDialog(R.string.MsgStravaTPUploadFailedNoInternet);
                    } else if (app.service.isUserActive()) {
                        // With tpQueued already true, or an inactive user (the outer else),
                        // startTp is called directly on a new thread.
                        if (!app.service.deviceListener.uploadSession.tpQueued) {
                            int step = app.service.deviceListener.uploadSession.tpStep;
                            // Other steps besides 3, 4 and 5 fall through with no dialog and no
                            // new thread.
                            if (step == 4 || step == 5) {
                                openDialog(R.string.MsgTPUploadFailed);
                            } else if (step == 3) {
                                // The dialog is shown when tpSuppressed is true or the
                                // "show_msg_tp_upload" setting is on (its default). Dismissing it
                                // sets tpQueued and calls startTp. The else path calls startTp
                                // without setting tpQueued.
                                if (app.service.deviceListener.uploadSession.tpSuppressed || app.service.settings.getBoolean2("show_msg_tp_upload", true))
                                    openDialog(R.string.MsgTPUploadSuccess);
                                else {
                                    Thread t = new Thread() {
                                        @Override
                                        public void run() {
                                            app.service.deviceListener.uploadSession.startTp();
                                        }
                                    };
                                    t.start();
                                }
                            }
                        } else {
                            Thread t = new Thread() {
                                @Override
                                public void run() {
                                    app.service.deviceListener.uploadSession.startTp();
                                }
                            };
                            t.start();
                        }
                    } else {
                        Thread t = new Thread() {
                            @Override
                            public void run() {
                                app.service.deviceListener.uploadSession.startTp();
                            }
                        };
                        t.start();
                    }
                    break;
                case 9: // upload done, store the session
                    // When AppUtils.isEnabledByDefault is false, the upload flags are not copied
                    // and no export happens; the activity just finishes the flow.
                    if (!AppUtils.isEnabledByDefault) {
                        hideProgress();
                        onUploadFinished();
                        return;
                    }
                    // A null fileInfo leaves currentSession's uploadedToStrava and
                    // uploadedToTrainingPeaks as they were.
                    if (app.service.deviceListener.uploadSession.fileInfo != null) {
                        /* record uploading is success*/
                        app.service.deviceListener.session.currentSession.uploadedToStrava = app.service.deviceListener.uploadSession.fileInfo.uploadedToStrava;
                        app.service.deviceListener.session.currentSession.uploadedToTrainingPeaks = app.service.deviceListener.uploadSession.fileInfo.uploadedToTrainingPeaks;
                    }
                    // The export runs only when at least one of stravaStep or tpStep is 3. For
                    // example, stravaStep 3 with tpStep 4 still exports.
                    if (app.service.deviceListener.uploadSession.stravaStep == 3 || app.service.deviceListener.uploadSession.tpStep == 3) {
                        Thread t = new Thread() {
                            @Override
                            public void run() {
                                SessionFiles.exportBiorower(app, app.service.deviceListener.session.currentSession, null);
                                // The export runs off the UI thread, so hideProgress and
                                // onUploadFinished are posted back with runOnUiThread, matching
                                // the else branch, which calls them directly on the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideProgress();
                                        onUploadFinished();
                                    }
                                });
                            }
                        };
                        t.start();
                    } else {
                        hideProgress();
                        onUploadFinished();
                    }
                    break;
            }
        }
    }

    @Override
    public void createDialog(int resId) {
        // If connectionInfo is null, the dialog field is left unchanged and no choice dialog is
        // built.
        if (resId == R.string.UploadSessionTo) {
            if (model.connectionInfo != null) {
                dialog = new UploadChoiceDialog(this, context, model.connectionInfo.uploadedToStrava, model.connectionInfo.uploadedToTrainingPeaks);
            }
        } else switch (resId) {
            case R.string.MsgTPUploadSuccess:
                // The box starts checked when tpSuppressed is false. Checking it stores
                // "show_msg_tp_upload" = false, so the next phase-8 step-3 message skips this
                // dialog unless tpSuppressed is true.
                dialog = new CheckBoxDialog(context, (!app.service.deviceListener.uploadSession.tpSuppressed), R.string.MsgTPUploadSuccess) {
                    @Override
                    public void onCheckChanged(boolean checked) {
                        app.service.settings.putBoolean("show_msg_tp_upload", !checked);
                    }

                    @Override
                    public void onDismissed() {
                        closeDialog();
                        // tpQueued is set before startTp, so a following phase-8 message takes the
                        // tpQueued branch and calls startTp directly.
                        app.service.deviceListener.uploadSession.tpQueued = true;
                        app.service.deviceListener.uploadSession.startTp();
                    }
                };
                return;
            case R.string.MsgStravaUploadSuccess:
                // Same pattern as the TrainingPeaks success dialog, but dismissal runs the Strava
                // leg under runWithProgress and sets stravaQueued inside that task.
                dialog = new CheckBoxDialog(context, (!app.service.deviceListener.uploadSession.stravaSuppressed), R.string.MsgStravaUploadSuccess) {
                    @Override
                    public void onCheckChanged(boolean checked) {
                        app.service.settings.putBoolean("show_msg_strava_upload", !checked);
                    }

                    @Override
                    public void onDismissed() {
                        closeDialog();
                        runWithProgress(R.string.BigProgress, new Runnable() {
                            @Override
                            public void run() {
                                app.service.deviceListener.uploadSession.stravaQueued = true;
                                app.service.deviceListener.uploadSession.startStrava();
                            }
                        });
                    }
                };
                return;
            case R.string.MsgStravaTPUploadFailedNoInternet:
                // The %s in the no-internet message names the pending targets. Both pending gives
                // StravaAndTP, only one gives that service's name, and neither leaves an empty
                // string, so the text reads with no target.
                final int resUseStrava;
                final int resUseTP;
                final Resources rm = getResources();
                final String strTargets;
                final boolean needStrava = app.service.deviceListener.uploadSession.needsStrava();
                final boolean needTp = app.service.deviceListener.uploadSession.needsTp();
                if (needStrava && needTp) resUseStrava = R.string.StravaAndTP;
                else if (needStrava) resUseStrava = R.string.Strava;
                else if (needTp) resUseStrava = R.string.TrainingPeaks;
                else resUseStrava = 0;
                strTargets = resUseStrava != 0 ? rm.getString(resUseStrava) : "";
                String msg = String.format(rm.getString(R.string.MsgStravaTPUploadFailedNoInternet), new Object[]{strTargets});
                // The negative button reads CANCEL when the login is valid and SKIP otherwise;
                // both take the same path in onDismissed.
                resUseTP = (app.service.deviceListener.uploadSession.loginValid) ? R.string.CANCEL : R.string.SKIP;
                dialog = new ConfirmationDialog(context, msg, rm.getString(R.string.TRYAGAIN), rm.getString(resUseTP)) {
                    // The click only sets this flag; the action happens in onDismissed. A
                    // dismissal not preceded by onPositiveClick is handled like the negative
                    // button.
                    boolean positiveClick = false;

                    @Override
                    public void onPositiveClick() {
                        positiveClick = true;
                    }

                    @Override
                    public void onNegativeClick() {
                    }

                    @Override
                    public void onDismissed() {
                        closeDialog();
                        // TRYAGAIN retries both legs under progress; otherwise TrainingPeaks is
                        // marked queued and startTp is called directly.
                        if (positiveClick) {
                            runWithProgress(R.string.BigProgress, new Runnable() {
                                @Override
                                public void run() {
                                    app.service.deviceListener.uploadSession.retryBoth();
                                }
                            });
                        } else {
                            app.service.deviceListener.uploadSession.tpQueued = true;
                            app.service.deviceListener.uploadSession.startTp();
                        }
                    }
                };
                return;
            case R.string.MsgStravaUploadFailed:
                // CANCEL is shown only when the login is valid and no TrainingPeaks leg is
                // pending. For example, loginValid true with needsTp() true shows SKIP.
                dialog = new ConfirmationDialog(context, R.string.MsgStravaUploadFailed, R.string.TRYAGAIN, (app.service.deviceListener.uploadSession.loginValid && !app.service.deviceListener.uploadSession.needsTp()) ? R.string.CANCEL : R.string.SKIP) {
                    boolean positiveClick = false;

                    @Override
                    public void onPositiveClick() {
                        positiveClick = true;
                    }

                    @Override
                    public void onNegativeClick() {
                    }

                    @Override
                    public void onDismissed() {
                        closeDialog();
                        if (positiveClick) {
                            runWithProgress(R.string.BigProgress, new Runnable() {
                                @Override
                                public void run() {
                                    // A retry clears stravaQueued so the next phase-4 message is
                                    // evaluated afresh. Skipping sets it to true before
                                    // startStrava, so that message just hides progress.
                                    app.service.deviceListener.uploadSession.stravaQueued = false;
                                    app.service.deviceListener.uploadSession.retryStrava();
                                }
                            });
                        } else {
                            app.service.deviceListener.uploadSession.stravaQueued = true;
                            runWithProgress(R.string.BigProgress, new Runnable() {
                                @Override
                                public void run() {
                                    app.service.deviceListener.uploadSession.startStrava();
                                }
                            });
                        }
                    }
                };
                return;
            case R.string.MsgStravaConnect:
                // Shown by onActivityResult after a connect with a valid login; dismissing it
                // makes the same onStravaConnected call that the other branch makes directly.
                dialog = new OkDialog(context, R.string.MsgStravaConnect) {
                    @Override
                    public void onDismissed() {
                        closeDialog();
                        runWithProgress(R.string.BigProgress, new Runnable() {
                            @Override
                            public void run() {
                                UploadSession uploadSession = app.service.deviceListener.uploadSession;
                                uploadSession.onStravaConnected(app.service.isUserValid());
                            }
                        });
                    }
                };
                return;
            case R.string.MsgTPSignInToUpload:
                dialog = new ConfirmationDialog(context, R.string.MsgTPSignInToUpload, R.string.SIGNIN, R.string.SKIP) {
                    boolean positiveClick = false;

                    @Override
                    public void onPositiveClick() {
                        positiveClick = true;
                    }

                    @Override
                    public void onNegativeClick() {
                    }

                    @Override
                    public void onDismissed() {
                        closeDialog();
                        // SIGNIN restarts the connect flow, whose result returns to
                        // onActivityResult as 10328. SKIP clears tpQueued and reports
                        // onTpConnected(false) from a new thread.
                        if (positiveClick)
                            startActivityForResult(new Intent(ActivityUpload.this.context, ActivityTPConnect.class), 10328);
                        else
                            new Thread() {
                                @Override
                                public void run() {
                                    UploadSession uploadSession = app.service.deviceListener.uploadSession;
                                    uploadSession.tpQueued = false;
                                    uploadSession.onTpConnected(false);
                                }
                            }.start();
                    }
                };
                return;
            case R.string.MsgTPConnect:
                // The TrainingPeaks twin of MsgStravaConnect; dismissal calls onTpConnected with
                // isUserActive, as onActivityResult does.
                dialog = new OkDialog(context, R.string.MsgTPConnect) {
                    @Override
                    public void onDismissed() {
                        closeDialog();
                        runWithProgress(R.string.BigProgress, new Runnable() {
                            @Override
                            public void run() {
                                UploadSession uploadSession = app.service.deviceListener.uploadSession;
                                uploadSession.onTpConnected(app.service.isUserActive());
                            }
                        });
                    }
                };
                return;
            case R.string.MsgTPUploadFailed:
                // CANCEL is shown only when the login is valid and no Strava leg is pending;
                // otherwise the button reads SKIP.
                dialog = new ConfirmationDialog(context, R.string.MsgTPUploadFailed, R.string.TRYAGAIN, (app.service.deviceListener.uploadSession.loginValid && !app.service.deviceListener.uploadSession.needsStrava()) ? R.string.CANCEL : R.string.SKIP) {
                    boolean positiveClick = false;

                    @Override
                    public void onPositiveClick() {
                        positiveClick = true;
                    }

                    @Override
                    public void onNegativeClick() {
                    }

                    @Override
                    public void onDismissed() {
                        closeDialog();
                        // TRYAGAIN clears tpQueued and retries under progress; otherwise tpQueued
                        // is set and startTp is called directly, without the progress indicator.
                        if (positiveClick) {
                            runWithProgress(R.string.BigProgress, new Runnable() {
                                @Override
                                public void run() {
                                    app.service.deviceListener.uploadSession.tpQueued = false;
                                    app.service.deviceListener.uploadSession.retryTp();
                                }
                            });
                        } else {
                            app.service.deviceListener.uploadSession.tpQueued = true;
                            app.service.deviceListener.uploadSession.startTp();
                        }
                    }
                };
                return;
            default:
                super.createDialog(resId);
        }
    }

    /**
     * Called only from phase 9, after hideProgress, including the delayed call once the export
     * thread finishes. It is empty here.
     */
    public void onUploadFinished() {
        // Hook called when the upload process ends
    }
}
