/*
 * A LinearLayout that is measured with its height constraint applied to both axes.
 */
package com.dev.biorower.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LinearLayoutWidthEqualToHeight extends LinearLayout {
	public LinearLayoutWidthEqualToHeight(Context context) {
		this(context, null);
	}
	public LinearLayoutWidthEqualToHeight(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public LinearLayoutWidthEqualToHeight(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width is measured against the height spec. With an EXACTLY height h, the width also
		// becomes exactly h. AT_MOST or UNSPECIFIED heights let the content decide, so the result
		// need not be square.
		super.onMeasure(heightMeasureSpec, heightMeasureSpec);
	}

}
