/*
 * Confirmation dialog for accepting terms. It shows an HTML message with tappable links and can
 * show a checkbox that must be ticked before the positive button works. Link taps are routed to
 * onLinkClicked for subclasses to handle. Cancelling counts as declining through onNegativeClick.
 */
package com.dev.biorower.dialogs;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.views.util.UrlMovementMethod;

public class AgreementDialog extends ConfirmationDialog {

    Button positiveButton;

    /**
     * Uses the agree and decline strings as button labels.
     */
    public AgreementDialog (Context context, final int messageId, final int checkBoxId) {
        this(context, messageId, checkBoxId, R.string.IAGREE, R.string.DECLINE);
    }


    public AgreementDialog (Context context, final int messageId, final int checkBoxId, final int positiveButtonId, final int negativeButtonId) {
        // The parent has already set the message as plain text and shown the dialog; the steps
        // below replace that text and wire up the checkbox afterwards.
        super(context, R.layout.dialog_agreement_responsive, R.style.DialogThemeTrasBgd, (messageId != 0) ? context.getString(messageId) : null, (positiveButtonId != 0) ? context.getString(positiveButtonId) : null, (negativeButtonId != 0) ? context.getString(negativeButtonId) : null);

        // The message is set again as rendered HTML so its links become active.
        TextView tv = (TextView) findViewById(R.id.tvMessage);
        if (tv != null) {
            tv.setText(Html.fromHtml((messageId != 0) ? context.getString(messageId) : null));
            // UrlMovementMethod passes each tapped URL to openUrl, which forwards it to
            // onLinkClicked.
            tv.setMovementMethod(new UrlMovementMethod() {
                @Override
                public void openUrl(String url) {
                    onLinkClicked(url);
                }
            });
        }

        CheckBox cb = (CheckBox) findViewById(R.id.cbCheckBox);
        if (cb != null) {
            String checkBoxText = (checkBoxId != 0) ? context.getString(checkBoxId) : null;
            if (!TextUtils.isEmpty(checkBoxText)) {
                cb.setTypeface(typeface);
                cb.setText(Html.fromHtml(checkBoxText));
                cb.setVisibility(View.VISIBLE);
                // The movement method lets links inside the checkbox label respond to taps.
                cb.setMovementMethod(LinkMovementMethod.getInstance());

                // The positive button starts disabled only when a checkbox label exists; with no
                // checkbox it stays enabled.
                positiveButton = (Button) findViewById(R.id.buPositive);;
                if (positiveButton != null) positiveButton.setEnabled(false);

                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged (CompoundButton compoundButton, boolean isChecked) {
                        // Unticking disables the button again, so the agree action needs the box
                        // ticked at the moment of the tap.
                        positiveButton.setEnabled(isChecked);
                    }
                });
            }
            else cb.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCancelled () {
        onNegativeClick();
    }

    public void onLinkClicked (String link) {
        throw null;
    }
}
