/*
 * Prompts the user to move the oars and continue, with CONTINUE and CANCEL labels on a light
 * translucent theme. The positive click calls resume(), which throws a NullPointerException unless
 * a subclass overrides it.
 */
package com.dev.biorower.dialogs2;

import android.content.Context;

import com.dev.biorower.R;
import com.dev.biorower.dialogs.MessageDialog;

public class OarsContinueDialog extends MessageDialog {

    public OarsContinueDialog(Context context) {
        super(context, true, R.layout.dialog_generic_responsive,
                R.style.DialogThemeTrasBgdLight, R.string.MoveTheOarsAndContinue, R.string.CONTINUE, R.string.CANCEL);
    }

    @Override
    public void onPositiveClick() {
        resume();
    }

    // implemented by subclasses
    public void resume()  {
        throw null;
    }
}
