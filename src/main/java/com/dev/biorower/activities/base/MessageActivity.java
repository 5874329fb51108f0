/*
 * Receives app service events only between onResume and onPause, when it is registered in
 * app.listeners. onEvent hands them to onMessage, which posts showMessage with runOnUiThread, so
 * subclasses' showMessage overrides always run on the UI thread with the same bit set and payload.
 */
package com.dev.biorower.activities.base;

import android.widget.Toast;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.util.IntBitSet;

public class MessageActivity extends BaseGuideActivity implements BiorowerApp.ServiceEventListener {
    @Override
    public void onEvent(IntBitSet events, Object data) {
        onMessage(events, data);
    }

    public void onMessage(final IntBitSet messages, final Object data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMessage(messages, data);
            }
        });
    }

    public void showMessage(IntBitSet messages, Object data) {
        // message 1 carries a toast text
        if (messages.contains(1) && data != null)
            Toast.makeText(this, (String) data, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        app.listeners.removeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        app.listeners.addListener(this);
    }
}
