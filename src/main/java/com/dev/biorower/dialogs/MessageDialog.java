/*
 * Base message dialog. It fills the layout's message text and up to two buttons, hides any of them
 * whose text is empty, and shows itself at the end of construction. A button tap calls
 * onPositiveClick or onNegativeClick and then dismisses. A cancel also calls onNegativeClick, so
 * back, outside touch and decline are treated alike.
 */
package com.dev.biorower.dialogs;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dev.biorower.R;

public class MessageDialog extends CenteredDialog {


    /**
     * Empty strings hide the message and both buttons; subclasses such as OkDialog then fill in
     * their own views.
     */
    public MessageDialog (final Context context, final boolean cancelable, final int layoutId, final int themeId) {
         this(context, cancelable, layoutId, themeId, "", "", "");
    }

    public MessageDialog (final Context context, final boolean cancelable, final int layoutId, final int themeId, final int messageId, final int positiveButtonId, final int negativeButtonId) {
        this(context, cancelable, layoutId, themeId, (messageId != 0) ? context.getString(messageId) : null, (positiveButtonId != 0) ? context.getString(positiveButtonId) : null, (negativeButtonId != 0) ? context.getString(negativeButtonId) : null);
    }

    public MessageDialog (final Context context, final boolean cancelable, final int layoutId, final int themeId, final String message, final String positiveButton, final String negativeButton) {
        super(context, cancelable, layoutId, themeId);

        // Shared layouts may contain a progress bar, which is hidden here.
        ProgressBar pb = (ProgressBar) findViewById(R.id.pbProgress);
        if (pb != null) pb.setVisibility(View.GONE);

        TextView tv = (TextView) findViewById(R.id.tvMessage);
        if (tv != null) {
            // A null or empty message hides the message view instead of leaving a blank line.
            if (! (message == null || message == "")) {
                tv.setTypeface(typeface);
                tv.setText(message);
            }
            else tv.setVisibility(View.GONE);
        }

        Button bu = (Button) findViewById(R.id.buNegative);
        if (bu != null) {
            if (!TextUtils.isEmpty(negativeButton)) {
                bu.setTypeface(typeface);
                bu.setText(negativeButton);
                bu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick (View view) {
                        // The callback runs before dismiss, so it can still read the dialog's
                        // views.
                        onNegativeClick();
                        dismiss();
                    }
                });
            }
            else bu.setVisibility(View.GONE);
        }

        bu = (Button) findViewById(R.id.buPositive);
        if (bu != null) {
            if (!TextUtils.isEmpty(positiveButton)) {
                bu.setTypeface(typeface);
                bu.setText(positiveButton);
                bu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick (View view) {
                        // The positive button also dismisses after its callback.
                        onPositiveClick();
                        dismiss();
                    }
                });
            }
            else bu.setVisibility(View.GONE);
        }

        // The dialog is shown from inside the constructor, so subclass constructors continue their
        // setup while it is already visible.
        show();
    }

    @Override
    public void onShown () {

    }

    /**
     * A cancel from the back key or an outside touch goes through the negative action.
     */
    @Override
    public void onCancelled () {
        onNegativeClick();
    }


    @Override
    public void onDismissed () {

    }


    public void onNegativeClick () {

    }

    public void onPositiveClick () {

    }

}
