/*
 * Runs the live rowing session screen. It builds a tabbed pager of sub screens, two configurable
 * metric slots, time and interval clocks, a pace target view and a three-button row, and keeps
 * them in step with the shared controller at app.service.deviceListener.session. Controller events
 * arrive in showMessage as a set of message ids; each id flags which parts to redraw, and
 * updateButtons rebuilds the buttons and overlay from the current session phase. Button and
 * remote-control actions change controller state, often while holding the deviceListener lock.
 * Closing goes through finishWith or finishIfDone, and both call releaseSession first; results of
 * child screens are matched by request code in onActivityResult.
 */
package com.dev.biorower.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.dev.biorower.R;
import com.dev.biorower.activities.base.ActivityState;
import com.dev.biorower.activities.base.DialogActivity;
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.app.PreferencesStore;
import com.dev.biorower.app.SessionController2;
import com.dev.biorower.app.workout.WorkoutData;
import com.dev.biorower.app.workout.SessionFile;
import com.dev.biorower.app.workout.TrackPoint;
import com.dev.biorower.app.workout.WorkoutStats;
import com.dev.biorower.app.workout.WorkoutStep;
import com.dev.biorower.connection.Connection;
import com.dev.biorower.connection.FramedConnection;
import com.dev.biorower.form.items.Module;
import com.dev.biorower.form.items.ModuleManager;
import com.dev.biorower.util.IntBitSet;
import com.dev.biorower.util.ParseUtils;
import com.dev.biorower.views.CountdownView;
import com.dev.biorower.views.CountdownWidget;
import com.dev.biorower.views.LayoutSessionTop3Values;
import com.dev.biorower.views.LayoutSessionTop4Values;
import com.dev.biorower.views.PaceTargetView;
import com.dev.biorower.views.TabModel;
import com.dev.biorower.views.TabView;
import com.dev.biorower.views.TextViewOffsetTopClock;
import com.dev.biorower.views.util.TaggedPagerAdapter;

public class ActivitySession extends DialogActivity {

////////////////////////////////////////////////////////////////
// session control

    protected SessionViewState state;

    /**
     * Sets the discarded flag and resets both timers. Only when a current session exists does it
     * set completionState to 3 and submit the session. showMessage and updateSplitValues check the
     * discarded flag, so a discarded session keeps its reset clocks and does not latch
     * valuesShown. updateButtons binds this to button0 while the session is stopping.
     */
    protected void discardSession() {
        app.service.deviceListener.session.discarded = true;
        app.service.deviceListener.session.primaryTimer.reset();
        app.service.deviceListener.session.secondaryTimer.reset();
        if (app.service.deviceListener.session.currentSession != null) {
            app.service.deviceListener.session.completionState = 3;
            app.service.deviceListener.session.submitSession(false);
        }
    }

    /**
     * Detaches the screen from the controller: it cancels any countdown, resets for restart,
     * unregisters (the counterpart of register at the end of onCreate) and re-inits sessionB.
     * Setting pendingRefresh makes the next onResume run its connection setup branch again.
     * Without a service it does nothing.
     */
    protected void releaseSession() {
        if (app.service != null) {
            state.pendingRefresh = true;
            app.service.deviceListener.session.cancelCountdown();
            app.service.deviceListener.session.resetForRestart();
            app.service.deviceListener.session.unregister();
            app.service.deviceListener.sessionB.init();
        }
    }

    /**
     * Closes the screen only if a finish was requested earlier, either by finishWith or by the
     * result handler. The flag is cleared first, so later calls do nothing until something sets it
     * again. Reason 1, the back-button path, reports RESULT_CANCELED; other reasons keep the
     * RESULT_OK set in onCreate.
     */
    public void finishIfDone() {
        SessionController2 ws = app.service.deviceListener.session;
        if (ws.finishRequested) {
            ws.finishRequested = false;
            if (ws.finishReason == 1) {
                ActivitySession.this.setResult(RESULT_CANCELED);
            }
            releaseSession();
            finish();
        }
    }

    /**
     * Resets the controller for restart. Buttons and sub screens are refreshed only when no finish
     * is pending; when one is pending, the callers hand over to finishIfDone instead.
     */
    protected void endSession() {
        app.service.deviceListener.session.resetForRestart();
        if (!app.service.deviceListener.session.finishRequested) {
            updateButtons();
            resumeSubScreens();
        }
    }

    /**
     * Serves the stop button and the remote handler. With no countdown and no pending resume, a
     * session that has recorded data is stopped, and an empty one is only reset. During a
     * countdown or a pending resume, the countdown is cancelled and the overlay hidden. In both of
     * those latter branches, reason 1 also ends the remote controller when it is paused and its
     * state is between 2 and 5.
     */
    protected void requestStop(int reason) {
        if ((!app.service.deviceListener.session.isCountingDown())
                && (!app.service.deviceListener.session.isResumePending())) {
            // With no current session there is nothing to stop, so it returns without touching the
            // UI.
            if (app.service.deviceListener.session.currentSession == null) return;
            if (!app.service.deviceListener.session.currentSession.isEmpty()) {
                // resultCode carries the stop reason into the end-of-session handling. Clearing
                // finishRequested keeps the screen open after this stop, unlike finishWith, which
                // sets it.
                app.service.deviceListener.session.resultCode = reason;
                app.service.deviceListener.session.finishRequested = false;
                app.service.deviceListener.session.stopSession(false, false);
            } else {
                endSession();
                if (app.service.deviceListener.sessionController.paused && (reason == 1) && (1 < app.service.deviceListener.sessionController.state) && (app.service.deviceListener.sessionController.state < 6))
                    app.service.deviceListener.sessionController.end();
            }
        } else {
            app.service.deviceListener.session.cancelCountdown();
            hideOverlay();
            updateButtons();
            if (app.service.deviceListener.sessionController.paused && (reason == 1) && (1 < app.service.deviceListener.sessionController.state) && (app.service.deviceListener.sessionController.state < 6))
                app.service.deviceListener.sessionController.end();
        }
    }

    /**
     * Bound to button1 while the session is stopping. It resets the session through endSession
     * whatever mustVerify holds.
     */
    protected void onStopRequested(boolean mustVerify) {
        endSession();
    }

    /**
     * Back is treated as a user cancel (reason 1). An active session is therefore stopped and
     * submitted rather than the screen closing at once.
     */
    @Override
    public void onBackPressed() {
        finishWith(1);
    }

    /**
     * Chooses by phase while holding the deviceListener lock. An in-progress, paused or suspended
     * session is stopped and submitted with finishRequested set. A session already stopping is
     * only submitted. Any other phase closes now. resultCode becomes 2 only for reason 2 and 1 for
     * every other reason. When the close is deferred, showMessage later calls finishIfDone on the
     * end or confirmation message.
     */
    public void finishWith(final int stopReason) {
        boolean finish = false;
        synchronized (app.service.deviceListener) {
            if ((app.service.deviceListener.session.isInProgress())
                    || (app.service.deviceListener.session.isPaused())
                    || (app.service.deviceListener.session.isSuspended())) {
                app.service.deviceListener.session.finishRequested = true;
                app.service.deviceListener.session.resultCode = ((stopReason != 2) ? 1 : 2);
                app.service.deviceListener.session.finishReason = stopReason;
                app.service.deviceListener.session.stopSession(false, false);
                app.service.deviceListener.session.submitSession(false);
            } else if ((app.service.deviceListener.session.isStopping())) {
                app.service.deviceListener.session.finishRequested = true;
                app.service.deviceListener.session.finishReason = stopReason;
                app.service.deviceListener.session.submitSession(false);
            } else {
                // Idle or already stopped: there is nothing to submit, so the screen leaves
                // directly once the lock is released.
                finish = true;
            }
        }
        // The result, release and close run after the synchronized block, so activity teardown
        // does not happen while the lock is held.
        if (finish) {
            if (stopReason == 1)
                ActivitySession.this.setResult(RESULT_CANCELED);

            app.service.deviceListener.session.finishRequested = false;
            ActivitySession.this.releaseSession();
            // Calls the base onBackPressed rather than this class's override, so closing does not
            // loop back into finishWith.
            super.onBackPressed();
        }
    }


////////////////////////////////////////////////////////////
// subscreens

    protected void resumeSubScreens() {
        // Refreshes the interval header and the metric values, then every page the adapter
        // returns; null fragments are skipped.
        updateIntervalLabel();
        refreshValues();
        for (int i = 0, c = pagerAdapter.getCount(); i < c; i++) {
            SessionFragment2 screen = (SessionFragment2) pagerAdapter.getFragment(i);
            if (screen != null) screen.refresh();
        }
    }

    @Override
    public void onBackItem(Object item) {
        // A dialog back on a sub screen's item is forwarded to every page. A back on either top
        // header is ignored, so the slot keeps its module.
        if ((item != valueHeaders[0]) && (item != valueHeaders[1])) {
            for (int i = 0, c = pagerAdapter.getCount(); i < c; i++) {
                SessionFragment2 screen = (SessionFragment2) pagerAdapter.getFragment(i);
                if (screen != null) screen.onDataChanged(item);
            }
        }
    }

    /**
     * A pick aimed at a sub screen is forwarded to all of them. A pick aimed at a top header
     * replaces that slot's module with selectedIds[0]; a key of 0 leaves the slot unchanged.
     */
    @Override
    public void onConfirmItem(Object item) {
        if ((item != valueHeaders[0]) && (item != valueHeaders[1])) {
            for (int i = 0, c = pagerAdapter.getCount(); i < c; i++) {
                SessionFragment2 screen = (SessionFragment2) pagerAdapter.getFragment(i);
                if (screen != null) screen.onItemChanged(item);
            }
        } else {
            // openMetricPicker seeded selectedIds with the slot's current key, so confirming
            // without a change stores the same module again.
            int key = state.selectedIds[0];
            if (key != 0) {
                Module m = ModuleManager.combinedModules.getById(key);
                for (int i = 0; i < valueHeaders.length; i++) {
                    if (item == valueHeaders[i]) {
                        metricSlots[i] = m;
                        // Persisting the key under topCustomParams[i] lets onCreate restore the
                        // choice later, where 1006 and 1005 are the defaults.
                        app.service.settings.putInt(PreferencesStore.topCustomParams[i], m.key);
                        refreshHeaders();
                        updateSplitValues();
                        // At most one header can match the item, so the loop stops at the first
                        // hit.
                        return;
                    }
                }
            }
        }
    }

    public void pauseSubScreens() {
        // Calls pause on each page the adapter returns; the ActivitySession result handling for
        // request 10323 calls this right after resumeSubScreens.
        for (int i = 0, c = pagerAdapter.getCount(); i < c; i++) {
            SessionFragment2 screen = (SessionFragment2) pagerAdapter.getFragment(i);
            if (screen != null) screen.pause();
        }
    }

////////////////////////////////////////////////////////////////
// message handling - interface responses

    protected void launchConnectionCheck() {
        // Opens the connections check in mode 1 with the firmware-version check enabled. Its
        // result returns under request 10322, the same code onResume uses for its mode 0 check, so
        // onActivityResult handles both alike.
        startActivityForResult(
                new Intent(context, ActivityConnsCheck.class)
                        .putExtra("extra_mode", 1)
                        .putExtra("extra_check_frmver", true),
                10322);
    }

    /**
     * Serves the start/resume button and the remote commands. It acts only when connected or in
     * logging mode. Under the lock, a paused session resumes; a session that is neither
     * resume-pending nor in progress is reset and a countdown started, with its length captured; a
     * resume-pending session restarts its countdown and the countdown view. After the lock is
     * released, the countdown overlay is shown on a start, and on the resume paths a paused remote
     * controller is set inactive.
     */
    protected void toggleStartPause() {
        boolean startMode = false;
        boolean pauseMode = false;
        long time = 0;
        if (state.connected||AppUtils.isLogging) {
            synchronized (app.service.deviceListener) {
                if ((app.service.deviceListener.session.isPaused())) {
                    app.service.deviceListener.session.resumeSession();
                    pauseMode = true;
                } else if (!app.service.deviceListener.session.isResumePending()) {
                    if ((!app.service.deviceListener.session.isInProgress())) {
                        endSession();
                        app.service.deviceListener.session.startCountdown();
                        // The duration is read inside the lock, so it matches the countdown just
                        // started.
                        time = app.service.deviceListener.session.countdownMillis;
                        startMode = true;

                    }
                } else {
                    app.service.deviceListener.session.beginCountdown();
                    countdown.resume();
                    updateButtons();
                    pauseMode = true;
                }
            }
            if (startMode) showCountdown(time);
            if (pauseMode && app.service.deviceListener.sessionController.paused)
                app.service.deviceListener.sessionController.setActive(false);
        }
    }

    /**
     * Serves the pause button. An in-progress session is paused. During a countdown, a resume is
     * signalled and the countdown extended; the ga_countdown setting (default -1) is passed only
     * when the remote controller is paused, and -1 otherwise. The returned time becomes the
     * controller's countdownMillis. Button taps pass true and the remote path passes false, so
     * only taps set a paused controller active again.
     */
    protected void togglePlayback(boolean skipMapAvailable) {
        boolean pauseMode = false;
        if ((app.service.deviceListener.session.isInProgress())) {
            app.service.deviceListener.session.pauseSession();
            pauseMode = true;
        } else if (app.service.deviceListener.session.isCountingDown()) {
            app.service.deviceListener.session.signalResume();
            app.service.deviceListener.session.countdownMillis = countdown.extendTime(app.service.deviceListener.sessionController.paused ? app.service.settings.getInt2("ga_countdown", -1) : -1L);
            updateButtons();
            pauseMode = true;
        }
        if (skipMapAvailable && pauseMode && app.service.deviceListener.sessionController.paused)
            app.service.deviceListener.sessionController.setActive(true);
    }

    /**
     * Works only in session mode 3. The buttons are redrawn only when sessionB reports that the
     * toggle took effect, which lets updateButtons choose the star icon again.
     */
    public void onStarTapped() {
        if ((app.service.deviceListener.session.sessionMode == 3) &&
                app.service.deviceListener.sessionB.toggleSelected())
            updateButtons();
    }

    /**
     * Only in session mode 1, and only while the session is in progress or paused, does this ask
     * the controller to stop; in other cases the button has no effect.
     */
    public void skipWorkout() {
        if ((app.service.deviceListener.session.sessionMode == 1) &&
                (app.service.deviceListener.session.isInProgress() || app.service.deviceListener.session.isPaused()))
            app.service.deviceListener.session.requestStop();
    }

    /**
     * Rest-screen skip button: asks sessionB to resume if it is waiting.
     */
    public void skipInterval() {
        app.service.deviceListener.sessionB.resumeIfWaiting();
    }

////////////////////////////////////////////////////////////////
// message handling

    @Override
    public void onBatteryLow(FramedConnection conn) {
        // During a countdown or an active session, this screen's own low-battery warning replaces
        // the base class handling.
        if (app.service.deviceListener.session.isCountingDown()||app.service.deviceListener.session.isInProgress())
            showLowBatteryWarning();
        else
            super.onBatteryLow(conn);
    }

    /**
     * Recomputes connectivity under the lock, first creating both test links in logging mode, and
     * acts only when the result differs from the cached flag. On a loss outside logging mode, any
     * primary or secondary link in state 3 is closed and keep-screen-on is cleared. Then, on the
     * UI thread, the buttons are refreshed, an optional alert plays, a toast appears if idle, and
     * an in-progress, paused or stopping session is stopped after the device connector restarts.
     */
    public void onConnectionChanged() {
        boolean connected;
        synchronized (app.service.deviceListener) {
            if (AppUtils.isLogging) {
                app.service.deviceListener.createTestLink(0);
                app.service.deviceListener.createTestLink(1);
            }
            connected = app.service.deviceListener.isSideReady();
        }
        // Only a change in connectivity does work, so repeated connection messages add nothing.
        // Regaining the connection just updates the flag here.
        if (state.connected != connected) {
            state.connected = connected;
            if((!state.connected) && !AppUtils.isLogging) {
                if ((app.service.deviceListener.primaryLink != null) && (app.service.deviceListener.primaryLink.state == 3))
                    app.service.deviceListener.primaryLink.close();
                if ((app.service.deviceListener.secondaryLink != null) && (app.service.deviceListener.secondaryLink.state == 3))
                    app.service.deviceListener.secondaryLink.close();
                clearKeepScreenOn();
                // These steps touch views, so they are posted to the UI thread rather than run on
                // the caller's thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateButtons();
                        if (app.service.settings.getDefaultBoolean("pref_key_audio_notifications_biorower_disconnect", true)) playAlert();
                        if ((app.service.deviceListener.session.isSessionIdle()))
                            showToast(R.string.BiorowerConnectionLost);
                        if (((app.service.deviceListener.session.isInProgress()))||
                                ((app.service.deviceListener.session.isPaused()))||
                                (app.service.deviceListener.session.isStopping())) {
                            app.service.deviceListener.deviceConnector.restart();
                            app.service.deviceListener.session.stopSession(true, false);
                        }
                    }
                });
            }
        }
    }

    public void setHrConnected(int status) {
        // Only status 3 counts as connected; each call logs the new flag.
        state.hrConnected = (status == 3);
        ParseUtils.log(state.hrConnected ? "HR connected" : "HR disconnected");
    }

////////////////////////////////////////////////////////////////
// message handling - session events

    public void showCountdown(long delay) {
        // A delay of zero or less does nothing. Otherwise the countdown view takes the place of
        // the message and rest panels inside the overlay, and the overlay is shown.
        if (delay > 0) {
            countdown.start(delay);
            countdown.setVisibility(View.VISIBLE);
            overlayMessage.setVisibility(View.GONE);
            restLayout.setVisibility(View.GONE);
            overlay.setVisibility(View.VISIBLE);
        }
    }

    public void showExamModeToast() {
        // Shown only in logging mode; the logging branch of onResume calls it.
        if (AppUtils.isLogging)
            Toast.makeText(this, getResources().getString(R.string.ExamModeOn), Toast.LENGTH_LONG).show();
    }

    @Override
    public void showMessage(IntBitSet message, Object data) {
        // The base class handles the message first. Each id below then sets a flag; the button row
        // is redrawn at most once for all of them. The remaining steps run in a fixed order:
        // connection, pace, rest overlay, session end, finish, splits, clocks, heart rate,
        // headers, remote commands, the Bluetooth request, and forwarding to the visible page.
        super.showMessage(message, data);

        // For id 63, data must be a Connection. A primary or secondary link triggers a
        // connectivity recheck, and the btLink updates the heart-rate flag from its state.
        if (message.contains(63) && (data != null)) {
            Connection conn = (Connection) data;
            synchronized (app.service.deviceListener) {
                if ((conn == app.service.deviceListener.primaryLink) || (conn == app.service.deviceListener.secondaryLink))
                    onConnectionChanged();
                if (conn == app.service.deviceListener.btLink)
                    setHrConnected(app.service.deviceListener.btLink.state);
            }
        }

        if (message.contains(125))
            paceView.refresh();

        // Only in session mode 3 does id 50 switch between the rest screen (while suspended) and a
        // hidden overlay.
        if (message.contains(50)) {
            if (app.service.deviceListener.session.sessionMode == 3) {
                if (app.service.deviceListener.session.isSuspended())
                    showRestScreen();
                else
                    hideSessionOverlay();
            }
        }

        boolean lapChanged = message.contains(41);
        boolean updateHeader = message.containsAny(130, 126);
        boolean countdownChanged = message.contains(46);
        boolean intervalStarted = message.contains(48);
        boolean intervalChanged = message.contains(49);
        boolean sessionEnded = message.contains(51);
        boolean updateButton = intervalStarted || sessionEnded || message.contains(52);
        boolean finishConfirmed = message.contains(53);
        boolean updateSplit = message.contains(38) || updateHeader;
        boolean updateValue = message.contains(39);

        // Skipped while a finish is pending, so a closing screen keeps the buttons it already
        // shows.
        if (!app.service.deviceListener.session.finishRequested)
            if (lapChanged || countdownChanged || updateButton || finishConfirmed)
                updateButtons();

        if (lapChanged || updateSplit) {
            if ((app.service.deviceListener.session.currentSession != null) && (app.service.deviceListener.session.currentSession.currentSplit != null) && (app.service.deviceListener.session.isInProgress())) {
                int count = app.service.deviceListener.session.currentSession.currentSplit.strokes.size();
                if (count > 0)
                    if ((totalTimeView != null) && (!totalTimeView.isFinished()) && (count < totalTimeView.totalSeconds) && (!app.service.deviceListener.session.discarded))
                        totalTimeView.setElapsedMillis(count * 1000);
            }
        }

        // Session end. For a session that is not idle: if a finish was requested and no server
        // connection is usable (none exists, or it is down and not enabled by default), the screen
        // resets and closes. Otherwise an ActivityRecall intent is prepared, flagged for a
        // disconnection dialog or a discard confirmation, and opened through ReconnectTask behind
        // a progress dialog. An idle session resets and closes if a finish was requested.
        if (sessionEnded) {
            if (totalTimeView != null) {
                totalTimeView.clockTicker.setBaseTime((app.service.deviceListener.session.currentSession != null) && (app.service.deviceListener.session.currentSession.currentSplit != null) ? app.service.deviceListener.session.currentSession.currentSplit.strokes.size() * 1000 : 0L);
            }
            if (!app.service.deviceListener.session.isSessionIdle()) {
                if ((app.service.deviceListener.session.finishRequested) && ((app.service.serverConnection == null) ||
                        (!AppUtils.isEnabledByDefault && !app.service.serverConnection.isConnected()))) {
                    endSession();
                    finishIfDone();
                } else {
                    Intent nextIntent = new Intent(context, ActivityRecall.class);
                    if (!state.connected)
                        nextIntent.putExtra("extra_show_dlg_biorower_disconnected", true);
                    if ((app.service.deviceListener.session.finishRequested))
                        nextIntent.putExtra("extra_confirm_session_discard", true);
                    // When disconnected, the progress text is the connection-lost string.
                    // ReconnectTask loads and uploads the session, then RestartActivityTask starts
                    // the intent for request 10323.
                    runWithProgress(state.connected ? R.string.BigProgress : R.string.BiorowerConnectionLost, new ReconnectTask(ActivitySession.this, nextIntent));
                }
            } else {
                endSession();
                finishIfDone();
            }
            // The device connector restarts on every session end, whichever branch ran above.
            app.service.deviceListener.deviceConnector.restart();
            // The end alert plays only when the controller passed RESUME_SIGNAL as data and the
            // preference (default true) allows it.
            if (data != null)
                if ((data == SessionController2.RESUME_SIGNAL)&&app.service.settings.getDefaultBoolean("pref_key_audio_notifications_session_end", true))
                    playAlert();
        }
        // A separate confirmation id can also complete a pending finish.
        if (finishConfirmed)
            finishIfDone();

        if (updateSplit)
            updateSplitValues();
        // Interval and end events rebind the clocks to the controller's primary timer. A discarded
        // session keeps its reset clocks, except on the end event.
        if ((intervalStarted) || (intervalChanged) || sessionEnded) {
            if (!app.service.deviceListener.session.discarded||sessionEnded) {
                timeValue.clockTicker.setClock(app.service.deviceListener.session.primaryTimer);
                if (intervalValue != null)
                    app.service.deviceListener.session.updateClockView(intervalValue);
            }
        }
        // Heart rate is written straight into slot 1, outside updateSplitValues, only when a
        // session exists, firmwareChecked is set and that slot shows module 1005.
        if (updateValue) {
            if ((app.service.deviceListener.session.currentSession != null) && state.firmwareChecked) {
                if (metricSlots[1].key == 1005)
                    valueViews[1].setText(ModuleManager.baseModules.baseModule1005.formatValue(app.service.deviceListener.session.heartRate));
            }
        }
        if (updateHeader) {
            updatePaceView();
            updateIntervalLabel();
        }

        // commands from the remote control
        if (app.service.deviceListener.sessionController.paused && message.contains(144)) {
            // Each paused-controller state maps to one action. State 1 resizes the pace view.
            // State 2 starts or pauses when the controller is not waiting. States 3 and 5 pause or
            // extend without reactivating the controller. State 4 starts or pauses when not
            // waiting and not counting down, and only if the session is stopped or idle, stopping,
            // resume-pending or paused. State 6 stops with reason 2 while the session state is
            // below 7. State 7 finishes with reason 2.
            switch (app.service.deviceListener.sessionController.state){
                case 1:
                    adjustPaceWeight();
                    break;
                case 2:
                    if (!app.service.deviceListener.sessionController.waiting)
                        toggleStartPause();
                    break;
                case 3:
                case 5:
                    togglePlayback(false);
                    break;
                case 4:
                    if (!app.service.deviceListener.sessionController.waiting && (!app.service.deviceListener.session.isCountingDown()) && ((app.service.deviceListener.session.isStoppedOrIdle() || (app.service.deviceListener.session.isStopping())||
                            (app.service.deviceListener.session.isResumePending() || (app.service.deviceListener.session.isPaused())))))
                        toggleStartPause();
                    break;
                case 6:
                    if (app.service.deviceListener.session.state < 7)
                        requestStop(2);
                    break;
                case 7:
                    finishWith(2);
                    break;
                default:
                    break;
            }
        }
        // Id 20 asks for Bluetooth to be enabled under request 10301. If requestEnable returns
        // false, the connector worker is woken at once.
        if (message.contains(20))
            if (!app.service.bleCallback.requestEnable(activity, 10301)) app.service.deviceListener.deviceConnector.wakeWorker();

        // Forwarded only to the page currently shown, and only while the controller state is 7 or
        // lower.
        if (app.service.deviceListener.session.state <= 7) {
            if (pager != null) {
                SessionFragment2 screen = (SessionFragment2) pagerAdapter.getFragment(pager.getCurrentItem());
                if (screen != null) screen.onSessionEvent(message, data);
            }
        }
    }

// message handling - UI events

    public void openMetricPicker(int slot) {
        // The target header identifies the slot in onConfirmItem. The slot's current key becomes
        // the picker's initial selection.
        SessionViewState s = state;
        s.pendingItem = valueHeaders[slot];
        s.items = ModuleManager.combinedModules;
        s.selectedIds = new int[]{metricSlots[slot].key};
        s.selectVisible = true;
        // onConfirmItem recognises this header as the item and reads the chosen key from
        // selectedIds[0].
        showSelectDialog();
    }

    /**
     * Empty hook, called after layout setup, after the connection checks and after returned
     * results; subclasses may override it.
     */
    public void onSessionChanged() {

    }

////////////////////////////////////////////////////////////////

    TabView tabBar;
    ViewPager pager;
    PaceTargetView paceView;
    TextViewOffsetTopClock timeValue;
    /**
     * Null in the three-value top layout, and every use checks for that; the same holds for
     * intervalHeader.
     */
    TextViewOffsetTopClock intervalValue;
    TextView timeHeader;
    TextView intervalHeader;
    LinearLayout backLayout;
    ImageView backIcon;
    View borderBack;
    View footerBackground;
    LinearLayout buttonRow;
    LinearLayout button0;
    LinearLayout button1;
    LinearLayout button2;
    ImageView icon0;
    ImageView icon1;
    ImageView icon2;
    /**
     * Overlay panel that holds the countdown, a message and the rest panel; showCountdown,
     * showRestScreen and updateButtons switch which child is visible.
     */
    LinearLayout overlay;
    CountdownView countdown;
    TextView overlayMessage;
    LinearLayout restLayout;
    TextView restMessageTop;
    TextView restMessageBottom;
    TextViewOffsetTopClock restTime;
    Button restSkip;
    CountdownWidget totalTimeView;
    /**
     * The two configurable slot headers. onConfirmItem and onBackItem compare an item against
     * these by identity to tell a top-slot pick from a sub-screen pick.
     */
    TextView[] valueHeaders;
    TextView[] valueViews;
    /**
     * Module per top slot, indexed in parallel with valueHeaders and valueViews; onCreate fills
     * both entries from saved keys with fallbacks.
     */
    Module[] metricSlots = new Module[2];
    TaggedPagerAdapter pagerAdapter;

////////////////////////////////////////////////////////////////
// activity callbacks

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session);
        // The result defaults to RESULT_OK, and the cancel paths overwrite it.
        setResult(RESULT_OK);

        tabBar = findViewById(R.id.tbTabMain);
        pager = findViewById(R.id.vpViewPager);
        paceView = findViewById(R.id.vPaceView);
        tabBar.setTypeface(typeface);
        paceView.setTypeface(typeface);

        // Device modes 1 and 2 get the Biorower page set and any other mode gets the alternate
        // set. Both adapters return five pages, matching the five tab titles.
        TabModel tm = new SessionTabTitles();
        pagerAdapter = (((AppUtils.DeviceModeConfig.modeIndex == 1)
                || (AppUtils.DeviceModeConfig.modeIndex == 2))) ?
                new BiorowerPagerAdapter(getSupportFragmentManager()) :
                new AltPagerAdapter(getSupportFragmentManager());
        tabBar.setModel(tm);
        tabBar.setListener(new TabView.TabListener() {
            @Override
            public void onTabSelected(int position) {
                // Tab taps move the pager, and the page listener moves the tab back, which keeps
                // the two in step.
                pager.setCurrentItem(position);
            }
        });
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                tabBar.setTab(position);
                SessionFragment2 screen = (SessionFragment2) pagerAdapter.getFragment(position);
                if (screen != null) screen.onPrepare();
                // The selected page is saved so the next onCreate can reopen it.
                app.service.settings.putInt("session_subscreen_index", position);
            }
        });
        // Restores the last page from settings, or page 0 when there is no service.
        pager.setCurrentItem(app.service!=null? app.service.settings.getInt2("session_subscreen_index", 0):0);
        // The offscreen limit equals the page count, so the pager keeps fragments of pages out of
        // view alive for the loops that walk every page.
        pager.setOffscreenPageLimit(pagerAdapter.getCount());
        // Timed mode picks the three-value top layout. The four-value layout adds the interval
        // header and clock.
        boolean isSessionForm3Items = app.service.deviceListener.session.isTimedMode();

        ViewStub stubTop = findViewById(R.id.vStubTop);
        stubTop.setLayoutResource(isSessionForm3Items ? R.layout.layout_session_top_3_values : R.layout.layout_session_top_4_values);
        View child = stubTop.inflate();
        if (isSessionForm3Items) {
            ((LayoutSessionTop3Values) child).itemClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int i = 0; i < valueViews.length; i++)
                        if (v == valueViews[i]) {
                            openMetricPicker(i);
                            break;
                        }
                }
            };
        } else
            ((LayoutSessionTop4Values) child).clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int i = 0; i < valueViews.length; i++)
                        if (v == valueViews[i]) {
                            openMetricPicker(i);
                            break;
                        }
                }
            };

        timeHeader = findViewById(R.id.tvHeaderTime);
        timeValue = findViewById(R.id.tvValueTime);

        // The same view ids are looked up whichever top layout was inflated, so both layouts need
        // them.
        valueHeaders = new TextView[2];
        valueViews = new TextView[2];
        valueHeaders[0] = findViewById(R.id.tvHeaderSRate);
        valueHeaders[1] = findViewById(R.id.tvHeaderHR);
        valueViews[0] = findViewById(R.id.tvValueSRate);
        valueViews[1] = findViewById(R.id.tvValueHR);

        timeHeader.setTypeface(typeface);
        timeValue.setTypeface(typeface);
        valueHeaders[0].setTypeface(typeface);
        valueHeaders[1].setTypeface(typeface);
        valueViews[0].setTypeface(typeface);
        valueViews[1].setTypeface(typeface);

        if (!isSessionForm3Items) {
            intervalHeader = findViewById(R.id.tvHeaderInterval);
            intervalValue = findViewById(R.id.tvValueTimeInterval);
            intervalHeader.setTypeface(typeface);
            intervalValue.setTypeface(typeface);
        } else {
            intervalHeader = null;
            intervalValue = null;
        }
        onSessionChanged();

        timeHeader.setText(ModuleManager.extendedModules.extModule2001.name.toUpperCase());

        // Saved slot keys default to 1006 and 1005 when unset. A key that no longer maps to a
        // module falls back to the matching combined base module, so both slots are set before
        // refreshHeaders runs.
        Module m = ModuleManager.combinedModules.getById(app.service.settings.getInt2(PreferencesStore.topCustomParams[0], 1006));
        metricSlots[0] = (m != null) ? m : ModuleManager.combinedModules.combinedBaseModule1006;
        m = ModuleManager.combinedModules.getById(app.service.settings.getInt2(PreferencesStore.topCustomParams[1], 1005));
        metricSlots[1] = (m != null) ? m : ModuleManager.combinedModules.combinedBaseModule1005;
        // Shows live values if a valid split exists, and the zero placeholders from refreshValues
        // otherwise.
        updateSplitValues();

        totalTimeView = null;
        if (totalTimeView != null) {
            totalTimeView.setTypeface(typeface);
            totalTimeView.setTotalTime(app.service.deviceListener.session.totalMinutes * 60);
            totalTimeView.clockTicker.setClock(app.service.deviceListener.session.primaryTimer);
        }

        backLayout = findViewById(R.id.lyBack);
        backIcon = findViewById(R.id.ivBack);
        borderBack = findViewById(R.id.vBorderBack);
        footerBackground = findViewById(R.id.vFooterBgd);
        buttonRow = findViewById(R.id.lyButtons);
        button0 = findViewById(R.id.lyBu0);
        button1 = findViewById(R.id.lyBu1);
        button2 = findViewById(R.id.lyBu2);
        icon0 = findViewById(R.id.ivBu0);
        icon1 = findViewById(R.id.ivBu1);
        icon2 = findViewById(R.id.ivBu2);

        overlay = findViewById(R.id.lyOverlay);
        countdown = findViewById(R.id.vCountdown);
        overlayMessage = findViewById(R.id.tvOverlayMsg);
        restLayout = findViewById(R.id.lyRest);
        restMessageTop = findViewById(R.id.tvRestMsgTop);
        restMessageBottom = findViewById(R.id.tvRestMsgBottom);
        restTime = findViewById(R.id.tvRestTime);
        restSkip = findViewById(R.id.buRestSkip);

        backIcon.setImageResource(R.drawable.png_icon_back);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow follows the same path as the system back key, which is
                // finishWith(1).
                onBackPressed();
            }
        });

        restLayout.setVisibility(View.GONE);

        overlayMessage.setTypeface(typeface);
        ((TextView) findViewById(R.id.tvRest)).setTypeface(typeface);
        restMessageTop.setTypeface(typeface);
        restMessageBottom.setTypeface(typeface);
        restTime.setTypeface(typeface);
        restSkip.setTypeface(typeface);
        // Seeds the rest clock from sessionB's handler clock; showRestScreen rebinds it each time
        // the rest panel opens.
        restTime.clockTicker.clock.copyFrom(app.service.deviceListener.sessionB.handler.clock);

        restSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipInterval();
            }
        });
        // Only buttons 0 to 2 are used. Button 2 is hidden here, and updateButtons shows it again
        // when the mode needs it.
        findViewById(R.id.lyBu2).setVisibility(View.GONE);
        findViewById(R.id.lyBu3).setVisibility(View.GONE);
        findViewById(R.id.lyBu4).setVisibility(View.GONE);
        findViewById(R.id.vSpace2).setVisibility(View.GONE);
        findViewById(R.id.vSpace3).setVisibility(View.GONE);
        findViewById(R.id.vSpace4).setVisibility(View.GONE);

        // First full sync of headers, pace view, interval label and buttons from the current
        // controller state.
        refreshHeaders();
        updatePaceView();
        updateIntervalLabel();
        updateButtons();

        // Registering comes last, after every view is bound; releaseSession unregisters.
        if(app.service!=null) app.service.deviceListener.session.register();

    }

    @Override
    protected ActivityState createState() {
        return new SessionViewState();
    }

    @Override
    protected ActivityState initState() {
        // Keeps a typed reference to the base state, so fields such as connected and
        // pendingRefresh can be used directly.
        state = (SessionViewState) super.initState();
        return state;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keep-screen-on is dropped while paused, and onResume reapplies it from the preference.
        clearKeepScreenOn();
    }

    @Override
    protected void onResume() {
        // Handles one launch request per resume. An extra_pace or extra_workout extra opens that
        // settings screen once; the extra is removed, so it does not open again. Otherwise a
        // pending refresh runs connection setup, and if neither applies the screen simply stays
        // on. In session mode 3, the rest overlay is then matched to the suspended state.
        super.onResume();
        boolean keepScreenOn = false;
        Intent nextIntent;
        if (getIntent().getBooleanExtra("extra_pace", false)) {
            getIntent().removeExtra("extra_pace");
            nextIntent = new Intent(context, ActivityPaceSettings.class);
            startActivityForResult(nextIntent, 10313);
            keepScreenOn = true;
        } else if (getIntent().getBooleanExtra("extra_workout", false)) {
            getIntent().removeExtra("extra_workout");
            nextIntent = new Intent(context, ActivityWorkoutsMenu.class);
            startActivityForResult(nextIntent, 10314);
            keepScreenOn = true;
        } else if (state.pendingRefresh) {
            state.pendingRefresh = false;
            state.firmwareChecked = app.service.deviceListener.isBothLinksReady();
            onSessionChanged();
            if(!AppUtils.isLogging) {
                // The belt manager is set to mode 0 with minimum signal 0 before the readiness
                // check. If it is not ready, the mode 0 check with the zero-oars extra opens, and
                // its result is handled under request 10322.
                app.service.deviceListener.beltConnectionManager.setConnectionMode(0);
                app.service.deviceListener.beltConnectionManager.setMinSignal(0);
                if ((app.service.deviceListener.beltConnectionManager.isReadyToConnect())) {
                    onConnectionChanged();
                    keepScreenOn = true;
                } else {
                    startActivityForResult(
                            new Intent(context, ActivityConnsCheck.class).
                                    putExtra("extra_mode", 0).
                                    putExtra("extra_check_frmver", true).
                                    putExtra("extra_zero_oars", true),
                            10322);
                }
            }else {
                onConnectionChanged();
                showExamModeToast();
                keepScreenOn = true;
            }
        } else keepScreenOn = true;

        // Every branch except the not-ready connection check keeps the screen on, according to the
        // preference (default true).
        if (keepScreenOn)
            applyKeepScreenOn(app.service.settings.getDefaultBoolean("pref_key_keep_screen_on", true));

        if(app.service.deviceListener.session.sessionMode == 3) {
            updatePaceView();
            updateIntervalLabel();
            if (app.service.deviceListener.session.isSuspended())
                showRestScreen();
            else
                hideSessionOverlay();
        }
        paceView.refresh();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each request code either handles its result and returns, or breaks to the common tail
        // that releases the session and closes with RESULT_CANCELED. A cancelled pace or workout
        // screen reaches the tail, as does a Bluetooth request that left Bluetooth off. Unknown
        // codes return without any action.
        boolean keepScreenOn = false;
        switch (requestCode) {
            case 10313:
            case 10314:
                if (resultCode == RESULT_OK) {
                    onConnectionChanged();
                    updateIntervalLabel();
                    updatePaceView();
                    updateButtons();
                    onSessionChanged();
                    // sessionB is reset only when the returned screen matches the mode: pace
                    // settings in mode 2, or workouts in mode 3.
                    if (((app.service.deviceListener.session.sessionMode == 2) && (requestCode == 10313)) ||
                            ((app.service.deviceListener.session.sessionMode == 3) && (requestCode == 10314))) {

                        app.service.deviceListener.sessionB.reset();
                        if (intervalValue != null)
                            app.service.deviceListener.session.updateClockView(intervalValue);
                    }
                    return;
                }
                break;
            case 10301:
                if (app.service.bleCallback.isEnabled()) {
                    app.service.deviceListener.deviceConnector.wakeWorker();
                    return;
                }
                break;
            case 10322:
                // firmwareChecked is refreshed from link readiness whatever the result.
                state.firmwareChecked = app.service.deviceListener.isBothLinksReady();
                // Success needs RESULT_OK and a ready side. Failing that, belt connection mode 0
                // closes the screen, while any other mode keeps it open.
                if ((resultCode == RESULT_OK) && (app.service.deviceListener.isSideReady())) {
                    onConnectionChanged();
                    updateButtons();
                    onSessionChanged();
                    keepScreenOn = true;
                } else if (app.service.deviceListener.beltConnectionManager.connectionMode == 0) {
                    releaseSession();
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    updateButtons();
                    onSessionChanged();
                    keepScreenOn = true;
                }

                if (keepScreenOn)
                    applyKeepScreenOn(app.service.settings.getDefaultBoolean("pref_key_keep_screen_on", true));
                return;

            // Result of ActivityRecall, started by RestartActivityTask. Pages are refreshed and
            // then paused. A cancel forces a finish; 10 re-initialises the service and starts a
            // new countdown; 11 resets for another run; 12 reopens the connection check when
            // needed.
            case 10323:
                resumeSubScreens();
                pauseSubScreens();

                // finishRequested is set after endSession, so endSession's UI refresh still runs;
                // finishIfDone then closes the screen.
                if (resultCode == RESULT_CANCELED) {
                    endSession();
                    app.service.deviceListener.session.finishRequested = true;
                    finishIfDone();
                    return;
                }

                switch (resultCode) {
                    case 10:
                        // The service is re-initialised first. The countdown starts at once only
                        // when connected or logging, and the clocks are rebound to the new timer.
                        app.service.init(app);
                        endSession();
                        finishIfDone();
                        state.connected = app.service.deviceListener.isSideReady();
                        if (state.connected||AppUtils.isLogging) {
                            app.service.deviceListener.session.startCountdown();
                            showCountdown(app.service.deviceListener.session.countdownMillis);
                        }
                        timeValue.clockTicker.setClock(app.service.deviceListener.session.primaryTimer);
                        if (intervalValue != null)
                            app.service.deviceListener.session.updateClockView(intervalValue);
                        adjustPaceWeight();
                        updateButtons();
                        break;

                    case 11:
                        endSession();
                        finishIfDone();
                        state.connected = app.service.deviceListener.isSideReady();
                        adjustPaceWeight();
                        updateButtons();
                        // After a stop with reason 1 in timed mode, the remote controller's state
                        // is also reset.
                        if ((app.service.deviceListener.session.resultCode == 1)&&
                                app.service.deviceListener.session.isTimedMode())
                            app.service.deviceListener.sessionController.reset();

                        // Modes 2 and 3 also reset sessionB and rebind the interval clock.
                        if (((app.service.deviceListener.session.sessionMode == 2) ||
                                (app.service.deviceListener.session.sessionMode == 3))) {
                            app.service.deviceListener.sessionB.reset();
                            if (intervalValue != null)
                                app.service.deviceListener.session.updateClockView(intervalValue);
                        }
                        break;

                    case 12:
                        endSession();
                        finishIfDone();
                        state.connected = app.service.deviceListener.isSideReady();
                        // Result 12 opens the connection check only when neither connected nor
                        // logging.
                        if (!AppUtils.isLogging && !state.connected)
                            launchConnectionCheck();
                        updateButtons();
                        adjustPaceWeight();
                        break;

                    default:
                        break;
                }
                return;

            default:
                return;
        }
        // Common tail for results not handled above: detach from the controller, report a cancel
        // and close.
        releaseSession();
        setResult(RESULT_CANCELED);
        finish();
    }

////////////////////////////////////////////////////////////////
// buttons, indicators update

    protected void updateButtons() {
        // Rebuilds the button row and overlay from the controller's phase, tested in priority
        // order: stopping, counting down or resume pending, in progress, suspended, then idle with
        // or without a connection. Each call installs new listeners, so the branch that ran last
        // decides what each button does; a button whose listener a branch does not replace keeps
        // its previous one.
        if (app.service != null) {
            boolean sessionStarted = app.service.deviceListener.session.isTimedMode();
            boolean sessionFinished = app.service.deviceListener.session.isEnded();

            int workoutType = app.service.deviceListener.session.sessionMode;
            boolean mainGestureUnavailable = (workoutType == 2);
            boolean timedWorkoutMode = (workoutType == 3);
            // Example: session mode 1 outside timed mode gives true, so button2 shows the plus
            // icon and skips the workout. Mode 3 gives false, but button2 still shows because it
            // becomes the star.
            boolean additionalGestureAvailable = !(sessionStarted || timedWorkoutMode || mainGestureUnavailable);

            backLayout.setVisibility(View.VISIBLE);
            borderBack.setVisibility(View.VISIBLE);
            buttonRow.setVisibility(View.VISIBLE);
            footerBackground.setVisibility(View.GONE);
            button2.setVisibility(additionalGestureAvailable || timedWorkoutMode ? View.VISIBLE : View.GONE);
            if (additionalGestureAvailable)
                button2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v1) {
                        skipWorkout();
                    }
                });
            else if (timedWorkoutMode) {
                button2.setEnabled(true);
                icon2.setImageResource(((app.service.deviceListener.sessionB.sequence != null) && app.service.deviceListener.sessionB.sequence.isValid) ? R.drawable.png_icon_star :
                                R.drawable.png_icon_star_bdr);
                button2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onStarTapped();
                    }
                });
            }

            // The rest panel is cleared whenever the session is not suspended; the suspended
            // branch below opens it again.
            if(!app.service.deviceListener.session.isSuspended())
                restLayout.setVisibility(View.GONE);

            // Stopping: the overlay is hidden, button0 shows the disabled save icon and is wired
            // to discardSession, and button1 shows the bin and is wired to onStopRequested.
            if ((app.service.deviceListener.session.isStopping())) {
                overlay.setVisibility(View.GONE);
                button0.setEnabled(false);
                button1.setEnabled(true);
                icon0.setImageResource(R.drawable.png_icon_disabled_save);
                icon1.setImageResource(R.drawable.png_icon_bin);
                button0.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        discardSession();
                    }
                });
                button1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onStopRequested(false);
                    }
                });
                if (additionalGestureAvailable) {
                    button2.setEnabled(false);
                    icon2.setImageResource(R.drawable.png_icon_disabled_plus);
                }
                button0.setVisibility(View.VISIBLE);
            } else
            if ((app.service.deviceListener.session.isCountingDown()) || (app.service.deviceListener.session.isResumePending())) {
                overlay.setVisibility(View.VISIBLE);

                boolean allowSkip = app.service.deviceListener.session.isResumePending();
                // Session modes 101 and 102 get a disabled pause button during a countdown or a
                // pending resume.
                if(!(((app.service.deviceListener.session.sessionMode ==101) || (app.service.deviceListener.session.sessionMode ==102)))) {
                    button0.setEnabled(true);
                    icon0.setImageResource(allowSkip ? R.drawable.png_icon_play : R.drawable.png_icon_pause);
                }else{
                    icon0.setImageResource(R.drawable.png_icon_disabled_pause);
                    button0.setEnabled(false);
                }
                button1.setEnabled(true);
                icon1.setImageResource(R.drawable.png_icon_stop);
                button0.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The same button resumes a pending resume and otherwise pauses or extends
                        // the countdown.
                        if(app.service.deviceListener.session.isResumePending())
                            toggleStartPause();
                        else
                            togglePlayback(true);
                    }
                });
                button1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestStop(1);
                    }
                });
                if (additionalGestureAvailable) {
                    button2.setEnabled(false);
                    icon2.setImageResource(R.drawable.png_icon_disabled_plus);
                }
                button0.setVisibility(sessionFinished ? View.INVISIBLE : View.VISIBLE);
            } else if ((app.service.deviceListener.session.isInProgress())) {
                overlay.setVisibility(View.GONE);
                button0.setEnabled(!sessionFinished);
                button1.setEnabled(true);
                icon0.setImageResource(R.drawable.png_icon_pause);
                icon1.setImageResource(R.drawable.png_icon_stop);
                button0.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        togglePlayback(true);
                    }
                });
                button1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestStop(1);
                    }
                });
                if (additionalGestureAvailable) {
                    button2.setEnabled(true);
                    icon2.setImageResource(R.drawable.png_icon_plus);
                }
                button0.setVisibility(sessionFinished ? View.INVISIBLE : View.VISIBLE);
            } else if ((app.service.deviceListener.session.isSuspended())) {
                showRestScreen();
                button0.setEnabled(false);
                button1.setEnabled(true);
                icon0.setImageResource(R.drawable.png_icon_disabled_pause);
                icon1.setImageResource(R.drawable.png_icon_stop);
                button1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestStop(1);
                    }
                });
                button0.setVisibility(sessionFinished ? View.INVISIBLE : View.VISIBLE);
            } else if (state.connected||AppUtils.isLogging) {
                boolean pause = (app.service.deviceListener.session.isPaused());
                boolean readyBanner = sessionStarted;
                boolean readyButtonIcon = readyBanner && app.service.deviceListener.sessionController.waiting;
                countdown.setVisibility(View.GONE);
                overlayMessage.setVisibility(View.VISIBLE);
                // In primary mode the overlay stays hidden, although its message text is still
                // set.
                overlay.setVisibility(app.service.deviceListener.session.isPrimaryMode() ? View.GONE : View.VISIBLE);
                overlayMessage.setText(pause ? R.string.Paused : readyBanner ? R.string.GetReady : R.string.PressPlayToStart);
                button0.setEnabled(!(readyBanner && (!pause || readyButtonIcon)));
                button1.setEnabled(pause);

                icon0.setImageResource(readyBanner && !pause ? R.drawable.png_icon_disabled_pause : readyButtonIcon ?
                        R.drawable.png_icon_disabled_play : R.drawable.png_icon_play);
                icon1.setImageResource(!pause ? R.drawable.png_icon_disabled_stop : R.drawable.png_icon_stop);
                button0.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleStartPause();
                    }
                });
                // Only the paused case installs a stop listener; otherwise button1 is disabled.
                if (pause)
                    button1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            requestStop(1);
                        }
                    });
                if (additionalGestureAvailable) {
                    button2.setEnabled(pause);
                    icon2.setImageResource(!pause ? R.drawable.png_icon_disabled_plus : R.drawable.png_icon_plus);
                }
                button0.setVisibility(sessionFinished ? View.INVISIBLE : View.VISIBLE);
            } else {
                // No connection: button0 becomes the connect button that opens the connection
                // check.
                if (app.service.deviceListener.session.isPrimaryMode()) {
                    overlay.setVisibility(View.GONE);
                } else {
                    countdown.setVisibility(View.GONE);
                    overlayMessage.setVisibility(View.VISIBLE);
                    overlay.setVisibility(View.VISIBLE);
                }
                overlayMessage.setText(R.string.PressConnectButton);
                button0.setEnabled(true);
                button1.setEnabled(false);
                icon0.setImageResource(R.drawable.png_icon_connection);
                icon1.setImageResource(R.drawable.png_icon_disabled_stop);
                button0.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchConnectionCheck();
                    }
                });
                if (additionalGestureAvailable) {
                    button2.setEnabled(false);
                    icon2.setImageResource(R.drawable.png_icon_disabled_plus);
                }
                button0.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void refreshOverlay() {
        super.refreshOverlay();
        // updateButtons decides the overlay visibility, so it runs again after the base refresh.
        updateButtons();
    }

    public void hideOverlay() {
        overlay.setVisibility(View.GONE);
    }

    public void hideSessionOverlay() {
        overlay.setVisibility(View.GONE);
    }

    public void showRestScreen() {
        // The next-interval text is updated only when sessionB has a next item; otherwise the
        // previous text remains.
        if (app.service.deviceListener.sessionB.nextItem != null) {
            restMessageTop.setText(R.string.NEXT_INTERVAL);
            restMessageBottom.setText(app.service.deviceListener.sessionB.nextItem.describe());
        }
        // The rest clock is reset and bound to sessionB's handler countdown, limit and clock. Then
        // only the rest panel is shown inside the overlay.
        restTime.clockTicker.reset();
        restTime.clockTicker.countdown = app.service.deviceListener.sessionB.handler.countdown;
        restTime.clockTicker.limit = app.service.deviceListener.sessionB.handler.limit;
        restTime.clockTicker.setClock(app.service.deviceListener.sessionB.handler.clock);
        countdown.setVisibility(View.GONE);
        overlayMessage.setVisibility(View.GONE);
        restLayout.setVisibility(View.VISIBLE);
        overlay.setVisibility(View.VISIBLE);
    }

////////////////////////////////////////////////////////////////
// metrics

    public void refreshValues() {
        // Placeholder display. The clocks are rebound, and each slot shows its module's formatting
        // of 0. The ratio modules 1011, 1015, 2022, 2023, 2030 and 2031 show that zero twice,
        // joined by " - ".
        timeValue.clockTicker.setClock(app.service.deviceListener.session.primaryTimer);
        if (intervalValue != null)
            app.service.deviceListener.session.updateClockView(intervalValue);
        for (int i = 0; i < metricSlots.length; i++)
            if (metricSlots[i] != null) {
                Module m = metricSlots[i];
                switch (m.key) {
                    case 1011:
                    case 1015:
                    case 2022:
                    case 2023:
                    case 2030:
                    case 2031:
                        String result = m.formatValue(0.0);
                        valueViews[i].setText(result + " - " + result);
                        break;
                    default:
                        valueViews[i].setText(m.formatValue(0.0));
                        break;
                }
            }
    }

    public void refreshHeaders() {
        // Needs both slots set; each header shows its module's upper-case name.
        for (int i = 0; i < valueHeaders.length; i++)
            valueHeaders[i].setText(metricSlots[i].getUpperName());
    }

    public void updateSplitValues() {
        // Shows live values only when the current split is not degenerate and holds a stroke with
        // valid primary data. Base modules read that latest valid stroke, and extended modules
        // read the split summary. Any other case, including no session, falls back to the zero
        // placeholders of refreshValues. The split is read under the lock, and formatting happens
        // after the lock is released.
        if ((app.service.deviceListener.session.currentSession != null)) {
            TrackPoint workoutPoint = null;
            WorkoutStats workoutStats = null;
            synchronized (app.service.deviceListener) {
                // currentSession is checked again inside the lock, since it can change after the
                // unlocked check above.
                if ((app.service.deviceListener.session.currentSession != null) && (app.service.deviceListener.session.currentSession.currentSplit != null) && (!(app.service.deviceListener.session.currentSession.currentSplit.isDegenerate()))) {
                    workoutStats = app.service.deviceListener.session.currentSession.currentSplit.summary;
                    // latest valid track point
                    for (int i = app.service.deviceListener.session.currentSession.currentSplit.strokes.size() - 1; i >= 0; i--) {
                        workoutPoint = app.service.deviceListener.session.currentSession.currentSplit.strokes.get(i);
                        // If no stroke is valid, the loop ends holding the first stroke, and the
                        // validity check below rejects it; an empty list leaves workoutPoint null.
                        if (workoutPoint.isPrimaryValid()) break;
                    }
                } else {
                    workoutStats = null;
                }
            }
            if ((workoutStats != null) && (workoutPoint != null) && workoutPoint.isPrimaryValid()) {

                timeValue.clockTicker.setClock(app.service.deviceListener.session.primaryTimer);
                if (intervalValue != null)
                    app.service.deviceListener.session.updateClockView(intervalValue);
                // valuesShown latches true on the first valid display, unless the session was
                // discarded.
                if(!(app.service.deviceListener.session.valuesShown||app.service.deviceListener.session.discarded)) {
                    app.service.deviceListener.session.valuesShown = true;
                }
                for (int i = 0; i < metricSlots.length; i++) {
                    if (metricSlots[i] != null) {
                        Module m = metricSlots[i];
                        if (ModuleManager.baseModules.getById(m.key) != null)
                            switch (m.key) {
                                case 1011:
                                case 1015:
                                    // Ratio modules show the value beside its complement to 100;
                                    // for example, 46 is shown as 46 and 54 joined by " - ", each
                                    // in the module's format.
                                    float ratio1 = workoutPoint.getFieldById(m.key);
                                    String result = m.formatValue(ratio1);
                                    valueViews[i].setText(result + " - " + m.formatValue(100.0f - ratio1));
                                    break;
                                default:
                                    valueViews[i].setText(m.formatValue(workoutPoint.getFieldById(m.key)));
                                    break;
                            }
                        else if(ModuleManager.extendedModules.getById(m.key) != null) {
                            switch (m.key) {
                                case 2022:
                                case 2023:
                                case 2030:
                                case 2031:
                                    float ratio =  workoutStats.getField(m.key);
                                    String result = m.formatValue(ratio);
                                    valueViews[i].setText(result + " - " + m.formatValue(100.0f - ratio ));
                                    break;
                                default:
                                    valueViews[i].setText(m.formatValue(workoutStats.getField(m.key)));
                                    break;
                            }
                        }else
                            valueViews[i].setText("");
                    }
                }
                return;
            }
        }
        refreshValues();
    }

    public void updateIntervalLabel() {
        if (intervalHeader != null)
            switch (app.service.deviceListener.session.sessionMode) {
                case 2: {
                    intervalHeader.setText(getResources().getString(R.string.REM_DIST_km));
                    break;
                }
                case 1: {
                    // Mode 1 numbers the lap by the count of splits, using 1 when no session
                    // exists yet.
                    int interval = (app.service.deviceListener.session.currentSession != null) ? app.service.deviceListener.session.currentSession.splits.size() : 1;
                    intervalHeader.setText(getResources().getString(R.string.LAP) + " " + interval);
                    break;
                }
                case 3: {
                    // Mode 3 shows the 1-based step index with the step's description. When
                    // sessionB is in mode 3 and has a next item, that upcoming step is shown
                    // instead, numbered index + 2; for example, index 0 gives number 2. With no
                    // step yet, the workout's first interval is described.
                    int interval = 1;
                    if (app.service.deviceListener.sessionB.index >= 0)
                        interval = 1 + app.service.deviceListener.sessionB.index;
                    SessionFile sf = app.service.deviceListener.sessionB.sequence;
                    WorkoutData labelSource = (sf != null) ? sf.workout : null;
                    WorkoutStep step = app.service.deviceListener.sessionB.currentItem;

                    if ((app.service.deviceListener.sessionB.mode == 3) && (app.service.deviceListener.sessionB.nextItem != null)) {
                        step = app.service.deviceListener.sessionB.nextItem;
                        interval = 2+ app.service.deviceListener.sessionB.index;
                    }
                    if (step==null && labelSource!=null) step = labelSource.intervals.get(0);
                    String intervalName = getResources().getString(R.string.INTERVAL) + " ";
                    if (step != null)
                        intervalName += String.valueOf(interval) + " " + step.describe();
                    else
                        intervalName += String.valueOf(interval);
                    intervalHeader.setText(intervalName);
                    break;
                }
            }
    }

    public void adjustPaceWeight() {
        // Only in session mode 103 is the weight changed: 1.2 when the calibrator rank is above 1,
        // else 0.7.
        if (app.service.deviceListener.session.sessionMode == 103) {
            ((LinearLayout.LayoutParams) paceView.getLayoutParams()).weight = (app.service.deviceListener.sessionController.calibrator.rank > 1) ? 1.2f : 0.7f;
        }
    }

    public void updatePaceView() {
        // Binds the pace view to sessionB's timer in mode 2, or in mode 3 when sessionB can play.
        // In mode 103 it binds to the calibrator view. Otherwise the view is hidden with no model.
        // Each page the adapter returns then runs updateLayout.
        if ((app.service.deviceListener.session.sessionMode == 2) || ((app.service.deviceListener.session.sessionMode == 3) && (app.service.deviceListener.sessionB.canPlay()))) {
            paceView.setVisibility(View.VISIBLE);
            paceView.setTargetModel(app.service.deviceListener.sessionB.timer);
        } else if (app.service.deviceListener.session.sessionMode == 103) {
            adjustPaceWeight();
            paceView.setVisibility(View.VISIBLE);
            paceView.setTargetModel(app.service.deviceListener.sessionController.calibrator.view);
        } else {
            paceView.setVisibility(View.GONE);
            paceView.setTargetModel(null);
        }
        for (int i = 0, c = pagerAdapter.getCount(); i < c; i++) {
            SessionFragment2 screen = (SessionFragment2) pagerAdapter.getFragment(i);
            if (screen != null) {
                screen.updateLayout();
            }
        }
    }

////////////////////////////////////////////////////////////////
// state, pager and tabs

    public static class SessionViewState extends DialogActivity.DialogState {
        /**
         * True at creation and set again by releaseSession, which makes onResume run its
         * connection setup.
         */
        public boolean pendingRefresh = true;
        public boolean connected = false;
        public boolean hrConnected = false;
        public boolean firmwareChecked = false;

        public SessionViewState() {
            // Every instance of this state sets the base class's retained flag.
            retained = true;
        }
    }

    /**
     * Position 0 and any out-of-range position give the rower page. The count must match
     * SessionTabTitles.getTabCount.
     */
    public class AltPagerAdapter extends TaggedPagerAdapter {

        public AltPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public int getCount() {
            return 5;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 1:
                    fragment = SessionCustomFragment.newInstance();
                    break;
                case 2:
                    fragment = RecallStrokesFragment2.newInstance();
                    break;
                case 3:
                    fragment = DualBalanceFragment.create();
                    break;
                case 4:
                    fragment = RecallSignalsFragment3.newInstance();
                    break;
                default:
                    fragment = SessionRowerFragment.newInstance();
                    break;

            }
            return fragment;
        }
    }

    /**
     * Uses the same five positions as AltPagerAdapter, but with single-side balance, the first
     * signals page and the second rower page; position 0 and any other position give the rower
     * page. The count must match SessionTabTitles.
     */
    public class BiorowerPagerAdapter extends TaggedPagerAdapter {

        public BiorowerPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public int getCount() {
            return 5;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 1:
                    fragment = SessionCustomFragment.newInstance();
                    break;
                case 2:
                    fragment = RecallStrokesFragment2.newInstance();
                    break;
                case 3:
                    fragment = SingleBalanceFragment.create();
                    break;
                case 4:
                    fragment = RecallSignalsFragment.newInstance();
                    break;
                default:
                    fragment = SessionRowerFragment2.newInstance();
                    break;
            }
            return fragment;
        }
    }

    /**
     * Tab titles for the five pages. Position 3 reads BALANCE when isLeftSide is set and STROKE
     * otherwise, and any unlisted position falls back to ROWER.
     */
    public class SessionTabTitles extends TabModel {

        @Override
        public int getTabCount() {
            return 5;
        }

        @Override
        public String getTabText(int position) {
            switch (position) {
                case 1:
                    return getResources().getString(R.string.CUSTOM);
                case 2:
                    return getResources().getString(R.string.STROKES);
                case 3:
                    return getResources().getString(AppUtils.DeviceModeConfig.isLeftSide ? R.string.BALANCE : R.string.STROKE);
                case 4:
                    return getResources().getString(R.string.SIGNALS);
                default:
                    return getResources().getString(R.string.ROWER);
            }
        }

    }

}
