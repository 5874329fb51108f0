/*
 * OK dialog that also offers a checkbox and reports each toggle through onCheckChanged, which
 * subclasses override.
 */
package com.dev.biorower.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.dev.biorower.R;

public class CheckBoxDialog extends OkDialog {

    CheckBox checkBox;

    public CheckBoxDialog (final Context context, final boolean checked, final int messageId) {
        this(context, checked, (messageId != 0) ? context.getString(messageId) : null, null);
    }

    public CheckBoxDialog (final Context context, final boolean checked, final String message, final String buttonText) {
        super(context, message, buttonText);

        // This runs after OkDialog has already shown the dialog, so the changes apply to a visible
        // window.
        checkBox = (CheckBox) findViewById(R.id.cbCheckBox);
        if (checkBox != null) {
            checkBox.setTypeface(typeface);
            checkBox.setVisibility(View.VISIBLE);
            // The box always starts unticked; the checked argument controls visibility, not tick
            // state.
            checkBox.setChecked(false);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged (CompoundButton compoundButton, boolean checked) {
                    onCheckChanged(checked);
                }
            });

            // Overrides the VISIBLE set above: passing false hides the box entirely.
            checkBox.setVisibility(checked ? View.VISIBLE : View.GONE);
        }
    }

    public void onCheckChanged (boolean checked) {
        throw null;
    }
}
