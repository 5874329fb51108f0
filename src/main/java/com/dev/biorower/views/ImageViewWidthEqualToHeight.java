/*
 * Measures itself as a square whose side is the size from the height spec; the width spec is
 * ignored.
 */
package com.dev.biorower.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewWidthEqualToHeight extends ImageView {

    public ImageViewWidthEqualToHeight(Context context) {
    	this(context, null);
    }

    public ImageViewWidthEqualToHeight(Context context, AttributeSet attrs) {
    	this(context, attrs, 0);
    }

    public ImageViewWidthEqualToHeight(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The spec's mode is not checked, so even an unspecified height size becomes both
        // dimensions.
        setMeasuredDimension(height, height);
    }
}
