/*
 * Yes/no dialog on top of MessageDialog, using the generic layout and light theme. Every
 * constructor funnels into the last one, which always builds a cancelable dialog.
 */
package com.dev.biorower.dialogs;

import android.content.Context;
import android.text.TextUtils;

import com.dev.biorower.R;

public class ConfirmationDialog extends MessageDialog {

    /**
     * A resource id of 0 becomes null, and null labels then fall back to the defaults below.
     */
    public ConfirmationDialog (Context context, final int messageId, final int posButtonId, final int negButtonId) {
        this(context, (messageId != 0) ? context.getString(messageId) : null, (posButtonId != 0) ? context.getString(posButtonId) : null, (negButtonId != 0) ? context.getString(negButtonId) : null);
    }


    public ConfirmationDialog (Context context, final String message) {
        this(context, message, null, null);
    }


    public ConfirmationDialog (Context context, final String message, final String posButton, final String negButton) {
        this(context, R.layout.dialog_generic_responsive, R.style.DialogThemeTrasBgdLight, message, posButton, negButton);
    }


    public ConfirmationDialog (Context context, int layoutId, int themeId, final String message, final String posButton, final String negButton) {
        // Null or empty button labels become the platform's localized yes/no strings in upper
        // case, so neither button is hidden for lack of text.
        super(context,
              true,
              layoutId,
              themeId,
              message,
              TextUtils.isEmpty(posButton) ? context.getString(android.R.string.yes).toUpperCase() : posButton,
              TextUtils.isEmpty(negButton) ? context.getString(android.R.string.no).toUpperCase() : negButton);
    }
}
