/*
 * Dialog that fills the screen, centres its content and inflates a given layout. It turns the
 * show, cancel and dismiss events into the overridable hooks onShown, onCancelled and onDismissed.
 * A single cancelable flag controls both back-key cancelling and cancelling by touching outside.
 */
package com.dev.biorower.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.dev.biorower.R;

public class CenteredDialog extends BaseDialog {

    public CenteredDialog (Context context, boolean cancelable, int layoutId) {
        this(context, cancelable, layoutId, R.style.DialogThemeNoBgd);
    }


    public CenteredDialog (Context context, boolean cancelable, int layoutId, int themeId) {
        super(context, themeId);

        // The layout must be set before subclasses call findViewById on their views.
        setContentView(layoutId);
        Window wind = getWindow();
        // The window covers the whole screen, and ADJUST_RESIZE shrinks it when the soft keyboard
        // opens so centred content stays visible.
        wind.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        wind.setGravity(Gravity.CENTER);
        wind.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);

        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                onShown();
            }
        });

        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel (DialogInterface dialogInterface) {
                onCancelled();
            }
        });

        // If setOnDismissListener is called later on this dialog, that listener replaces this one
        // and onDismissed stops firing.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                onDismissed();
            }
        });
    }


    public void onShown () {

    }

    public void onCancelled () {

    }

    public void onDismissed () {

    }

}
