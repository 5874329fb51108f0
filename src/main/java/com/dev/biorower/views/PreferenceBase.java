/*
 * Preference base that loads the app's default typeface in its constructor for subclasses to apply
 * to the views they bind, and offers reset as a hook for dropping those views.
 */
package com.dev.biorower.views;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.Preference;
import android.util.AttributeSet;

import com.dev.biorower.app.AppUtils;

/**
 * Base of the app's preferences: keeps the app font for the views they bind.
 */
public class PreferenceBase extends Preference {

	protected Typeface typeface;

	public PreferenceBase(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		typeface = AppUtils.Fonts.defaultFont(context);
	}

	/**
	 * Drops references to bound views; subclasses that keep views extend it. This base keeps none.
	 */
	protected void reset() {
	}
}
