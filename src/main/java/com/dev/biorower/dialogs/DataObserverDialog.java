/*
 * Message dialog that registers itself with the app's service event listeners when it is
 * constructed. It forwards each event to handleUpdate on the UI thread and unregisters when it is
 * dismissed.
 */
package com.dev.biorower.dialogs;

import android.content.Context;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.util.IntBitSet;

public class DataObserverDialog extends MessageDialog implements BiorowerApp.ServiceEventListener {

    public BiorowerApp app;

    public DataObserverDialog (final Context context, final BiorowerApp app, final boolean cancelable, final int layoutId, final int themeId) {
        this(context, app, cancelable, layoutId, themeId, "", "", "");
    }


    public DataObserverDialog (Context context, final BiorowerApp app, final boolean cancelable, final int layoutId, final int themeId, final String message, final String positiveButton, final String negativeButton) {
        super(context, cancelable, layoutId, themeId, message, positiveButton, negativeButton);

        this.app = app;
        // Registration happens after MessageDialog has already shown the dialog. dismiss removes
        // it so the app stops calling into a closed dialog.
        app.listeners.add(this);
    }

    @Override
    public void dismiss () {
        app.listeners.remove(this);
        super.dismiss();
    }

    @Override
    public void onEvent(final IntBitSet flags, final Object value) {
        // Posting through the owner activity runs handleUpdate on the UI thread. This requires the
        // dialog to be built with an Activity context.
        getOwnerActivity().runOnUiThread(new Runnable() {
            public void run () {
                handleUpdate(flags, value);
            }
        });
    }

    /**
     * Override to update views from an event's flags and value.
     */
    public void handleUpdate (IntBitSet flags, Object value) {

    }

}
