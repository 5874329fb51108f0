/*
 * Single-button information dialog. It builds a MessageDialog with an empty message and no
 * buttons, then fills in an optional title, the message and one button itself. The single button
 * is the layout's negative button, but tapping it calls onPositiveClick and sets confirmed before
 * dismissing.
 */
package com.dev.biorower.dialogs;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dev.biorower.R;

public class OkDialog extends MessageDialog {

    /**
     * Set only by a button tap. It stays false after a cancel, which instead reaches
     * onNegativeClick through MessageDialog.
     */
    public boolean confirmed;

    public OkDialog (final Context context, final int messageId) {
        this(context, (messageId != 0) ? context.getString(messageId) : null, null, null);
    }


    public OkDialog (final Context context, final int messageId, final int buttonId) {
        this(context, (messageId != 0) ? context.getString(messageId) : null, (buttonId != 0) ? context.getString(buttonId) : null, null);
    }


    public OkDialog (final Context context, final String message) {
        this(context, message, null, null);
    }


    public OkDialog (final Context context, final String message, final String buttonText) {
        this(context, message, buttonText, null);
    }


    public OkDialog (final Context context, final String message, String buttonText, final String titleText) {
        // The four-argument super call passes empty strings, so MessageDialog hides the message
        // and both buttons and shows the dialog; the views below are shown again as needed.
        super(context, true, R.layout.dialog_generic_responsive, R.style.DialogThemeTrasBgdLight);

        // The title row is made visible only when title text is given; otherwise it keeps the
        // layout's default visibility.
        if (!TextUtils.isEmpty(titleText)) {
            LinearLayout ll = (LinearLayout) findViewById(R.id.lyTitle);
            TextView tv = (TextView) findViewById(R.id.tvTitle);
            if (ll != null && tv != null) {
                tv.setTypeface(typeface);
                tv.setText(titleText);
                ll.setVisibility(View.VISIBLE);
            }
        }

        TextView tv = (TextView) findViewById(R.id.tvMessage);
        if (tv != null) {
            // Visibility is set explicitly because the parent hid this view for the empty message.
            if (!TextUtils.isEmpty(message)) {
                tv.setTypeface(typeface);
                tv.setText(message);
                tv.setVisibility(View.VISIBLE);
            }
            else tv.setVisibility(View.GONE);
        }

        Button bu = (Button) findViewById(R.id.buNegative);
        if (bu != null) {
            // A null or empty label falls back to the platform's OK string in upper case, for
            // example "OK".
            if (TextUtils.isEmpty(buttonText)) buttonText = context.getString(android.R.string.ok).toUpperCase();
            bu.setTypeface(typeface);
            bu.setText(buttonText);
            bu.setVisibility(View.VISIBLE);
            bu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPositiveClick();
                    confirmed = true;
                    dismiss();
                }
            });
        }

        // The positive button stays hidden so that only one button appears.
        bu = (Button) findViewById(R.id.buPositive);
        if (bu != null)
            bu.setVisibility(View.GONE);

        show();
    }
}
