/*
 * Binary-searches text sizes, measuring each candidate with Paint.getTextBounds against the box.
 */
package com.dev.biorower.views;

import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

/**
 * Finds the largest text size at which a text fits a box.
 */
public class TextFitter {

	/**
	 * Searches sizes between minSize and maxSize for the largest whose text bounds fit width x
	 * height, leaving the paint set to it. An empty text or box gives defaultSize.
	 */
	public static float fit(String text, int width, int height, Paint paint, float defaultSize, int minSize, int maxSize) {
		if (TextUtils.isEmpty(text) || width <= 0 || height <= 0) {
			paint.setTextSize(defaultSize);
			return defaultSize;
		}
		Rect bounds = new Rect();
		float low = minSize;
		float high = maxSize;
		// Stops once the interval is half a unit or less; between 8 and 72 that takes seven
		// halvings.
		while (high - low > 0.5f) {
			float mid = (low + high) / 2;
			paint.setTextSize(mid);
			paint.getTextBounds(text, 0, text.length(), bounds);
			// A fit moves the lower bound up and a misfit moves the upper bound down, so low is
			// the largest tested size that fitted, or minSize.
			if (bounds.width() <= width && bounds.height() <= height)
				low = mid;
			else
				high = mid;
		}
		// minSize itself is never measured, so it is returned even when the text at that size
		// overflows the box.
		paint.setTextSize(low);
		return low;
	}
}
