/*
 * Base View for custom charts. It loads the app's default typeface at construction, relayouts and
 * redraws when the typeface changes, and maps fractions to pixels inside the padding; reset and
 * refresh are hooks that subclasses override.
 */
package com.dev.biorower.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.dev.biorower.app.AppUtils;

/**
 * Base of the custom drawn views: keeps the font they draw their text with, the app's default
 * font unless set.
 */
public abstract class BaseChartView extends View {

	protected Typeface typeface;

	public BaseChartView(Context context) {
		// The shorter constructors chain to the three-argument one, so the typeface is set however
		// the view is created.
		this(context, null);
	}

	public BaseChartView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BaseChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		typeface = AppUtils.Fonts.defaultFont(context);
	}

	/**
	 * Text sizes are measured with the font, so a new font relayouts and redraws the view.
	 */
	public void setTypeface(Typeface typeface) {
		this.typeface = typeface;
		requestLayout();
		invalidate();
	}

	/**
	 * Maps a fraction of the chart's track onto an x pixel; by default the padded width.
	 */
	public float fractionToX(double fraction) {
		// With width 200 and padding 10 on each side, fraction 0.5 gives 10 + 0.5 * 180 = 100;
		// fractions outside 0..1 land beyond the padding.
		return getPaddingLeft() + (float) fraction * (getWidth() - getPaddingLeft() - getPaddingRight());
	}

	/**
	 * Clears the chart's state; this base keeps none.
	 */
	public void reset() {
	}

	/**
	 * Redraws the chart from its current state.
	 */
	public void refresh() {
		invalidate();
	}
}
