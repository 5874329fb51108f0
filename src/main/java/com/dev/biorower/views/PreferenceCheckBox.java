/*
 * Builds a checkbox preference row whose state lives only in the checked field and is not
 * persisted. onCreateView inflates the row, hides the title and separator when the title is empty,
 * and hides the separator when the summary is empty. It then copies checked into the box and
 * listens for changes. Taps on the box or on the row reach the OnPreferenceChangeListener, and
 * setChecked keeps the field and the box in step.
 */
package com.dev.biorower.views;

import android.content.Context;
import android.preference.Preference;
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

public class PreferenceCheckBox extends PreferenceBase
{
    private boolean checked = false;
    private CheckBox checkBox;

    public PreferenceCheckBox(Context context)
    {
        this(context, null);
    }

    public PreferenceCheckBox(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public PreferenceCheckBox(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Works before the view exists: the value is kept in the field and applied to the box when
     * onCreateView runs.
     */
    public void setChecked(boolean val)
    {
        checked = val;
        if (checkBox != null)
            checkBox.setChecked(checked);
    }

    @Override
    protected View onCreateView(ViewGroup parent)
    {
        // inflate view
        ViewGroup view = (ViewGroup) LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.preference_check_box, null);

        // update view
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

        // assign saved value
        checkBox = (CheckBox)view.findViewById(R.id.chCheckBox);
        // The stored value is applied before the listener is attached, so restoring it reports no
        // change.
        checkBox.setChecked(checked);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Reports only real changes. On a tap on the box itself, the box has already
                // toggled by the time the listener hears of it.
                if (checked != isChecked)
                {
                    checked = isChecked;
                    Preference.OnPreferenceChangeListener l = getOnPreferenceChangeListener();
                    if (l != null)
                        l.onPreferenceChange(PreferenceCheckBox.this, isChecked);
                }
            }
        });

        // allow entire line to be clicked
        LinearLayout layout = (LinearLayout)view.findViewById(R.id.lyMain);
        if (layout != null)
        {
            layout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The change listener gets the state after toggling. setChecked stores it
                    // first, so onCheckedChanged does not report it a second time.
                    boolean val = !checkBox.isChecked();
                    if (callChangeListener(val))
                        setChecked(val);
                }
            });
        }

        return view;
    }
}
