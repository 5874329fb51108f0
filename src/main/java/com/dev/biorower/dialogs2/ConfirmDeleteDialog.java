/*
 * Asks the user to confirm a deletion with DELETE and CANCEL buttons, and turns the positive click
 * into a call to the overridable onDelete hook.
 */
package com.dev.biorower.dialogs2;

import android.content.Context;

import com.dev.biorower.R;
import com.dev.biorower.dialogs.MessageDialog;

public class ConfirmDeleteDialog extends MessageDialog {
    public ConfirmDeleteDialog(Context context) {
        super(context, true, R.layout.dialog_generic_responsive, R.style.DialogThemeTrasBgd,
                R.string.USureDelete, R.string.DELETE, R.string.CANCEL);
    }

    @Override
    public void onPositiveClick() {
        onDelete();
    }

    /**
     * Empty hook called when DELETE is pressed.
     */
    public void onDelete() {
    }
}
