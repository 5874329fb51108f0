/*
 * Builds the persisted checkbox row through the parent class, so state, persistence and click
 * handling are inherited, and returns that view. The summary lookup in onCreateView does not alter
 * the view, so the row looks the same as the parent's.
 */
package com.dev.biorower.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class PreferenceCheckBoxPersistantSmall extends PreferenceCheckBoxPersistant
{
    public PreferenceCheckBoxPersistantSmall(Context context)
    {
        this(context, null);
    }

    public PreferenceCheckBoxPersistantSmall(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public PreferenceCheckBoxPersistantSmall(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View onCreateView(ViewGroup parent)
    {
        // inflate view
        View view = super.onCreateView(parent);

        TextView tv = (TextView)view.findViewById(android.R.id.summary);
        if (tv != null)
        {
            getContext();
        }

        return view;
    }
}
