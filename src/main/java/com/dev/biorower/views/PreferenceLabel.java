/*
 * Builds a text-only preference row. onCreateView inflates preference_label, lets the base class
 * fill it, then calls styleLabels. styleLabels hides an empty title together with the separator,
 * hides the separator for an empty summary, and gives the visible texts the shared typeface. It is
 * public so subclasses can apply it to their own layouts.
 */
package com.dev.biorower.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dev.biorower.R;

public class PreferenceLabel extends PreferenceBase
{
    public PreferenceLabel(Context context)
    {
        this(context, null);
    }

    public PreferenceLabel(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public PreferenceLabel(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Every lookup is null-checked, so a layout without a title, summary or separator is still
     * accepted. A hidden title uses GONE, which frees its space.
     */
    public void styleLabels(View v)
    {
        // adjust if no title
        TextView tv = (TextView)v.findViewById(android.R.id.title);
        if (tv != null)
        {
            if (TextUtils.isEmpty(getTitle()))
            {
                tv.setVisibility(View.GONE);
                View vs= v.findViewById(R.id.vSeparator);
                if (vs != null)
                    vs.setVisibility(View.GONE);
            }
            else
            {
                tv.setVisibility(View.VISIBLE);
                tv.setTypeface(typeface);
            }
        }

        // adjust if no summary
        tv = (TextView)v.findViewById(android.R.id.summary);
        if (tv != null)
        {
            if (TextUtils.isEmpty(getSummary()))
            {
                View vs= v.findViewById(R.id.vSeparator);
                if (vs != null)
                    vs.setVisibility(View.GONE);
            }
            else
            {
                tv.setTypeface(typeface);
            }
        }
    }

    /**
     * Inflating with a null parent means the root's layout parameters from the XML are not
     * applied.
     */
    @Override
    protected View onCreateView(ViewGroup parent)
    {
       // inflate view
        ViewGroup v = (ViewGroup) LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.preference_label, null);

        // update view
        super.onCreateView(v);

        // adjust text styles
        styleLabels(v);

        return v;
    }
}
