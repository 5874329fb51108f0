/*
 * Measures to the height from the spec and scales the drawable's intrinsic width by the same
 * ratio; a drawable must be set.
 */
package com.dev.biorower.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewScaledByHeight extends ImageView {

    public ImageViewScaledByHeight(Context context) {
    	this(context, null);
    }

    public ImageViewScaledByHeight(Context context, AttributeSet attrs) {
    	this(context, attrs, 0);
    }

    public ImageViewScaledByHeight(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        Drawable d = getDrawable();
        int w = d.getIntrinsicWidth();
        if (height > 0) {
	        int h = d.getIntrinsicHeight();
	        // For example, an intrinsic size of 200x100 with a height of 50 gives w = 200 * 50 /
	        // 100 = 100. A height of 0 keeps the intrinsic width.
	        w = w * height / h;
        }
        setMeasuredDimension(w, height);
    }
}
