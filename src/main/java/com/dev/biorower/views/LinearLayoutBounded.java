/*
 * Caps the width and height that a LinearLayout is measured with at styled maximums. Each spec
 * keeps its mode, and the capped specs go to the normal LinearLayout measurement. A maximum of
 * zero, the default, disables that cap.
 */
package com.dev.biorower.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import com.dev.biorower.Styleables;

public class LinearLayoutBounded extends LinearLayout {
	/**
	 * Maximum width in pixels, read from BoundedView index 1; 0 means unbounded.
	 */
	private final int maxWidth;
	private final int maxHeight;

	public LinearLayoutBounded(Context context) {
		this(context, null);
	}
	public LinearLayoutBounded(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public LinearLayoutBounded(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		TypedArray a = getContext().obtainStyledAttributes(attrs, Styleables.BoundedView);
		maxWidth = a.getDimensionPixelSize(1, 0);
		maxHeight = a.getDimensionPixelSize(0, 0);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int sizeW = View.MeasureSpec.getSize(widthMeasureSpec);
		// Only a positive cap smaller than the spec size changes it. Example: AT_MOST 800 with
		// maxWidth 600 becomes AT_MOST 600.
		if (maxWidth > 0 && maxWidth < sizeW) {
			int modeW = View.MeasureSpec.getMode(widthMeasureSpec);
			widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, modeW);
		}
		int sizeH = View.MeasureSpec.getSize(heightMeasureSpec);
		if (maxHeight > 0 && maxHeight < sizeH) {
			int modeH = View.MeasureSpec.getMode(heightMeasureSpec);
			heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, modeH);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
