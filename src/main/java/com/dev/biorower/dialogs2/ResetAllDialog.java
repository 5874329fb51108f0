/*
 * Asks the user to confirm resetting everything, with reset and cancel buttons; the reset button
 * runs resetAll, so the real reset comes from a subclass that overrides it.
 */
package com.dev.biorower.dialogs2;

import android.content.Context;

import com.dev.biorower.R;
import com.dev.biorower.dialogs.MessageDialog;

public class ResetAllDialog
        extends MessageDialog {

    public ResetAllDialog(Context context) {
        super(context, true, R.layout.dialog_generic_responsive, R.style.DialogThemeTrasBgd, R.string.USureResetAll,
                R.string.RESET, R.string.CANCEL);
    }

    @Override
    public void onPositiveClick() {
        resetAll();
    }

    // Has no reset logic of its own and fails unless overridden.
    public void resetAll() {
        throw null;
    }
}
