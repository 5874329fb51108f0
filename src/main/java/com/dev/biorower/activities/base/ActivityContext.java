/*
 * Keeps a screen's state alive across recreation and ties its lifetime to finishing: the state
 * sits in app.states keyed by activity class, initState fetches or makes it, and releaseState
 * removes it on finish unless it is retained. The managed message dialog can be rebuilt because
 * openDialog records its id in the state, closeDialog clears it, onDestroy closes the window
 * without clearing it, and onReady reopens it through checkFailure. Work runs on a fresh thread
 * behind an optional progress dialog that the caller closes with hideProgress. The service is
 * bound in onCreate and unbound in onDestroy, and the connection callback starts onPostInit and
 * onReady.
 */
package com.dev.biorower.activities.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.activities.ActivitySignInMenu;
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.dialogs.CenteredDialog;
import com.dev.biorower.dialogs.OkDialog;
import com.dev.biorower.dialogs.ProgressDialog;

/**
 * Root of every screen. It binds the screen state (kept by the app per activity class), binds the
 * service, and manages one message dialog and one progress dialog.
 *
 * Order in onCreate: app and typeface are set, initState() runs (createState() is called only when
 * no stored state can be reused), then the platform onCreate runs, so subclass code after
 * super.onCreate() already sees its typed state. Once the service is connected, onPostInit() and
 * then onReady() run on the UI thread.
 */
public class ActivityContext extends AppCompatActivity {
    public BiorowerApp app;
    /**
     * Aliases of this, for anonymous classes that need the activity or a Context.
     */
    public Context context = this;
    public ActivityContext activity = this;
    public Typeface typeface;
    /**
     * The managed message dialog opened by openDialog; null when none is open.
     */
    public CenteredDialog dialog;
    /**
     * True between onResume and onPause.
     */
    public boolean isActive = false;

    /**
     * Only this level holds the untyped state; subclasses keep their own typed reference from
     * initState.
     */
    private ActivityState state;
    private ProgressDialog progressDialog;
    /**
     * Kept so onDestroy can unbind the same connection; null once unbound.
     */
    private ServiceConnection serviceConnection;
    /**
     * The ringtone now playing, so a new alert or onDestroy can stop it.
     */
    private Ringtone alert;

    public interface ProgressCondition {
        boolean isNeeded();
    }

    /**
     * Factory for this screen's state. Called from initState only when there is no stored state
     * to reuse. Subclasses return their own state class.
     */
    protected ActivityState createState() {
        return new ActivityState();
    }

    /**
     * Binder chain: each level calls super.initState() and keeps a typed reference to the result.
     * This root level reuses the state stored for this activity class, or creates one when there
     * is none or the stored one was marked finishing.
     */
    protected ActivityState initState() {
        // app.states is shared by every screen, so the lookup and the replacement happen under its
        // lock as one step.
        synchronized (app.states) {
            ActivityState stored = app.states.get(getClass());
            // A finishing state is never reused: for example, a retained state marked finishing
            // gives the next launch a new state from createState.
            if (stored == null || stored.finishing) {
                stored = createState();
                app.states.put(getClass(), stored);
            }
            state = stored;
        }
        return state;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (BiorowerApp) getApplication();
        typeface = AppUtils.Fonts.defaultFont(this);
        initState();
        super.onCreate(savedInstanceState);
        serviceConnection = app.connectService(this, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binding can complete after the screen was closed; then neither hook runs.
                if (!isFinishing() && !isDestroyed()) {
                    onPostInit();
                    onReady();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        });
    }

    /**
     * Runs once app.service is connected, before onReady.
     */
    protected void onPostInit() {
    }

    /**
     * Runs after state binding with the service available. Subclasses rebuild the dialogs their
     * state records; this level reopens the message dialog through checkFailure.
     */
    protected void onReady() {
        checkFailure();
    }

    /**
     * Acts on state.messageId, the message last opened and not closed: it is opened again.
     * Subclasses may end the screen instead for their own failure messages.
     */
    protected void checkFailure() {
        // dialog == null keeps an open dialog from being built twice, and a finishing screen shows
        // nothing.
        if (state.messageId != 0 && dialog == null && !isFinishing())
            createDialog(state.messageId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
    }

    @Override
    protected void onPause() {
        // Cleared before the platform pause, so code running during it already sees the screen as
        // inactive.
        isActive = false;
        super.onPause();
    }

    @Override
    public void finish() {
        super.finish();
        // Released at once, so a launch started before this instance is destroyed already gets a
        // new state; onDestroy may release again, which finds the state gone and changes nothing.
        releaseState();
    }

    @Override
    protected void onDestroy() {
        stopAlerts();
        // Windows are closed without their dismiss hooks, so the recorded messageId survives for
        // the recreated activity.
        if (dialog != null) {
            // Without the listener the dialog's onDismissed does not call closeDialog, which would
            // reset state.messageId.
            dialog.setOnDismissListener(null);
            dialog.dismiss();
            dialog = null;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Only a final close releases the state; a recreation keeps it for the new instance.
        if (isFinishing())
            releaseState();
        if (serviceConnection != null) {
            app.disconnectService(this, serviceConnection);
            serviceConnection = null;
        }
        super.onDestroy();
    }

    /**
     * Drops a state that is not retained from the app's store, so the next launch starts afresh.
     * A retained state is kept, but its message is not shown again on the next launch.
     */
    private void releaseState() {
        if (state == null)
            return;
        state.messageId = 0;
        synchronized (app.states) {
            // The identity check leaves alone a newer state that another instance of this class
            // has already stored.
            if (!state.retained && app.states.get(getClass()) == state)
                app.states.remove(getClass());
        }
    }

    // ------------------------------------------------------------------ dialogs

    /**
     * Opens the managed message dialog for an R.string id: an open one is closed first, the id is
     * recorded in state.messageId so the dialog can be rebuilt after a recreation, then
     * createDialog builds it.
     */
    public void openDialog(int resId) {
        // Closing first clears the old id without running the old dialog's hook, then the new id
        // is recorded before the dialog is built.
        closeDialog();
        state.messageId = resId;
        createDialog(resId);
    }

    /**
     * Dialog factory hook. Subclasses build their own dialogs into dialog and hand other ids to
     * super. The default is an OkDialog with the message that closes through closeDialog.
     */
    protected void createDialog(int resId) {
        dialog = new OkDialog(context, resId) {
            @Override
            public void onDismissed() {
                closeDialog();
            }
        };
    }

    /**
     * Closes the managed dialog and clears the recorded id. A dialog still showing is closed
     * without its dismiss hook, so it cannot close a dialog opened after it.
     */
    public void closeDialog() {
        // The field and the id are cleared before dismissing, so anything the dismissal triggers
        // already sees no open dialog.
        CenteredDialog old = dialog;
        dialog = null;
        state.messageId = 0;
        // A dialog the user has already dismissed needs no second dismiss; its own hook is what
        // led here.
        if (old != null && old.isShowing()) {
            old.setOnDismissListener(null);
            old.dismiss();
        }
    }

    /**
     * Closes the managed dialog only when it is the one opened for resId.
     */
    public void closeDialog(int resId) {
        // For example, closeDialog(A) after openDialog(B) leaves B open, since messageId now holds
        // B.
        if (state.messageId == resId)
            closeDialog();
    }

    /**
     * These five entry points all open the managed dialog for the id and share its recording and
     * rebuild.
     */
    public void showMessage(int resId) {
        openDialog(resId);
    }

    public void showError(int resId) {
        openDialog(resId);
    }

    public void showMessageRes(int resId) {
        openDialog(resId);
    }

    public void showErrorMessage(int resId) {
        openDialog(resId);
    }

    public void showValidationError(int resId) {
        openDialog(resId);
    }

    /**
     * Opens the dialog on a later pass of the UI thread; callable from any thread and from
     * onCreate.
     */
    public void postMessage(final int resId) {
        // A Handler on the main looper runs the call on the UI thread after the current work, such
        // as onCreate, has finished.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // By then the screen may be gone; opening a dialog on it is then skipped.
                if (!isFinishing() && !isDestroyed())
                    openDialog(resId);
            }
        });
    }

    public void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    public void showToast(String text, int duration) {
        Toast.makeText(this, text, duration).show();
    }

    public void showText(String text, int duration) {
        showToast(text, duration);
    }

    // ------------------------------------------------------------------ progress

    /**
     * Shows a progress dialog (R.string.BigProgress gives the big spinner) and runs task on a new
     * thread. The dialog stays up until hideProgress is called.
     */
    public void runWithProgress(int resId, Runnable task) {
        runWithProgress(resId, task, null);
    }

    /**
     * As runWithProgress(int, Runnable), but the dialog is shown only when condition is null or
     * isNeeded() returns true.
     */
    public void runWithProgress(int resId, Runnable task, ProgressCondition condition) {
        if (condition == null || condition.isNeeded()) {
            // Only one progress dialog is kept; a new one replaces the old.
            if (progressDialog != null)
                progressDialog.dismiss();
            progressDialog = new ProgressDialog(context, resId);
        }
        // The task starts whether or not a dialog was shown; it or its caller must call
        // hideProgress when done.
        new Thread(task).start();
    }

    /**
     * Dismisses the progress dialog; safe from any thread.
     */
    public void hideProgress() {
        // The field is cleared before dismissing, so a second call finds null and does nothing.
        ProgressDialog shown = progressDialog;
        progressDialog = null;
        if (shown != null)
            shown.dismiss();
    }

    // ------------------------------------------------------------------ screen and sound

    public void applyKeepScreenOn(boolean keepOn) {
        if (keepOn)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            clearKeepScreenOn();
    }

    public void clearKeepScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Plays the notification sound once; callers check the pref_key_audio_notifications_* prefs.
     */
    public void playAlert() {
        // Stops any previous alert so only one sound plays.
        stopAlerts();
        alert = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // getRingtone can return null when no sound can be loaded; then nothing plays.
        if (alert != null)
            alert.play();
    }

    public void stopAlerts() {
        if (alert != null) {
            alert.stop();
            alert = null;
        }
    }

    // ------------------------------------------------------------------ navigation and hooks

    /**
     * Opens the sign-in menu in place of this screen.
     */
    public void startLogin() {
        startActivity(new Intent(context, ActivitySignInMenu.class));
        // finish runs after startActivity, so this screen's state is released and the screen
        // leaves the back stack.
        finish();
    }

    public FragmentManager fragmentManager() {
        return getSupportFragmentManager();
    }

    /**
     * Restarts the screen's flow; returns true when it did. Nothing to restart at this level.
     */
    public boolean restartFlow() {
        return false;
    }

    /**
     * Hooks for screens that cache settings or style values: re-read them after another screen
     * may have changed them.
     */
    public void reloadSettings() {
    }

    public void reloadStyle() {
    }

    /**
     * Releases what this screen holds beyond its window: dialogs and a playing alert.
     */
    public void releaseResources() {
        // The same cleanup onDestroy does for dialogs, but closeDialog also clears the recorded
        // id, so nothing is rebuilt.
        stopAlerts();
        hideProgress();
        closeDialog();
    }

    public void refreshHeader() {
    }

    protected void onPrepare() {
    }

    protected void onRefresh() {
    }

    protected void refreshOverlay() {
    }

    protected void onSessionChanged() {
    }
}
