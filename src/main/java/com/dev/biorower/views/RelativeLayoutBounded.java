/*
 * Limits a RelativeLayout to a maximum width and height given as styled attributes. It shrinks the
 * size carried in the incoming measure specs, keeping their mode, before normal measuring.
 */
package com.dev.biorower.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.dev.biorower.Styleables;

public class RelativeLayoutBounded extends RelativeLayout {
    private final int boundWidth;
    private final int boundHeight;

    public RelativeLayoutBounded(Context context) {
        this(context, null);
    }

    public RelativeLayoutBounded(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RelativeLayoutBounded(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray array = getContext().obtainStyledAttributes(attrs, Styleables.BoundedView);
        // Index 1 holds the width bound and index 0 the height bound, and 0, the default, means no
        // bound on that axis.
        boundWidth = array.getDimensionPixelSize(1, 0);
        boundHeight = array.getDimensionPixelSize(0, 0);
        array.recycle();
    }

    // Caps the measured size at the configured bounds, keeping the spec mode
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // This only ever shrinks the spec. With a 400px bound, an AT_MOST 600 spec becomes AT_MOST
        // 400, a 300 spec stays as it is, and an UNSPECIFIED spec of size 0 is left unbounded.
        if (boundWidth > 0 && boundWidth < width) {
            int mode = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(boundWidth, mode);
        }

        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (boundHeight > 0 && boundHeight < height) {
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(boundHeight, mode);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
