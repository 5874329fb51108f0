/*
 * A LinearLayout that takes every touch gesture before its children see it, so events go to its
 * own onTouchEvent instead.
 */
package com.dev.biorower.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class LinearLayoutInterceptTouch extends LinearLayout {

    public LinearLayoutInterceptTouch(Context context) {
        super(context);
    }

    public LinearLayoutInterceptTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearLayoutInterceptTouch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true at the first ACTION_DOWN means no child receives the gesture.
        return true;
    }
}
