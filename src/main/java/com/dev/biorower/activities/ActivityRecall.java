/*
 * Shows one recorded session across four swipeable pages and controls how that session is closed,
 * saved, discarded, deleted, shared or uploaded. Nearly all state lives in the shared controller
 * app.service.deviceListener.session, which this activity reads and changes. Service messages
 * arrive in onMessage and showMessage as IntBitSet flags and drive the refresh, close and finish
 * paths. The screen works in two ways. When sessionC.enabled, it browses stored records through
 * recordQueue with delete, options, previous and next buttons. Otherwise it handles a stopped or
 * idle live session through SessionEndDialog and DiscardConfirmDialog, and isWaitingSave marks
 * that a later message should close the screen.
 */
package com.dev.biorower.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.dev.biorower.R;
import com.dev.biorower.activities.base.ActivityState;
import com.dev.biorower.activities.base.ActivityUpload;
import com.dev.biorower.firmware.PendingRequest;
import com.dev.biorower.api.request.SessionsUploadRequest;
import com.dev.biorower.api.request.WorkoutFileInfo;
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.app.FileDeleteTask;
import com.dev.biorower.app.ImportController;
import com.dev.biorower.app.RecordQueue;
import com.dev.biorower.app.ServiceApp;
import com.dev.biorower.app.SessionController2;
import com.dev.biorower.app.DeviceStatusChecker;
import com.dev.biorower.app.workout.WorkoutData;
import com.dev.biorower.app.workout.Session;
import com.dev.biorower.app.workout.WorkoutStep;
import com.dev.biorower.connection.Connection;
import com.dev.biorower.connection.FramedConnection;
import com.dev.biorower.dialogs.CenteredDialog;
import com.dev.biorower.dialogs.ConfirmationDialog;
import com.dev.biorower.dialogs.OkDialog;
import com.dev.biorower.dialogs2.DiscardConfirmDialog;
import com.dev.biorower.dialogs2.SessionEndDialog;
import com.dev.biorower.util.IntBitSet;
import com.dev.biorower.util.ParseUtils;
import com.dev.biorower.views.TabModel;
import com.dev.biorower.views.TabView;
import com.dev.biorower.views.TextViewWbyText;
import com.dev.biorower.views.util.TaggedPagerAdapter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ActivityRecall extends ActivityUpload {

    /**
     * Typed handle to the state object built by createState and cast in initState. Besides its own
     * flags it carries inherited fields such as connectionInfo, pendingRequest and showParams.
     */
    protected RecallState recallState;
    /**
     * End-of-session dialog opened by requestClose. It is non-null only while shown, because its
     * onDismissed clears the field. Together with confirmDialog it guards against stacking a
     * second end dialog.
     */
    SessionEndDialog sessionDialog;
    /**
     * Discard confirmation, built either by updateDisconnectDialog or from the end dialog's
     * discard. Each variant nulls this field in onDismissed.
     */
    DiscardConfirmDialog confirmDialog;

    TabView tabView;
    ViewPager pager;
    /**
     * Either PagesAdapter or AltPagesAdapter, chosen once in onCreate from deviceTypeMode.
     * getFragment may return null for a page that has not been created, so every loop over it
     * checks for null.
     */
    TaggedPagerAdapter adapter;

    LinearLayout backLayout;
    ImageView backIcon;
    View borderBack;
    View footerBackground;

    LinearLayout buttonsLayout;
    LinearLayout firstButtonLayout;
    LinearLayout secondButtonLayout;
    LinearLayout thirdButtonLayout;
    LinearLayout fourthButtonLayout;
    LinearLayout fifthButtonLayout;
    ImageView firstButtonIcon;
    ImageView binIcon;
    ImageView uploadIcon;
    ImageView prevIcon;
    ImageView nextIcon;
    View space1;
    View space2;
    View space3;
    View space4;

    LinearLayout overlayLayout;
    TextView overlayMessage;

    RelativeLayout headerLayout;
    TextView dateTimeText;
    TextView subtitleText;
    TextView descriptionText;
    LinearLayout partsNavLayout;
    TextViewWbyText partText;
    LinearLayout prevPartLayout;
    LinearLayout nextPartLayout;
    ImageView prevPartIcon;
    ImageView nextPartIcon;
    TabView rangeTabView;

    /**
     * Uses the device's default time zone. It formats delete labels and report dates, while
     * updateHeader builds its own formatter in the session's time zone.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d, yyyy HH:mm:ss");

    /**
     * initialLoad is cleared at the end of onCreate. connected caches the last isSideReady value
     * so that onConnectionChanged reacts only to a real change. dialogPending asks for the discard
     * confirmation to be rebuilt in onReady. typeChanged records that the record being loaded has
     * a different device type mode than the one shown.
     */
    public static class RecallState extends UploadState {
        public boolean initialLoad = true;
        public boolean connected = false;
        public boolean dialogPending = false;
        public boolean typeChanged = false;
    }

    public void onPreRender() {

    }

    @Override
    protected ActivityState initState() {
        // The cast holds because createState returns a RecallState.
        recallState = (RecallState) super.initState();
        return recallState;
    }

    /**
     * Order matters here. updateDisconnectDialog first rebuilds a pending confirmDialog, so
     * syncDialogs then sees a non-null confirmDialog and does not open an end dialog on top of it.
     */
    @Override
    protected void onReady() {
        super.onReady();
        updateDisconnectDialog();
        syncDialogs();
    }

    /**
     * Changes only the controller's selected split. Nothing in this method redraws the header,
     * parts navigation or pages.
     */
    protected void goPrevPart() {
        app.service.deviceListener.session.selectPreviousSplit();
    }

    protected void goNextPart() {
        app.service.deviceListener.session.selectNextSplit();
    }

    /**
     * Forwards the chosen index to the controller in the same way the previous and next part
     * buttons do.
     */
    @Override
    public void onParamSelected(int state) {
        app.service.deviceListener.session.selectSplit(state);
    }

    /**
     * Compares against the cached recallState.connected first, so repeated calls with an unchanged
     * isSideReady do nothing. On a loss, the links are torn down before the UI is updated.
     */
    public void onConnectionChanged() {
        boolean newState = app.service.deviceListener.isSideReady();
        if (recallState.connected == newState) return;
        recallState.connected = newState;
        if (recallState.connected == false) {
            Connection primary = app.service.deviceListener.primaryLink;
            if (primary != null) {
                // Only a link whose state is 3 is told to disconnect. A link in any other state,
                // or a null link, is left alone.
                if (primary.state == 3)
                    primary.disconnect();
            }
            Connection secondary = app.service.deviceListener.secondaryLink;
            if (secondary != null) {
                if (secondary.state == 3)
                    secondary.disconnect();
            }
        }
        // The button refresh and the dialog go through runOnUiThread, so this method may be
        // invoked from a non-UI thread, as on the flag-63 path.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateButtons();
                // The lost-connection alert and dialog appear only when the link has dropped and
                // AppUtils.isLogging is false. The sound additionally depends on a setting that
                // defaults to true.
                if (!recallState.connected && !AppUtils.isLogging) {
                    if (app.service.settings.getDefaultBoolean("pref_key_audio_notifications_biorower_disconnect", true)) {
                        playAlert();
                    }
                    openDialog(R.string.BiorowerConnectionLost);
                }
            }
        });
    }

    /**
     * The result comes straight from isStoppedOrIdle. It gates finishWithCode's submit path, the
     * second branch of updateButtons and the intent extras handled in onResume.
     */
    public boolean isSessionActive() {
        return app.service.deviceListener.session.isStoppedOrIdle();
    }

    /**
     * With dialogPending set, a fresh DiscardConfirmDialog is created each time this runs.
     * Otherwise any existing confirmation is dismissed. Because onDismissed clears dialogPending,
     * a dismissed dialog is not rebuilt on the next onReady.
     */
    protected void updateDisconnectDialog() {
        if (recallState.dialogPending) {
            confirmDialog = new DiscardConfirmDialog(context, false) {
                @Override
                public void onCancelled() {
                    // Cancel and keep both clear isWaitingSave. Later calls to
                    // finishIfSessionClosed and the flag-53 path therefore no longer close the
                    // screen.
                    app.service.deviceListener.session.isWaitingSave = false;
                }

                @Override
                public void onDismissed() {
                    recallState.dialogPending = false;
                    confirmDialog = null;
                }

                @Override
                public void discard() {
                    // Resets the session and finishes with the result derived from finishReason.
                    finishWithResult();
                }

                @Override
                public void keep() {
                    app.service.deviceListener.session.isWaitingSave = false;
                }
            };
        } else {
            if (confirmDialog != null) confirmDialog.dismiss();
        }
    }

    /**
     * Reopens the end dialog when the controller still marks the session as stopped and neither
     * dialog is showing, reusing the stored isSaving, isRecording and sessionDirty values. When
     * the session is not stopped, both dialogs are closed.
     */
    protected void syncDialogs() {
        if (app.service.deviceListener.session.isStopped) {
            if (sessionDialog == null && confirmDialog == null) {
                // This must be read before requestClose, because requestClose sets isFinalized
                // back to false.
                boolean isEnded = app.service.deviceListener.session.isFinalized;
                requestClose(app.service.deviceListener.session.isSaving, app.service.deviceListener.session.isRecording, app.service.deviceListener.session.sessionDirty);
                // If the closing flow had already reached the discard confirmation, the new end
                // dialog's discard is called at once. For a dirty session this opens the
                // confirmation again and sets isFinalized to true again.
                if (isEnded) {
                    if (sessionDialog != null) {
                        sessionDialog.discard();
                    }
                }
            }
        } else {
            if (confirmDialog != null) confirmDialog.dismiss();
            if (sessionDialog != null) sessionDialog.dismiss();
        }
    }

    /**
     * Every created fragment is reset, but only the one on screen is refreshed. The others are
     * refreshed by onPageSelected when the user swipes to them.
     */
    public void refreshSubscreens() {
        updateHeader();
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            BaseRecallFragment fragment = (BaseRecallFragment) adapter.getFragment(i);
            if (fragment != null) {
                fragment.onReset();
                if (i == pager.getCurrentItem()) {
                    fragment.refresh();
                }
            }
        }
        updatePartsNav();
        updateButtons();
    }

    /**
     * After an upload ends, the screen closes only if isWaitingSave was set by one of the close
     * paths.
     */
    @Override
    public void onUploadFinished() {
        updateButtons();
        finishIfSessionClosed();
    }

    @Override
    public void onBackItem(Object object) {
        // Passes the item to every created page through onDataChanged. onConfirmItem does the
        // same.
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            BaseRecallFragment fragment = (BaseRecallFragment) adapter.getFragment(i);
            if (fragment != null) {
                fragment.onDataChanged(object);
            }
        }
    }

    /**
     * The result is set from the current finishReason before code overwrites it: 1 gives
     * RESULT_CANCELED, any other value gives 11. If the session is stopping, it is submitted and
     * the screen stays open until a later message calls finishIfSessionClosed or finish. Example:
     * a back press arrives while stopping, finishReason becomes 1, and the activity keeps running.
     */
    public void finishWithCode(int code) {
        boolean doFinish = true;
        if (isSessionActive()) {
            setResult((app.service.deviceListener.session.finishReason == 1) ? RESULT_CANCELED : 11);
            // Holds the deviceListener monitor, the same lock showMessage takes around its link
            // comparison, while the stopping check and the submit happen together.
            synchronized (app.service.deviceListener) {
                if (app.service.deviceListener.session.isStopping()) {
                    // the session is not saved yet; exit after it has been submitted
                    app.service.deviceListener.session.isWaitingSave = true;
                    app.service.deviceListener.session.finishReason = code;
                    app.service.deviceListener.session.submitSession(false);
                    doFinish = false;
                }
            }
        }

        // Reached when there is no stopping session to submit. The wait flag is cleared so that no
        // later message finishes the screen a second time, then the base class back handling runs.
        if (doFinish) {
            app.service.deviceListener.session.isWaitingSave = false;
            stopSession();
            super.onBackPressed();
        }
    }

    /**
     * Consumes isWaitingSave once: it clears the flag, resets the session and finishes. When the
     * flag is false, nothing happens.
     */
    public void finishIfSessionClosed() {
        if (app.service.deviceListener.session.isWaitingSave) {
            app.service.deviceListener.session.isWaitingSave = false;
            stopSession();
            finish();
        }
    }

    public void stopSession() {
        app.service.deviceListener.session.resetSession();
    }

    /**
     * The navigation shows when there is more than one split, or in session mode 3, where the
     * label reads INTERVAL instead of LAP. currentIndex -1 stands for all splits and is shown as
     * ALL. With no current session, or a single split outside mode 3, the navigation is hidden.
     */
    protected void updatePartsNav() {
        boolean isIntervalMode = app.service.deviceListener.session.sessionMode == 3;
        Session session = app.service.deviceListener.session.currentSession;
        if (session != null) {
            int spltCount = session.splits.size();
            if (spltCount > 1 || isIntervalMode) {
                int index = app.service.deviceListener.session.currentIndex;

                // With one split in mode 3 there is nothing to step through. The arrows are
                // hidden, the label cannot be tapped, and index is forced to 0 so that the text
                // reads INTERVAL 1.
                if (isIntervalMode && spltCount == 1) {
                    prevPartIcon.setVisibility(View.GONE);
                    nextPartIcon.setVisibility(View.GONE);
                    partText.setClickable(false);
                    index = 0;
                } else {
                    prevPartIcon.setVisibility(View.VISIBLE);
                    nextPartIcon.setVisibility(View.VISIBLE);
                    partText.setClickable(true);
                    // The previous icon looks disabled only at index -1, and the next icon only at
                    // the last split. Example with 3 splits: at -1 only next looks enabled, at 2
                    // only previous does, and at 0 both do.
                    prevPartIcon.setImageResource(index > -1 ? R.drawable.png_prev_dark : R.drawable.png_prev_dark_disabled);
                    nextPartIcon.setImageResource(index < spltCount - 1 ? R.drawable.png_next_dark : R.drawable.png_next_dark_disabled);
                }
                String prefix = getResources().getString(isIntervalMode ? R.string.INTERVAL : R.string.LAP) + " ";
                String text;
                boolean singleLine = true;
                if (index > -1) {
                    // Indexes are 0-based in the controller and shown 1-based, so index 0 reads as
                    // LAP 1.
                    text = prefix + String.valueOf(index + 1);
                    if (isIntervalMode) {
                        WorkoutData step = app.service.deviceListener.session.currentSession.workout;
                        if (step != null) {
                            WorkoutStep workoutStep = step.getInterval(index);
                            if (workoutStep != null) {
                                // Adding the step description makes the text two lines, which
                                // switches to the smaller font dimension below.
                                text += "\n" + workoutStep.describe();
                                singleLine = false;
                            }
                        }
                    }
                } else {
                    text = getResources().getString(R.string.ALL);
                }
                partText.setText(text);
                partText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(singleLine ? R.dimen.font_size_recall_laps : R.dimen.font_size_recall_laps_small));
                // widest label used to measure the part text
                String testText = prefix + "99";
                partText.label = testText;
                partText.requestLayout();
                partsNavLayout.setVisibility(View.VISIBLE);
            } else {
                partsNavLayout.setVisibility(View.GONE);
            }
        } else {
            partsNavLayout.setVisibility(View.GONE);
        }
        // Runs after the visibility and width of partsNavLayout may have changed, because the
        // overlap test depends on it.
        updateTabRangeLayout();
    }

    public void updateTabRangeLayout() {
        if (headerLayout != null) {
            // Posted to the header so that it runs after the pending layout pass, when getRight
            // and getLeft reflect the current sizes.
            headerLayout.post(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rangeTabView.getLayoutParams();
                    // RelativeLayout stores a rule that is switched on as RelativeLayout.TRUE,
                    // which is -1. That value tells whether the range tabs are currently
                    // vertically centred.
                    boolean isCentered = layoutParams.getRules()[RelativeLayout.CENTER_VERTICAL] == -1;
                    // move the range tabs below the header when they overlap the parts navigation
                    if (partsNavLayout.getRight() > rangeTabView.getLeft()) {
                        // Each branch returns early when the tabs are already placed correctly.
                        // requestLayout is therefore called only when a rule actually changes.
                        if (isCentered) {
                            layoutParams.removeRule(RelativeLayout.CENTER_VERTICAL);
                            layoutParams.addRule(RelativeLayout.BELOW, R.id.lyDateAndPart);
                            layoutParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.btn_main_margin), 0, 0);
                        } else {
                            return;
                        }
                    } else {
                        if (isCentered) {
                            return;
                        } else {
                            layoutParams.removeRule(RelativeLayout.BELOW);
                            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                            layoutParams.setMargins(0, 0, 0, 0);
                        }
                    }
                    headerLayout.requestLayout();
                }
            });
        }
    }

    /**
     * Prepares deleteDialogState and its label, then opens the confirmation, whose positive button
     * starts the delete. Which branch runs depends on AppUtils.isEnabledByDefault.
     */
    protected void confirmDeleteSession() {
        String label;
        if (AppUtils.isEnabledByDefault) {
            // In this mode the dialog is not opened unless browsing is enabled and the current
            // item has a file.
            if (!app.service.deviceListener.sessionC.enabled) return;
            WorkoutFileInfo item = app.service.deviceListener.sessionC.currentItem;
            if (item == null) return;
            if (item.file == null) return;
            app.service.deviceListener.deleteDialogState.reset();
            // The cast relies on deleteDialogState being a FileDeleteTask in this mode, and the
            // task deletes by file.
            FileDeleteTask deleteTask = (FileDeleteTask) app.service.deviceListener.deleteDialogState;
            deleteTask.file = app.service.deviceListener.sessionC.currentItem.file;
            label = deleteTask.file.getName();
        } else {
            app.service.deviceListener.deleteDialogState.reset();
            // This branch dereferences currentSession, so a current session must exist. The delete
            // is matched by sessionId, and the label falls back to the start time when the name is
            // empty.
            app.service.deviceListener.deleteDialogState.expectedId = app.service.deviceListener.session.currentSession.sessionId;
            label = app.service.deviceListener.session.currentSession.name;
            if (TextUtils.isEmpty(label)) {
                label = dateFormat.format(app.service.deviceListener.session.currentSession.startTimeMillis);
            }
        }
        app.service.deviceListener.deleteDialogState.label = label;
        openDialog(R.string.ConfirmDeleteSession);
    }

    @Override
    protected CenteredDialog createNoNetProgress(PendingRequest req) {
        CenteredDialog dialog = super.createNoNetProgress(req);
        // The dismiss hook is added only when req is the stored pendingRequest, its request state
        // is above 3, and its class is exactly SessionsUploadRequest. Because the test uses
        // getClass ==, subclasses do not match.
        if (recallState.pendingRequest != null)
            if (recallState.pendingRequest == req && recallState.pendingRequest.request.getState() > 3 &&
                    recallState.pendingRequest.request.getClass() == SessionsUploadRequest.class) {
                if (dialog != null) {
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // Dismissing the progress dialog reopens the end dialog as dirty, so
                            // the user chooses again what to do with the session.
                            requestClose(false, false, true);
                        }
                    });
                }
            }
        return dialog;
    }

    @Override
    public void createDialog(int id) {
        if (id == R.string.ConfirmDeleteSession) {
            String fileName = app.service.deviceListener.deleteDialogState.label;
            // A null or empty label is replaced with an empty string before it is put into the
            // format string.
            if (TextUtils.isEmpty(fileName)) {
                fileName = "";
            }
            dialog = new ConfirmationDialog(context, String.format(getResources().getString(R.string.ConfirmDeleteSession), fileName)) {
                @Override
                public void onNegativeClick() {
                    closeDialog();
                }

                @Override
                public void onPositiveClick() {
                    // The delete starts, then the session is reset, then the screen finishes.
                    // Nothing here waits for the delete to complete.
                    super.onPositiveClick();
                    app.service.deviceListener.deleteDialogState.start();
                    stopSession();
                    ActivityRecall.this.finish();
                }
            };
        } else if (id == R.string.SendSessionOnErrorRspCodeMsg) {
            dialog = new OkDialog(this, R.string.SendSessionOnErrorRspCodeMsg) {
                @Override
                public void onDismissed() {
                    // After the error message closes, the end dialog is reopened with isDirty
                    // true, so the session can still be saved or discarded.
                    closeDialog();
                    requestClose(false, false, true);
                }
            };
        } else {
            super.createDialog(id);
        }
    }

    @Override
    public void onMessage(IntBitSet flags, Object data) {
        super.onMessage(flags, data);
        // Flag 43 carries a PendingRequest. A non-null request is stored for createNoNetProgress
        // to match against, and a null one reopens the end dialog as dirty.
        if (flags.contains(43)) {
            PendingRequest pendingRequest = (PendingRequest) data;
            if (pendingRequest != null) {
                recallState.pendingRequest = pendingRequest;
            } else {
                requestClose(false, false, true);
            }
        }
    }

    @Override
    public void showMessage(IntBitSet flags, Object data) {
        super.showMessage(flags, data);
        // Flag 127 is handled in both modes and redraws the header, pages, parts navigation and
        // buttons.
        if (flags.contains(127)) {
            refreshSubscreens();
        }
        if (app.service.deviceListener.sessionC.enabled) {
            if (flags.contains(123)) {
                // Handles the result of the record load started by saveSession or confirmSave. At
                // state 3 with typeChanged set, the activity finishes with 10503 instead of
                // refreshing, because the page adapter and tab labels were picked from
                // deviceTypeMode in onCreate. At state 4 the load error dialog is shown.
                int state = app.service.deviceListener.reportsListState.state;
                if (state == 3) {
                    if (recallState.typeChanged) {
                        setResult(10503);
                        finish();
                    } else {
                        refreshSubscreens();
                        hideProgress();
                    }
                } else if (state == 4) {
                    hideProgress();
                    openDialog(R.string.FailedToReadSessionData);
                }
            }
        } else {
            // Flag 63 reports a link change. It is acted on only when the link is one of the two
            // current links, which are compared while holding the deviceListener monitor.
            if (flags.contains(63) && data != null) {
                FramedConnection link = (FramedConnection) data;
                synchronized (app.service.deviceListener) {
                    if (link == app.service.deviceListener.primaryLink || link == app.service.deviceListener.secondaryLink) {
                        onConnectionChanged();
                    }
                }
            }
            if (flags.contains(54)) {
                // isWaitingSave is set before the end dialog opens, so a later close path can
                // finish the screen. The saving argument is true only when data is the very
                // STOP_SIGNAL object.
                app.service.deviceListener.session.isWaitingSave = true;
                requestClose(data == SessionController2.STOP_SIGNAL, false, false);
            }
            if (flags.contains(53)) {
                hideProgress();
                updateButtons();
                // Finishes only when the controller is paused and the session is both waiting for
                // save and closed. Controller states 0, 3, 5 and 7 finish with result 0, and
                // states 2 and 4 finish with the save result. State 1 falls through to
                // finishWithCode, but only if finishRequested is set. Any other state leaves the
                // screen open.
                if (app.service.deviceListener.sessionController.paused) {
                    if (app.service.deviceListener.session.isWaitingSave && app.service.deviceListener.session.isSessionClosed) {
                        int command = app.service.deviceListener.sessionController.state;
                        if (command == 0 || command == 3 || command == 5 || command == 7) {
                            setResult(0);
                            finish();
                        } else if (command == 2 || command == 4) {
                            finishWithSaveResult();
                        } else if (app.service.deviceListener.session.finishRequested) {
                            if (app.service.deviceListener.sessionController.state == 1) {
                                finishWithCode(app.service.deviceListener.session.finishReason);
                            }
                        }
                    }
                }
            }
            // Flag 44 hides the progress and shows the send error. Dismissing that dialog reopens
            // the end dialog.
            if (flags.contains(44)) {
                hideProgress();
                openDialog(R.string.SendSessionOnErrorRspCodeMsg);
            }
            // Flag 144 auto-closes a paused, closed session. Controller state 1 requires session
            // mode 103. States 2, 4 and 7 take the other branch, and any other state returns. Both
            // branches need the session to be stopping or ended and need a user who passes the
            // same check as requestClose.
            if (app.service.deviceListener.sessionController.paused && flags.contains(144) && app.service.deviceListener.session.isSessionClosed) {
                int command = app.service.deviceListener.sessionController.state;
                Runnable runnable;
                if (command != 1) {
                    if ((command != 2 && command != 4 && command != 7)
                            || (!app.service.deviceListener.session.isStopping() && !app.service.deviceListener.session.isEnded())) {
                        return;
                    }
                    DeviceStatusChecker user = app.service.currentUser;
                    if (user == null || (!AppUtils.isEnabledByDefault && !user.isReady())) {
                        return;
                    }
                    if (app.service.deviceListener.sessionController.state == 7) {
                        // For state 7 the result 0 is set before both the ended check and the
                        // submit below.
                        setResult(0);
                    }
                    // An ended session finishes here with the save result for states 2 and 4. For
                    // state 7 it returns and leaves the screen open with result 0 set.
                    if (app.service.deviceListener.session.isEnded()) {
                        int current = app.service.deviceListener.sessionController.state;
                        if (current == 2 || current == 4) {
                            finishWithSaveResult();
                        }
                        return;
                    }
                    // The session is marked as waiting and discarded, and both timers are reset,
                    // before the submit. The flag-53 path or onUploadFinished can then close the
                    // screen once the submit completes.
                    app.service.deviceListener.session.isWaitingSave = true;
                    app.service.deviceListener.session.discarded = true;
                    app.service.deviceListener.session.primaryTimer.reset();
                    app.service.deviceListener.session.secondaryTimer.reset();
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            // These three assignments match those in discardSession and the end
                            // dialog's save, except that finishReason is 2 here instead of 1.
                            app.service.deviceListener.session.nextStage = 3;
                            app.service.deviceListener.session.finishReason = 2;
                            app.service.deviceListener.session.submitSession(false);
                        }
                    };
                } else {
                    if (app.service.deviceListener.session.sessionMode != 103
                            || (!app.service.deviceListener.session.isStopping() && !app.service.deviceListener.session.isEnded())) {
                        return;
                    }
                    DeviceStatusChecker user = app.service.currentUser;
                    if (user == null || (!AppUtils.isEnabledByDefault && !user.isReady())) {
                        return;
                    }
                    // With controller state 1, an ended session goes through finishWithCode(2).
                    // Because isSessionActive decides that path, this may submit the session or
                    // reset it and leave.
                    if (app.service.deviceListener.session.isEnded()) {
                        finishWithCode(2);
                        return;
                    }
                    app.service.deviceListener.session.isWaitingSave = true;
                    app.service.deviceListener.session.discarded = true;
                    app.service.deviceListener.session.primaryTimer.reset();
                    app.service.deviceListener.session.secondaryTimer.reset();
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            app.service.deviceListener.session.nextStage = 3;
                            app.service.deviceListener.session.finishReason = 2;
                            app.service.deviceListener.session.submitSession(false);
                        }
                    };
                }
                // Whichever runnable was built runs under the BigProgress indicator.
                runWithProgress(R.string.BigProgress, runnable);
            }
        }
    }

    @Override
    public void onConfirmItem(Object object) {
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            BaseRecallFragment fragment = (BaseRecallFragment) adapter.getFragment(i);
            if (fragment != null) {
                fragment.onDataChanged(object);
            }
        }
    }

    /**
     * Stores the close parameters in the controller before showing the dialog, so that syncDialogs
     * can rebuild the same dialog later. With no user, or a user who is not ready while
     * AppUtils.isEnabledByDefault is false, no dialog is shown: the session is marked ended and
     * the screen closes if it was waiting for a save.
     */
    protected void requestClose(boolean saving, boolean recording, final boolean isDirty) {
        DeviceStatusChecker user = app.service.currentUser;
        if (user != null && (AppUtils.isEnabledByDefault || user.isReady())) {
            app.service.deviceListener.session.isStopped = true;
            app.service.deviceListener.session.isSaving = saving;
            app.service.deviceListener.session.isRecording = recording;
            app.service.deviceListener.session.sessionDirty = isDirty;
            app.service.deviceListener.session.isFinalized = false;

            if (sessionDialog == null && confirmDialog == null) {
                Session session = app.service.deviceListener.session.currentSession;
                // The second argument tells the dialog whether the current session holds any data.
                // A null session counts as empty.
                sessionDialog = new SessionEndDialog(context, saving, session != null && !session.isEmpty()) {
                    @Override
                    public void onCancelled() {
                        super.onCancelled();
                        // Cancelling clears finishReason and the wait flag, so later messages will
                        // not close the screen on their own.
                        app.service.deviceListener.session.finishReason = 0;
                        app.service.deviceListener.session.isWaitingSave = false;
                    }

                    @Override
                    public void onDismissed() {
                        // Calls initFlags on the controller and clears the field, so that the next
                        // requestClose or syncDialogs can open a new dialog.
                        app.service.deviceListener.session.initFlags();
                        sessionDialog = null;
                    }

                    @Override
                    public void discard() {
                        // A dirty session needs a second confirmation before it is dropped.
                        // isFinalized is set so that syncDialogs can bring the confirmation back.
                        // A clean session finishes immediately.
                        if (isDirty) {
                            if (confirmDialog == null) {
                                app.service.deviceListener.session.isFinalized = true;
                                confirmDialog = new DiscardConfirmDialog(ActivityRecall.this.context, true) {
                                    @Override
                                    public void onDismissed() {
                                        app.service.deviceListener.session.isFinalized = false;
                                        confirmDialog = null;
                                    }

                                    @Override
                                    public void discard() {
                                        if (sessionDialog != null) sessionDialog.dismiss();
                                        // When a save is pending, the session state is reset and
                                        // finishIfSessionClosed below closes the screen. Otherwise
                                        // the screen finishes through finishWithResult.
                                        if (app.service.deviceListener.session.isWaitingSave) {
                                            app.service.deviceListener.session.resetSessionState();
                                        } else {
                                            finishWithResult();
                                        }
                                        finishIfSessionClosed();
                                    }

                                    // Keeping changes nothing here. The confirmation closes and
                                    // onDismissed clears isFinalized, while the end dialog
                                    // underneath is not dismissed.
                                    @Override
                                    public void keep() {

                                    }
                                };
                            }
                        } else {
                            finishWithResult();
                            finishIfSessionClosed();
                        }
                    }

                    @Override
                    public void save() {
                        // The discarded mark and the timer resets happen even without a current
                        // session. The dialog is dismissed and the session submitted only when one
                        // exists.
                        app.service.deviceListener.session.discarded = true;
                        app.service.deviceListener.session.primaryTimer.reset();
                        app.service.deviceListener.session.secondaryTimer.reset();
                        if (app.service.deviceListener.session.currentSession != null) {
                            if (sessionDialog != null) sessionDialog.dismiss();
                            runWithProgress(R.string.BigProgress, new Runnable() {
                                @Override
                                public void run() {
                                    app.service.deviceListener.session.nextStage = 3;
                                    app.service.deviceListener.session.finishReason = 1;
                                    app.service.deviceListener.session.submitSession(false);
                                }
                            });
                        }
                    }
                };
            }
        } else {
            app.service.deviceListener.session.markEnded(false);
            finishIfSessionClosed();
        }
    }

    /**
     * finishReason is read after stopSession, so the result reflects its value after the reset: 1
     * gives RESULT_CANCELED, and anything else gives 11.
     */
    protected void finishWithResult() {
        stopSession();
        setResult((app.service.deviceListener.session.finishReason == 1) ? RESULT_CANCELED : 11);
        finish();
    }

    protected void finishWithSaveResult() {
        stopSession();
        // Result 12 is returned when not logging and the side is not ready, otherwise 10. The same
        // condition picks the connection icon over the play icon in updateButtons.
        setResult((!AppUtils.isLogging && !app.service.deviceListener.isSideReady()) ? 12 : 10);
        finish();
    }

    /**
     * Moves recordQueue forward and stores the new item in both sessionC.currentItem and
     * connectionInfo. When an item exists, it is loaded either by file import or by fileHash
     * request, depending on AppUtils.isEnabledByDefault. At the end of the queue, if the queue is
     * already loading sessions, only the buttons and progress are updated. Otherwise
     * recordQueue.load is started, but only when reload is true.
     */
    protected void saveSession(boolean reload) {
        recallState.connectionInfo = app.service.deviceListener.sessionC.currentItem = app.service.deviceListener.recordQueue.next();
        Runnable runnable;
        if (recallState.connectionInfo != null) {
            // typeChanged is true only if a current session exists and its deviceTypeMode differs
            // from the new item's groupIndex. The flag-123 handler reads it to decide between
            // refreshing and finishing with 10503.
            recallState.typeChanged = (app.service.deviceListener.session.currentSession != null && app.service.deviceListener.session.currentSession.deviceTypeMode != recallState.connectionInfo.groupIndex);
            runnable = new Runnable() {
                @Override
                public void run() {
                    app.service.deviceListener.reportsListState.reset();
                    if (AppUtils.isEnabledByDefault) {
                        ((ImportController) app.service.deviceListener.reportsListState).startImport(recallState.connectionInfo.file, recallState.connectionInfo);
                    } else {
                        app.service.deviceListener.reportsListState.requestSession(recallState.connectionInfo.fileHash, false, false);
                    }
                }
            };
        } else {
            if ((app.service.deviceListener.recordQueue.state == RecordQueue.LOAD_SESSIONS)) {
                updateButtons();
                hideProgress();
                return;
            }
            if (!reload) return;
            runnable = new Runnable() {
                @Override
                public void run() {
                    app.service.deviceListener.recordQueue.load();
                }
            };
        }
        runWithProgress(R.string.BigProgress, runnable);
    }

    /**
     * This is the backward counterpart of saveSession, using recordQueue.previous. It has no load
     * fallback, so when there is no previous item nothing is started beyond updating
     * connectionInfo and currentItem to null.
     */
    protected void confirmSave() {
        recallState.connectionInfo = app.service.deviceListener.sessionC.currentItem = app.service.deviceListener.recordQueue.previous();
        if (recallState.connectionInfo != null) {
            recallState.typeChanged = (app.service.deviceListener.session.currentSession != null && app.service.deviceListener.session.currentSession.deviceTypeMode != recallState.connectionInfo.groupIndex);
            runWithProgress(R.string.BigProgress, new Runnable() {
                @Override
                public void run() {
                    app.service.deviceListener.reportsListState.reset();
                    if (AppUtils.isEnabledByDefault) {
                        ((ImportController) app.service.deviceListener.reportsListState).startImport(recallState.connectionInfo.file, recallState.connectionInfo);
                    } else {
                        app.service.deviceListener.reportsListState.requestSession(recallState.connectionInfo.fileHash, false, false);
                    }
                }
            });
        }
    }

    /**
     * Wired to the first button while the session is stopping. It submits with nextStage 3 and
     * finishReason 1, the same as the end dialog's save.
     */
    protected void discardSession() {
        app.service.deviceListener.session.discarded = true;
        app.service.deviceListener.session.primaryTimer.reset();
        app.service.deviceListener.session.secondaryTimer.reset();
        if (app.service.deviceListener.session.currentSession != null) {
            runWithProgress(R.string.BigProgress, new Runnable() {
                @Override
                public void run() {
                    app.service.deviceListener.session.nextStage = 3;
                    app.service.deviceListener.session.finishReason = 1;
                    app.service.deviceListener.session.submitSession(false);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        finishWithCode(1);
    }

    /**
     * Called with canSave from updateButtons. When it is true, the confirmation is built through
     * dialogPending so that onReady can rebuild it. When it is false, the screen finishes without
     * asking. The call does nothing while a confirmation already exists.
     */
    protected void requestDiscard(boolean isEnded) {
        if (confirmDialog == null) {
            if (isEnded) {
                app.service.deviceListener.session.isFinalized = true;
                recallState.dialogPending = true;
                updateDisconnectDialog();
            } else {
                finishWithResult();
            }
        }
    }

    /**
     * The menu is anchored to the third button and is not shown without a current session. Without
     * connectionInfo the menu has no items. The send-report entry also depends on a setting that
     * defaults to false.
     */
    protected void showOptionsMenu() {
        if (app.service.deviceListener.session.currentSession == null) return;
        ContextThemeWrapper contextWrapper = new ContextThemeWrapper(app, R.style.MyPopupMenu);
        PopupMenu popup = new PopupMenu(contextWrapper, thirdButtonLayout);
        popup.getMenuInflater().inflate(R.menu.menu_empty, popup.getMenu());
        if (recallState.connectionInfo != null) {
            if (app.service.settings.getDefaultBoolean("pref_key_session_send_report", false)) {
                popup.getMenu().add(0, R.id.action_send_report, 2, R.string.SENDREPORT);
            }
            popup.getMenu().add(0, R.id.action_share, 2, R.string.SHARE);

            // The Strava entry is offered only when the session is not on Strava yet, and the TP
            // entry only when it is not on TrainingPeaks yet.
            if (!recallState.connectionInfo.uploadedToStrava) {
                popup.getMenu().add(0, R.id.action_upload_strava, 2, R.string.UPLOAD2STRAVA);
            }
            if (!recallState.connectionInfo.uploadedToTrainingPeaks) {
                popup.getMenu().add(0, R.id.action_upload_tp, 2, R.string.UPLOAD2TP);
            }
        }
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Runnable uploadRunnable = null;
                Intent intent = null;
                int textId = 0;
                String subject;
                String footer;
                switch (item.getItemId()) {
                    case R.id.action_send_report:
                        if (app.service.deviceListener.session.currentSession != null) {
                            Resources res = getResources();
                            // The subject names the device protocol label and numeric id. The HTML
                            // footer lists the record's date, user prefix, type and device.
                            subject = "Session report " + app.service.deviceListener.session.currentSession.device.protocol.label +
                                    " " + app.service.deviceListener.session.currentSession.device.numericId;

                            footer = "DATE<br />" + dateFormat.format(recallState.connectionInfo.timestamp);
                            footer += "<br /><br />USER<br />" + recallState.connectionInfo.prefix;
                            footer += "<br /><br />TYPE<br />" + Session.getTypeLabel(recallState.connectionInfo.kind, getResources());
                            String device = res.getString(AppUtils.DeviceModeConfig.shortNameRes(recallState.connectionInfo.groupIndex));
                            // The left or right side is appended to the device name only when
                            // isNotSweepOrScull is false for the record's groupIndex.
                            if (!AppUtils.DeviceModeConfig.isNotSweepOrScull(recallState.connectionInfo.groupIndex)) {
                                device = device + " " + res.getString(AppUtils.DeviceModeConfig.leftRightString(recallState.connectionInfo.leftSide));
                            }
                            footer += "<br /><br />DEVICE<br />" + device;

                            intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"session-reports@mail.example"});
                            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                            // The record file is shared through FileProvider under the authority
                            // made of the package name plus .provider.
                            // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app open it.
                            intent.putExtra(Intent.EXTRA_STREAM,
                                    FileProvider.getUriForFile(app, app.getApplicationContext().getPackageName() + ".provider",
                                            recallState.connectionInfo.file));
                            intent.setType("text/html");
                            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(footer));
                            startActivity(Intent.createChooser(intent, getResources().getString(R.string.SendReport)));
                        }
                        break;
                    case R.id.action_share:
                        intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.putExtra(Intent.EXTRA_STREAM,
                                FileProvider.getUriForFile(app, app.getApplicationContext().getPackageName() + ".provider",
                                        recallState.connectionInfo.file));
                        intent.setType("image/jpeg");
                        startActivity(Intent.createChooser(intent, getResources().getString(R.string.SendSession)));
                        break;
                    // Each upload entry clears the upload status and errors before startUpload,
                    // with the arguments 1, 1 for this entry and 2, 2 for the next. The runnable
                    // is run under progress after the switch.
                    case R.id.action_upload_strava:
                        textId = R.string.BigProgress;
                        uploadRunnable = new Runnable() {
                            @Override
                            public void run() {
                                app.service.deviceListener.uploadSession.clearStatus();
                                app.service.deviceListener.uploadSession.clearErrors();
                                app.service.deviceListener.uploadSession.startUpload(1, 1, recallState.connectionInfo, null);
                            }
                        };
                        break;
                    case R.id.action_upload_tp:
                        textId = R.string.BigProgress;
                        uploadRunnable = new Runnable() {
                            @Override
                            public void run() {
                                app.service.deviceListener.uploadSession.clearStatus();
                                app.service.deviceListener.uploadSession.clearErrors();
                                app.service.deviceListener.uploadSession.startUpload(2, 2, recallState.connectionInfo, null);
                            }
                        };
                        break;
                }
                // Only the upload entries set a runnable. The send and share entries have already
                // started their chooser inside the switch.
                if (uploadRunnable != null) {
                    runWithProgress(textId, uploadRunnable);
                }
                return true;
            }
        });
    }

    /**
     * Rebuilds the footer for the current mode and replaces the click listeners on every call. In
     * browse mode, the second through fifth buttons delete, show options, load the previous record
     * and load the next record. For a stopped or idle session, only the first two buttons remain.
     * Otherwise the button row is hidden behind the footer background.
     */
    protected void updateButtons() {
        if (app.service == null) {
            return;
        }
        backLayout.setVisibility(View.VISIBLE);
        borderBack.setVisibility(View.VISIBLE);

        buttonsLayout.setVisibility(View.VISIBLE);
        footerBackground.setVisibility(View.GONE);
        if (app.service.deviceListener.sessionC.enabled) {
            firstButtonLayout.setVisibility(View.GONE);
            binIcon.setImageResource(R.drawable.png_icon_bin);
            uploadIcon.setImageResource(R.drawable.png_icon_upload);
            thirdButtonLayout.setEnabled(true);
            boolean canPrev = app.service.deviceListener.recordQueue.hasPrevious();
            boolean canNext = app.service.deviceListener.recordQueue.hasNext();

            // The previous and next buttons are enabled and drawn as enabled or disabled from
            // recordQueue's hasPrevious and hasNext, so the ends of the queue cannot be stepped
            // past.
            fourthButtonLayout.setEnabled(canPrev);
            fifthButtonLayout.setEnabled(canNext);

            prevIcon.setImageResource(
                    canPrev ? R.drawable.png_prev : R.drawable.png_disabled_prev);
            nextIcon.setImageResource(
                    canNext ? R.drawable.png_next : R.drawable.png_disabled_next);

            secondButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmDeleteSession();
                }
            });
            thirdButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showOptionsMenu();
                }
            });
            fourthButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmSave();
                }
            });
            fifthButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveSession(true);
                }
            });

        } else if (isSessionActive()) {
            space1.setVisibility(View.VISIBLE);
            thirdButtonLayout.setVisibility(View.GONE);
            fourthButtonLayout.setVisibility(View.GONE);
            fifthButtonLayout.setVisibility(View.GONE);
            space2.setVisibility(View.GONE);
            space3.setVisibility(View.GONE);
            space4.setVisibility(View.GONE);
            overlayLayout.setVisibility(View.GONE);
            int visibility = View.VISIBLE;
            if (app.service.deviceListener.session.isStopping()) {
                DeviceStatusChecker user = app.service.currentUser;
                // canSave is false when there is no user. With a user, it is true when
                // AppUtils.isEnabledByDefault is set or the user is ready, the same rule
                // requestClose applies.
                final boolean canSave = user == null ? false : (AppUtils.isEnabledByDefault || user.isReady());
                firstButtonLayout.setEnabled(canSave);
                secondButtonLayout.setEnabled(true);
                firstButtonIcon.setImageResource(canSave ? R.drawable.png_icon_save : R.drawable.png_icon_disabled_save);
                binIcon.setImageResource(R.drawable.png_icon_bin);
                firstButtonLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        discardSession();
                    }
                });

                secondButtonLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        requestDiscard(canSave);
                    }
                });
            } else {
                // A session that is neither stopping nor ended returns here, after the extra
                // buttons are hidden but before the first button's state and visibility are
                // touched.
                if (!app.service.deviceListener.session.isEnded()) {
                    return;
                }
                firstButtonLayout.setEnabled(true);
                secondButtonLayout.setEnabled(false);
                firstButtonIcon.setImageResource((!AppUtils.isLogging && !app.service.deviceListener.isSideReady()) ? R.drawable.png_icon_connection : R.drawable.png_icon_play);
                binIcon.setImageResource(R.drawable.png_icon_disabled_stop);
                firstButtonLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finishWithSaveResult();
                    }
                });

                // In timed mode with a usable link or logging on, the first button keeps its space
                // but becomes invisible.
                if (app.service.deviceListener.session.isTimedMode() && (AppUtils.isLogging || app.service.deviceListener.isSideReady())) {
                    visibility = View.INVISIBLE;
                }
            }
            firstButtonLayout.setVisibility(visibility);
        } else {
            buttonsLayout.setVisibility(View.GONE);
            footerBackground.setVisibility(View.VISIBLE);
            overlayLayout.setVisibility(View.GONE);
        }
    }

    public void updateHeader() {
        Session session = app.service.deviceListener.session.currentSession;
        if (session != null) {
            // The header time is the start of the selected split, taken from currentIndex, and is
            // shown in the session's own time zone rather than the device's.
            long timeStamp = session.getSplitTime(app.service.deviceListener.session.currentIndex);
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(timeStamp);
            calendar.setTimeZone(app.service.deviceListener.session.currentSession.timeZone);

            // The quoted 's' after %' puts a literal %s after the day number. String.format then
            // replaces it with the HTML ordinal suffix for the calendar's day of month. For day 3,
            // the text becomes MMM 3 followed by ParseUtils.ordinalSuffixHtml(3), then the year
            // and time.
            SimpleDateFormat format = new SimpleDateFormat("MMM d%'s' yyyy HH:mm");
            format.setTimeZone(app.service.deviceListener.session.currentSession.timeZone);
            String s = format.format(timeStamp);
            s = String.format(s, ParseUtils.ordinalSuffixHtml(calendar.get(Calendar.DAY_OF_MONTH)));

            dateTimeText.setText(Html.fromHtml(s));
            if (descriptionText != null) {
                descriptionText.setText(app.service.deviceListener.session.currentSession.name);
            }

            if (subtitleText != null) {
                subtitleText.setText(app.service.deviceListener.session.currentSession.description);
            }

            // The summary page, at index 0, hides the range tabs, and pages 1 to 3 show them.
            switch (pager.getCurrentItem()) {
                case 0:
                    rangeTabView.setVisibility(View.GONE);
                    break;
                case 1:
                case 2:
                case 3:
                    rangeTabView.setVisibility(View.VISIBLE);
                    break;
            }

            if (descriptionText != null && subtitleText != null) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) subtitleText.getLayoutParams();
                Resources res = getResources();
                int left = !TextUtils.isEmpty(app.service.deviceListener.session.currentSession.name) ?
                        res.getDimensionPixelSize(R.dimen.session_name_description_margin) : 0;
                layoutParams.setMargins(left, layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
                int dimenId = TextUtils.isEmpty(app.service.deviceListener.session.currentSession.name)
                        && TextUtils.isEmpty(app.service.deviceListener.session.currentSession.description) ?
                        R.dimen.session_name_bottom_margin_collapsed : R.dimen.session_name_bottom_margin;
                float margin = res.getDimensionPixelSize(dimenId);

                layoutParams = (RelativeLayout.LayoutParams) dateTimeText.getLayoutParams();
                layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, (int) margin);
            }
            updateTabRangeLayout();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Used when the device type mode is neither 1 nor 2. Position 0, and any position outside 1 to
     * 3, gets the summary page.
     */
    public class PagesAdapter extends TaggedPagerAdapter {

        public PagesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // This count must stay equal to the tab count in onCreate, because tab indexes are
            // passed straight to setCurrentItem.
            return 4;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 1:
                    fragment = RecallStrokesFragment.newInstance();
                    break;
                case 2:
                    fragment = RecallBalanceScullFragment.newInstance();
                    break;
                case 3:
                    fragment = RecallSignalsFragment2.newInstance();
                    break;
                default:
                    fragment = RecallSummaryFragment.newInstance();
                    break;
            }

            return fragment;
        }
    }

    /**
     * Used for device type modes 1 and 2. It has the same four slots but uses the sweep balance
     * page, the signals page without a legend and the summary page built with true.
     */
    public class AltPagesAdapter extends TaggedPagerAdapter {

        public AltPagesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 1:
                    fragment = RecallStrokesFragment.newInstance();
                    break;
                case 2:
                    fragment = RecallBalanceSweepFragment.newInstance();
                    break;
                case 3:
                    fragment = RecallSignalsNoLegendFragment.newInstance();
                    break;
                default:
                    fragment = RecallSummaryFragment.newInstance(true);
                    break;
            }

            return fragment;
        }
    }

    @Override
    protected void onSessionChanged() {
        super.onSessionChanged();

        updateButtons();
        // When the controller is paused with completionState 2, flag 144 is replayed through
        // onMessage with null data. This starts the same auto-close checks as a real message.
        if (app.service.deviceListener.sessionController.paused && app.service.deviceListener.session.completionState == 2) {
            onMessage(IntBitSet.of(new int[]{144}), null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recall);

        // Seeded from the live link state, so the first onConnectionChanged fires only when that
        // state actually changes.
        recallState.connected = app.service.deviceListener.isSideReady();
        sessionDialog = null;
        confirmDialog = null;
        pager = (ViewPager) findViewById(R.id.vpViewPager);
        tabView = (TabView) findViewById(R.id.tbTabMain);
        tabView.setTypeface(typeface);
        tabView.setModel(new TabModel() {
            @Override
            public int getTabCount() {
                return 4;
            }

            @Override
            public String getTabText(int position) {
                int resId = R.string.SUMMARY;
                switch (position) {
                    case 1:
                        resId = R.string.STROKES;
                        break;
                    case 2:
                        int mode = app.service.deviceListener.session.currentSession != null ?
                                app.service.deviceListener.session.currentSession.deviceTypeMode : AppUtils.DeviceModeConfig.modeIndex;
                        // Uses the same mode 1 or 2 test as the adapter choice below, so the third
                        // tab reads STROKE exactly when AltPagesAdapter is used. Without a current
                        // session, the mode comes from AppUtils.DeviceModeConfig.modeIndex.
                        resId = (mode == 1 || mode == 2) ? R.string.STROKE : R.string.BALANCE;
                        break;
                    case 3:
                        resId = R.string.SIGNALS;
                        break;
                }
                return getResources().getString(resId);
            }
        });
        tabView.setListener(new TabView.TabListener() {
            @Override
            public void onTabSelected(int index) {
                pager.setCurrentItem(index);
            }
        });

        int mode = app.service.deviceListener.session.currentSession != null ?
                app.service.deviceListener.session.currentSession.deviceTypeMode : AppUtils.DeviceModeConfig.modeIndex;
        adapter = mode == 1 || mode == 2 ? new AltPagesAdapter(fragmentManager()) : new PagesAdapter(fragmentManager());
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                tabView.setTab(position);

                BaseRecallFragment fragment = (BaseRecallFragment) adapter.getFragment(position);
                if (fragment != null) {
                    fragment.refresh();
                }
                // Saves the selected page index under recall_subscreen_index each time the page
                // changes.
                app.service.settings.putInt("recall_subscreen_index", position);
            }
        });
        // The limit equals the page count, so ViewPager keeps every created page attached. The
        // fragment loops can then reach pages that are off screen.
        pager.setOffscreenPageLimit(adapter.getCount());

        backLayout = (LinearLayout) findViewById(R.id.lyBack);
        backIcon = (ImageView) findViewById(R.id.ivBack);
        borderBack = findViewById(R.id.vBorderBack);
        footerBackground = findViewById(R.id.vFooterBgd);

        buttonsLayout = (LinearLayout) findViewById(R.id.lyButtons);
        firstButtonLayout = (LinearLayout) findViewById(R.id.lyBu0);
        secondButtonLayout = (LinearLayout) findViewById(R.id.lyBu1);
        thirdButtonLayout = (LinearLayout) findViewById(R.id.lyBu2);
        fourthButtonLayout = (LinearLayout) findViewById(R.id.lyBu3);
        fifthButtonLayout = (LinearLayout) findViewById(R.id.lyBu4);
        firstButtonIcon = (ImageView) findViewById(R.id.ivBu0);
        binIcon = (ImageView) findViewById(R.id.ivBu1);
        uploadIcon = (ImageView) findViewById(R.id.ivBu2);
        prevIcon = (ImageView) findViewById(R.id.ivBu3);
        nextIcon = (ImageView) findViewById(R.id.ivBu4);
        space1 = findViewById(R.id.vSpace1);
        space2 = findViewById(R.id.vSpace2);
        space3 = findViewById(R.id.vSpace3);
        space4 = findViewById(R.id.vSpace4);

        headerLayout = (RelativeLayout) findViewById(R.id.lyHeader);

        partsNavLayout = (LinearLayout) findViewById(R.id.lyPartsNav);
        partText = (TextViewWbyText) findViewById(R.id.tvPart);
        prevPartLayout = (LinearLayout) findViewById(R.id.lyBuPartPrev);
        nextPartLayout = (LinearLayout) findViewById(R.id.lyBuPartNext);
        prevPartIcon = (ImageView) findViewById(R.id.ivBuPartPrev);
        nextPartIcon = (ImageView) findViewById(R.id.ivBuPartNext);

        overlayLayout = (LinearLayout) findViewById(R.id.lyOverlay);
        overlayMessage = (TextView) findViewById(R.id.tvOverlayMsg);

        backIcon.setImageResource(R.drawable.png_icon_back);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        partText.setTypeface(typeface);
        partText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // showParams is set before showParamsDialog is called.
                recallState.showParams = true;
                showParamsDialog();
            }
        });
        overlayMessage.setTypeface(typeface);

        // In browse mode the first spacer is hidden because the first button is also hidden.
        if (app.service.deviceListener.sessionC.enabled) {
            space1.setVisibility(View.GONE);
        }
        prevPartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goPrevPart();
            }
        });
        nextPartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goNextPart();
            }
        });

        // connectionInfo is seeded from the queue's current record, which the options menu and the
        // upload entries read.
        recallState.connectionInfo = app.service.deviceListener.recordQueue.current();
        // The range layout check that runs from here is posted to headerLayout, so it executes
        // after onCreate, by which time rangeTabView has been assigned.
        updatePartsNav();
        updateButtons();
        dateTimeText = (TextView) findViewById(R.id.tvDateTime);
        if (dateTimeText != null) {
            dateTimeText.setTypeface(typeface);
        }

        descriptionText = null;
        if (descriptionText != null) {
            descriptionText.setTypeface(typeface);
        }
        subtitleText = null;
        if (subtitleText != null) {
            subtitleText.setTypeface(typeface);
        }

        rangeTabView = (TabView) findViewById(R.id.vTabRange);
        if (rangeTabView != null) {
            rangeTabView.setTypeface(typeface);
        }

        // updateHeader runs only after dateTimeText and rangeTabView are looked up, since it
        // writes to both without null checks.
        updateHeader();
        if (recallState.initialLoad) {
            recallState.initialLoad = false;
        }
        ServiceApp service = app.service;
    }

    @Override
    protected ActivityState createState() {
        return new RecallState();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (isSessionActive()) {
            // Each extra is removed once it is handled, so resuming again does not repeat the
            // discard or the dialog.
            if (getIntent().getBooleanExtra("extra_confirm_session_discard", false)) {
                getIntent().removeExtra("extra_confirm_session_discard");
                if (app.service.deviceListener.sessionController.paused) {
                    // When paused in controller state 7, nextStage is set to 3 and the session is
                    // marked as waiting for save before finishWithCode runs.
                    if (app.service.deviceListener.sessionController.state == 7) {
                        app.service.deviceListener.session.nextStage = 3;
                        app.service.deviceListener.session.isWaitingSave = true;
                    }
                }
                int exitCode = app.service.deviceListener.session.finishReason;
                // A finishReason of 0 is sent as 1, the same code a back press uses. Any other
                // value is passed through unchanged.
                finishWithCode(exitCode == 0 ? 1 : exitCode);
            }
            if (getIntent().getBooleanExtra("extra_show_dlg_biorower_disconnected", false)) {
                getIntent().removeExtra("extra_show_dlg_biorower_disconnected");

                openDialog(R.string.BiorowerConnectionLost);
            }
        }
    }
}
