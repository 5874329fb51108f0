/*
 * Asks the user to confirm a discard, using a translucent themed layout with NO and DISCARD
 * labels. The negative click calls discard() and the positive click calls keep(), and cancelling
 * does nothing.
 */
package com.dev.biorower.dialogs2;

import android.content.Context;

import com.dev.biorower.R;
import com.dev.biorower.dialogs.MessageDialog;

public class DiscardConfirmDialog extends MessageDialog {

    public DiscardConfirmDialog(Context context, boolean discardIfCanceled) {
        super(context, true, R.layout.dialog_generic_responsive, R.style.DialogThemeTrasBgd,
                R.string.USureDiscard, R.string.NO, R.string.DISCARD);
    }

    @Override
    public void onNegativeClick() {
        discard();
    }

    // implemented by subclasses
    public void discard() {
        // throw null raises a NullPointerException, so any use of the plain base class that
        // reaches here crashes.
        throw null;
    }

    @Override
    public void onPositiveClick() {
        keep();
    }

    // implemented by subclasses
    public void keep() {
        throw null;
    }

    @Override
    public void onCancelled() {
    }
}
