/*
 * Asks whether to save the finished session, using its own layout. The constructor reveals a
 * disconnected notice when asked to. It wires its save and discard buttons straight to save() and
 * discard(), and hides the save button when canSave is false. It routes every dismissal to
 * onDismissed(), then shows itself. save(), discard() and onDismissed() throw a
 * NullPointerException unless a subclass overrides them, while cancelling does nothing.
 */
package com.dev.biorower.dialogs2;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.dialogs.MessageDialog;

public class SessionEndDialog extends MessageDialog {

    public SessionEndDialog(Context context, boolean disconnected, boolean canSave) {
        super(context, true, R.layout.dialog_session_end, R.style.DialogThemeTrasBgd, R.string.SaveSession,
                R.string.SAVE, R.string.DISCARD);

        // The notice is only ever made visible here. When disconnected is false, the layout's own
        // visibility for it stays as it is.
        if (disconnected) {
            TextView tvDisconnectedMsg = findViewById(R.id.tvDisconnectedMsg);
            if (tvDisconnectedMsg != null) {
                tvDisconnectedMsg.setTypeface(typeface);
                tvDisconnectedMsg.setVisibility(View.VISIBLE);
            }

        }

        // These listeners call save() and discard() directly, not through onPositiveClick() and
        // onNegativeClick().
        Button buPositive = findViewById(R.id.buPositive);
        if (buPositive != null) {
            if (canSave) {
                buPositive.setTypeface(typeface);
                buPositive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        save();
                    }
                });
            } else {
                // When saving isn't allowed, the button is hidden rather than disabled, so it
                // takes no space and can't be clicked.
                buPositive.setVisibility(View.GONE);
            }
        }

        Button buNegative = findViewById(R.id.buNegative);
        if (buNegative != null) {
            buNegative.setTypeface(typeface);
            buNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    discard();
                }
            });
        }

        // Every dismissal reaches onDismissed(), so a subclass that doesn't override it throws
        // whenever the dialog closes.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                onDismissed();
            }
        });
        // The dialog is shown from the constructor, so subclass constructor code runs after it is
        // visible.
        show();
    }

    @Override
    public void onNegativeClick() {
        discard();
    }

    // implemented by subclasses
    public void discard() {
        throw null;
    }

    @Override
    public void onPositiveClick() {
        save();
    }

    // implemented by subclasses
    public void save() {
        throw null;
    }

    @Override
    public void onCancelled() {
    }

    // implemented by subclasses
    @Override
    public void onDismissed() {
        throw null;
    }

}
