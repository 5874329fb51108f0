/*
 * Shows the caption only while the text is empty and the field is either unfocused or disabled.
 * Visibility is recomputed on focus change, on every text change and in setEnabled.
 */
package com.dev.biorower.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

public class EditTextWCaptionUnfocused extends EditTextWCaption {

	public EditTextWCaptionUnfocused(Context context) {
		this(context, null);
	}

	public EditTextWCaptionUnfocused(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public EditTextWCaptionUnfocused(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				initialize();				
			}
    	});
	}

	@Override
	protected void updateEmptyState(Editable s) {
		initialize();
	}
	
	/**
	 * This does not override the parent's private initialize, which still runs in the parent
	 * constructor. It redraws on every call without relayouting the caption.
	 */
	public void initialize() {
		// caption is shown while the text is empty and the field is not focused or disabled
		captionVisible = (!isFocused() || !isEnabled()) && TextUtils.isEmpty(getText());
		invalidate();
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		initialize();
	}
}
