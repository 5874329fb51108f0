/*
 * Tracks the last request sent through serverConnection and the current no-network dialog in
 * NoNetworkState. Message flag 70 opens an OkDialog. Flags 71 and 72 build a progress dialog for
 * the pending request. sendRequest records each request so the handler can match an incoming
 * object by identity.
 */
package com.dev.biorower.activities.base;

import com.dev.biorower.R;
import com.dev.biorower.dialogs.CenteredDialog;
import com.dev.biorower.dialogs.OkDialog;
import com.dev.biorower.firmware.HttpRequest;
import com.dev.biorower.firmware.PendingRequest;
import com.dev.biorower.util.IntBitSet;

public class NoNetworkActivity extends BatteryWarningActivity {
    /**
     * Empty hook called when the no-network OkDialog is dismissed; subclasses override it.
     */
    protected void onNoNetDismissed() {

    }
    protected NoNetworkState noNetState;

    protected void dismissNoNetDialog() {
        if(noNetState.dialog != null) {
            noNetState.dialog.dismiss();
            noNetState.dialog = null;
        }
        // Also closes any progress shown by the pending request, even when no OkDialog was open.
        if(noNetState.pendingRequest != null) {
            noNetState.pendingRequest.dismissProgress();
        }
    }

    protected void showNoNetDialog() {
        // Closing first keeps at most one no-network dialog open.
        dismissNoNetDialog();
        // With showOkDialog false nothing is shown, and the dialog field is left null.
        if(noNetState.showOkDialog) {
            noNetState.dialog = new OkDialog(activity, R.string.NoNetMsg) {
                @Override
                public void onDismissed() {
                    onNoNetDismissed();
                }
            };
        }
    }

    protected CenteredDialog createNoNetProgress(PendingRequest pending) {
        CenteredDialog dlg = null;
        // Only the most recently sent request may show progress, so an older request gets null
        // back.
        if(noNetState.pendingRequest == pending) {
            if(noNetState.dialog != null) {
                noNetState.dialog.dismiss();
                noNetState.dialog = null;
            }
            // The OkDialog is dropped in either case, but progress is created only if showOkDialog
            // is set.
            if(noNetState.showOkDialog)
                dlg = noNetState.pendingRequest.createProgress(this);
        }
        return dlg;
    }

    protected PendingRequest sendRequest(HttpRequest request) {
        // Each send replaces the tracked request, so replies to earlier requests no longer match.
        noNetState.pendingRequest = app.service.serverConnection.send(request);
        return noNetState.pendingRequest;
    }

    protected PendingRequest sendRequest(HttpRequest request, int connTimeout, int timeout) {
        noNetState.pendingRequest = app.service.serverConnection.send(request, connTimeout, timeout);
        return noNetState.pendingRequest;
    }

    @Override
    public void showMessage(IntBitSet msg, Object obj) {
        super.showMessage(msg, obj);
        if (msg.contains(70))
            showNoNetDialog();
        if (msg.contains(71)) {
            if (obj != null) {
                PendingRequest pending = noNetState.pendingRequest;
                // Flag 71 acts only for the tracked request once its request state is 3 or higher.
                if (pending == obj && pending.request.getState() >= 3)
                    createNoNetProgress((PendingRequest) obj);
            }
        }
        if (msg.contains(72)) {
            // Flag 72 skips the state check, but createNoNetProgress still requires the object to
            // be the tracked request.
            if (obj != null)
                createNoNetProgress((PendingRequest) obj);
        }
    }
    @Override
    protected ActivityState createState() {
        return new NoNetworkState();
    }

    @Override
    protected ActivityState initState() {
        noNetState = (NoNetworkState) super.initState();
        return noNetState;
    }

    public static class NoNetworkState extends BatteryWarningState {
        public PendingRequest pendingRequest = null;
        public boolean showOkDialog = true;
        public CenteredDialog dialog = null;
    }
}
