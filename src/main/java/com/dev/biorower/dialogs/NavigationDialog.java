/*
 * Dialog with a title bar that can show a back control and a Done control. Callers set showBack
 * and showSignIn, set the content view, and then call setupViews, which reads those flags once.
 * Back taps call onBackClick and dismiss, while the hardware back key calls onBackClick only. Done
 * asks canSignIn, then either confirms and dismisses or reports a rejection. Unlike the
 * CenteredDialog family, this dialog neither inflates a layout nor shows itself.
 */
package com.dev.biorower.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dev.biorower.R;

public class NavigationDialog extends BaseDialog {

    /**
     * These flags are read only in setupViews, so a change takes effect only when it runs again.
     */
    public boolean showBack = false;
    public boolean showSignIn = false;

    public NavigationDialog (Context context, final int themeId) {
        super(context, themeId);
    }

    /**
     * Requires setContentView first; otherwise every lookup returns null and nothing is set up.
     */
    public void setupViews () {
        TextView title = (TextView) findViewById(R.id.tvTitle);
        if (title != null) title.setTypeface(typeface);

        final View center = (View) findViewById(R.id.vCenterBgd);
        LinearLayout back = (LinearLayout) findViewById(R.id.lyBack);
        ImageView arrow = (ImageView) findViewById(R.id.ivBack);
        if (back != null || arrow != null) {
            if (showBack) {
                arrow.setImageResource(R.drawable.png_icon_back);
                if (back != null) back.setVisibility(View.VISIBLE);
                back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The callback runs before dismiss.
                        onBackClick();
                        dismiss();
                    }
                });
            }
            else if (back != null) back.setVisibility(View.GONE);
        }

        LinearLayout menu = (LinearLayout) findViewById(R.id.lyMenu);
        // The menu control is always hidden in this dialog.
        if (menu != null) menu.setVisibility(View.GONE);

        LinearLayout signIn = (LinearLayout) findViewById(R.id.lySignIn);
        TextView signInTv = (TextView) findViewById(R.id.tvSignIn);
        ImageView signInIv = (ImageView) findViewById(R.id.ivSignIn);
        // The Done control is configured only when all three of its views exist.
        if (signIn != null && signInTv != null && signInIv != null) {
            if (showSignIn) {
                signIn.setVisibility(View.VISIBLE);
                signInTv.setTypeface(typeface);
                signInIv.setImageResource(R.drawable.png_ok);
                signInTv.setText(R.string.DONE);
                signIn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // When canSignIn refuses, the dialog stays open and onSignInRejected runs
                        // instead.
                        if (canSignIn()) {
                            onSignInConfirmed();
                            dismiss();
                        }
                        else onSignInRejected();
                    }
                });

                // Re-anchors the centre background to sit left of the Done control, so the title
                // area does not overlap it.
                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) center.getLayoutParams();
                rlp.removeRule(RelativeLayout.LEFT_OF);
                rlp.addRule(RelativeLayout.LEFT_OF, R.id.lySignIn);
            }
            else signIn.setVisibility(View.GONE);
        }

        // Replaces any dismiss listener set earlier on this dialog.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss (DialogInterface dialogInterface) {
                onDismissed();
            }
        });

        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only key-up is handled, so one press calls onBackClick once. Returning false
                // lets the default back handling continue, which cancels the dialog if it is
                // cancelable.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
                    onBackClick();
                return false;
            }
        });


    }

    public void setTitleText (int resId) {
        setTitleText(getContext().getString(resId));
    }

    /**
     * Does nothing when the layout has no title view.
     */
    public void setTitleText (String text) {
        TextView title = (TextView) findViewById(R.id.tvTitle);
        if (title != null) title.setText(text);
    }


    public void onBackClick () {

    }

    public void onSignInConfirmed () {

    }

    /**
     * By default Done always confirms; override to validate first.
     */
    public boolean canSignIn () {
        return true;
    }

    public void onSignInRejected () {

    }


    public void onDismissed () {

    }

}
