/*
 * Builds a checkbox preference row whose state is kept through the preference persistence calls
 * instead of a field. onCreateView lays out the title and summary the same way the non-persisted
 * checkbox does and seeds the box from getPersistedBoolean. After that, every change of the box is
 * persisted and followed by notifyChanged.
 */
package com.dev.biorower.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dev.biorower.R;

public class PreferenceCheckBoxPersistant extends PreferenceBase
{
    /**
     * Shown when nothing has been persisted yet. It must be set before the view is created,
     * because onCreateView reads it there.
     */
    public boolean defaultValue = true;

    private CheckBox checkBox;

    public PreferenceCheckBoxPersistant(Context context)
    {
        this(context, null);
    }

    public PreferenceCheckBoxPersistant(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public PreferenceCheckBoxPersistant(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View onCreateView(ViewGroup parent)
    {
        // inflate view
        ViewGroup view = (ViewGroup) LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.preference_check_box, null);

        // set contents
        super.onCreateView(view);

        // adjust if no title
        TextView tv = (TextView)view.findViewById(android.R.id.title);
        if (tv != null)
        {
            if (TextUtils.isEmpty(getTitle()))
            {
                tv.setVisibility(View.GONE);
                View v= view.findViewById(R.id.vSeparator);
                if (v != null)
                    v.setVisibility(View.GONE);
            }
            else
            {
                tv.setVisibility(View.VISIBLE);
                tv.setTypeface(typeface);
            }
        }

        // adjust if no summary
        tv = (TextView)view.findViewById(android.R.id.summary);
        if (tv != null)
        {
            if (TextUtils.isEmpty(getSummary()))
            {
                View v= view.findViewById(R.id.vSeparator);
                if (v != null)
                    v.setVisibility(View.GONE);
            }
            else
                tv.setTypeface(typeface);
        }

        checkBox = (CheckBox)view.findViewById(R.id.chCheckBox);
        // The box is seeded before its listener is attached, so showing the stored value writes
        // nothing back.
        boolean r = getPersistedBoolean(defaultValue);
        checkBox.setChecked(r);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Every change arrives here, whether from a tap on the box or from the row toggle
                // below; only the row path asks callChangeListener first.
                persistBoolean(isChecked);
                notifyChanged();
            }
        });

        // Making the whole row clickable sends taps outside the box through the same change check
        // and toggle.
        LinearLayout layout = (LinearLayout)view.findViewById(R.id.lyMain);
        if (layout != null)
        {
            layout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // callChangeListener gets the state after toggling; a false result leaves the
                    // box unchanged.
                    if (callChangeListener(!checkBox.isChecked()))
                        checkBox.toggle();
                }
            });
        }

        return view;
    }
}
