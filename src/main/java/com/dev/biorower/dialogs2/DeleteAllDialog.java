/*
 * The same delete confirmation as ConfirmDeleteDialog, with the message text replaced by the
 * delete-all prompt after the parent has set up its layout.
 */
package com.dev.biorower.dialogs2;

import android.content.Context;
import android.widget.TextView;

import com.dev.biorower.R;

public class DeleteAllDialog extends ConfirmDeleteDialog {
    public DeleteAllDialog(Context context) {
        super(context);
        TextView tv = findViewById(R.id.tvMessage);
        if (tv != null) {
            tv.setText(R.string.USureDeleteAll);
        }
    }
}
