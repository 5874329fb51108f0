/*
 * A plain TextView subclass whose three constructors all end in an empty init hook for subclasses,
 * plus a public label field this class never reads.
 */
package com.dev.biorower.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewWbyText extends TextView {
    public TextViewWbyText(Context context) {
        this(context, null);
    }

    public TextViewWbyText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextViewWbyText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    protected void init() { }

    public String label;
}
