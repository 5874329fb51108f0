/*
 * Common base for the app's dialogs. It attaches the dialog to its owning Activity when it is
 * built from one and loads the default font, which subclasses apply to their views. When a logo
 * view is present, the content is padded so it clears the logo.
 */
package com.dev.biorower.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;

import com.dev.biorower.R;
import com.dev.biorower.app.AppUtils;

public class BaseDialog extends Dialog {

    protected Typeface typeface;

    public BaseDialog (Context context, final int themeId) {
        super(context, themeId);
        // The owner activity is set only for Activity contexts; DataObserverDialog later uses it
        // to post work to the UI thread.
        if (context instanceof Activity) setOwnerActivity((Activity) context);
        typeface = AppUtils.Fonts.defaultFont(context);
    }

    @Override
    public void onAttachedToWindow () {
        super.onAttachedToWindow();

        final ImageView logoView = (ImageView) findViewById(R.id.ivLogo);
        final View contentView = (View) findViewById(android.R.id.content);
        if (logoView != null && contentView != null)
            logoView.post(new Runnable() {
                @Override
                public void run() {
                    contentView.setPadding(contentView.getPaddingLeft(), contentView.getPaddingTop(), contentView.getPaddingRight(), contentView.getPaddingBottom() + logoView.getBottom());
                }
            });
    }
}
