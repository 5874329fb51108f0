/*
 * Builds the same label row from the preference_label2 layout. super.onCreateView here is
 * PreferenceLabel's, which inflates and styles its own preference_label row and uses v only for
 * its context. That row is not returned, so v itself is styled only by styleLabels.
 */
package com.dev.biorower.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dev.biorower.R;

public class PreferenceLabel2 extends PreferenceLabel
{
    public PreferenceLabel2(Context context)
    {
        this(context, null);
    }

    public PreferenceLabel2(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public PreferenceLabel2(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View onCreateView(ViewGroup parent)
    {
        // inflate view
        ViewGroup v = (ViewGroup) LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.preference_label2, null);

        // update view
        super.onCreateView(v);

        // adjust text styles
        styleLabels(v);

        return v;
    }
}
