/*
 * Edits a numeric serial number and picks a Left or Right device position from two tabs, then
 * passes both to saveSn. Each edit to the number runs validateSn, which enables OK only when the
 * text parses into the [snMin, snMax] range. OK, or the GO key, runs onPositiveClick, which
 * repeats the range check, reads the selected tab and dismisses after saving. Subclasses supply
 * the storing step by overriding saveSn.
 */
package com.dev.biorower.dialogs2;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.dialogs.CenteredDialog;
import com.dev.biorower.views.EditTextWCaption;
import com.dev.biorower.views.TabModel;
import com.dev.biorower.views.TabView;

public class BiorowerSnDialog extends CenteredDialog {
    /**
     * Inclusive bounds used by the range label, validateSn and onPositiveClick.
     */
    static int snMin = 100041;
    static int snMax = 999999;

    EditTextWCaption etSN;
    TabView devicePos;

    /**
     * serialNumber pre-fills the field, and devicePos picks the starting tab (0 for Left, 1 for
     * Right).
     */
    public BiorowerSnDialog(Context context, int serialNumber, int devicePos) {
        super(context, true, R.layout.dialog_edit_biorower_sn_responsive, R.style.DialogThemeTrasBgdLight);

        TextView tvValue = findViewById(R.id.tvValue);
        if (tvValue != null) {
            tvValue.setTypeface(typeface);
        }

        TextView tvRange = findViewById(R.id.tvRange);
        if (tvRange != null) {
            tvRange.setTypeface(typeface);
            tvRange.setText(String.format("%d - %d", snMin, snMax));
        }
        etSN = findViewById(R.id.etSN);
        if (etSN != null) {
            etSN.setTypeface(typeface);
            // The number class limits the keyboard to digits, and the no-suggestions flag asks the
            // keyboard not to offer word suggestions.
            etSN.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            etSN.setCaption("");
            etSN.setText(String.valueOf(serialNumber));
            etSN.setImeOptions(EditorInfo.IME_ACTION_GO);
            etSN.setVisibility(View.VISIBLE);
            etSN.setTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Validates the new text directly rather than re-reading the field.
                    validateSn(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            etSN.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_GO) {
                        // GO submits exactly as the OK button does, going through the same range
                        // check.
                        onPositiveClick();
                        handled = true;
                    }
                    return handled;
                }
            });
        }
        TextView tvSide = findViewById(R.id.tvSide);
        if (tvSide != null) {
            tvSide.setTypeface(typeface);
        }

        this.devicePos = findViewById(R.id.tbDevicePos);

        if (this.devicePos != null) {
            this.devicePos.setTypeface(typeface);
            // Two tabs: index 0 is Left and index 1 is Right. getValue matches the index.
            this.devicePos.setModel(new TabModel() {
                @Override
                public int getTabCount() {
                    return 2;
                }

                @Override
                public int getValue(int index) {
                    return (index == 0) ? 0 : 1;
                }

                @Override
                public String getTabText(int index) {
                    return BiorowerSnDialog.this.getContext().getString((index == 0) ? R.string.Left : R.string.Right);
                }
            });
            // Here devicePos is the int parameter, which shadows the TabView field, so this
            // selects the starting tab on the field's model.
            this.devicePos.model.setSelectedTab(devicePos);
        }

        Button negative = findViewById(R.id.buNegative);
        if (negative != null) {
            negative.setTypeface(typeface);
            negative.setText(R.string.CANCEL);
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCancelled();
                    dismiss();
                }
            });
        }
        Button positive = findViewById(R.id.buPositive);
        if (positive != null) {
            positive.setTypeface(typeface);
            positive.setText(R.string.OK);
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPositiveClick();
                }
            });
        }

        show();
    }

    /**
     * Empty hook called by onPositiveClick only for an in-range number. devicePos is the selected
     * tab index.
     */
    public void saveSn(int serialNumber, int devicePos) {
        // to override
    }

    /**
     * Any text that does not parse as an int, such as an empty string or a value too large for
     * int, throws NumberFormatException and leaves OK disabled.
     */
    public void validateSn(String strVal) {
        Button buOK = findViewById(R.id.buPositive);
        if (buOK != null) {
            boolean enabled = false;
            try {
                int sn = Integer.parseInt(strVal);
                // For example "100041" and "999999" enable OK, while "100040" disables it.
                enabled = snMin <= sn && sn <= snMax;
            } catch (NumberFormatException e) {

            }
            buOK.setEnabled(enabled);
        }
    }

    /**
     * Reads the field again instead of trusting the button state, so GO on out-of-range text does
     * nothing.
     */
    public void onPositiveClick() {
        try {
            String strVal = etSN.getText().toString();
            int sn = Integer.parseInt(strVal);
            if (snMin <= sn && sn <= snMax) {
                // getSelectedTab returns the index, which the tab model maps to the same value, 0
                // or 1.
                saveSn(sn, this.devicePos.model.getSelectedTab());
                dismiss();
            }
        } catch (Exception e) {

        }
    }
}
