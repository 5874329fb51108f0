/*
 * Measures to the width from the spec and derives the height from the drawable's intrinsic aspect
 * ratio; a drawable must be set.
 */
package com.dev.biorower.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewScaledByWidth extends ImageView {

    public ImageViewScaledByWidth(Context context) {
    	this(context, null);
    }

    public ImageViewScaledByWidth(Context context, AttributeSet attrs) {
    	this(context, attrs, 0);
    }

    public ImageViewScaledByWidth(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        Drawable d = getDrawable();
        int w = d.getIntrinsicWidth();
        int h = d.getIntrinsicHeight();
        // Multiplying before dividing keeps integer precision; for example, an intrinsic size of
        // 200x100 at width 300 gives h = 100 * 300 / 200 = 150.
        h = h * width / w;
        setMeasuredDimension(width, h);
    }
}
