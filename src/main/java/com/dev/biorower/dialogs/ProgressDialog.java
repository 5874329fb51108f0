/*
 * Indeterminate progress dialog that cannot be cancelled, with an optional title, image, message
 * and one dismiss-only button. Unless show is false, it shows itself at the end of construction.
 * Passing the BigProgress string as the message enlarges the spinner and hides the message text.
 * It extends CenteredDialog directly, so it has no positive or negative callbacks.
 */
package com.dev.biorower.dialogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.views.LinearLayoutBounded;

public class ProgressDialog extends CenteredDialog {


    /**
     * getString is called directly, so the message resource id must be valid.
     */
    public ProgressDialog (final Context context, final int messageId) {
        this(context, null, context.getString(messageId), null, true);
    }


    public ProgressDialog (final Context context, final String message, final int imageId) {
        this(context, null, message, null, imageId, true);
    }


    public ProgressDialog (final Context context, final String title, final String message, final String negativeButton, final boolean show) {
        this(context, title, message, negativeButton, 0, show);
    }


    public ProgressDialog (final Context context, final String title, final String message, final String negativeButton, final int imageId, final boolean show) {
        // false makes the dialog non-cancelable, so back presses and outside touches do not close
        // it.
        super(context, false, R.layout.dialog_progress_indeterminate, R.style.DialogThemeTrasBgdLight);

        LinearLayoutBounded innerLayout = (LinearLayoutBounded) findViewById(R.id.lyInnerBgd);
        // Clears the inner panel's background so only the dialog theme shows behind the spinner.
        if (innerLayout != null) innerLayout.setBackground(null);

        if (!(title == null || title == ""))  {
            TextView tv = (TextView) findViewById(R.id.tvTitle);
            if (tv != null) {
                tv.setTypeface(typeface);
                tv.setText(title);
            }
        }
        else {
            LinearLayout ll = (LinearLayout) findViewById(R.id.lyTitle);
            if (ll != null) ll.setVisibility(View.GONE);
        }

        ImageView iv = (ImageView) findViewById(R.id.ivImage);
        if (iv != null) {
            // Only positive resource ids load an image; 0, the default from the shorter
            // constructors, hides the image view.
            if (imageId > 0) {
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), imageId);
                iv.setImageBitmap(bitmap);
                iv.setVisibility(View.VISIBLE);
            }
            else iv.setVisibility(View.GONE);
        }

        // equals is called on message, so it must be non-null. For example, ProgressDialog(ctx,
        // R.string.BigProgress) matches here and gives the big spinner with no text.
        boolean big = message.equals(context.getString(R.string.BigProgress));

        ProgressBar pb = (ProgressBar) findViewById(R.id.pbProgress);
        if (pb != null) {
            if (big) {
                LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) pb.getLayoutParams();
                // Width and height both become the big_progress_size dimension, in pixels.
                llp.height = llp.width = context.getResources().getDimensionPixelSize(R.dimen.big_progress_size);
            }

            // SRC_IN tints the spinner drawable with br_light while keeping its shape.
            pb.getIndeterminateDrawable().setColorFilter(context.getResources().getColor(R.color.br_light), PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.tvMessage);
        if (tv != null) {
            if (! (big || message == null || message == "")) {
                tv.setTypeface(typeface);
                tv.setText(message);
            }
            else tv.setVisibility(View.GONE);
        }

        Button bu = (Button) findViewById(R.id.buNegative);
        if (bu  != null) {
            bu.setTypeface(typeface);
            // Without a label the whole button bar is hidden, not just the button.
            if (negativeButton == null || negativeButton == "") {
                LinearLayout ll = (LinearLayout) findViewById(R.id.lyButtonBar);
                if (ll != null) ll.setVisibility(View.GONE);
            }
            else {
                bu.setText(negativeButton);
                bu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick (View view) {
                        // The tap only dismisses; no cancel or negative callback runs.
                        dismiss();
                    }
                });
            }
        }

        bu = (Button) findViewById(R.id.buPositive);
        if (bu != null)
            bu.setVisibility(View.GONE);

        // Passing false lets the caller show the dialog later.
        if (show) show();
    }



    @Override
    protected void onStart () {
        super.onStart();
        // Set on every start, so the dialog appears and disappears without window animation each
        // time it is shown.
        getWindow().setWindowAnimations(R.style.NoAnimation);
    }


}
