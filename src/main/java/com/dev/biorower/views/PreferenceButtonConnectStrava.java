/*
 * Builds a preference row holding one button whose background and text follow the connected flag.
 * onCreateView inflates the row, hands it to the base class, then calls bindButton. bindButton
 * finds the button, applies the typeface and clickListener, and calls updateButton. clickListener
 * is read only at that moment, so it must be assigned before the view is created.
 */
package com.dev.biorower.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dev.biorower.R;

public class PreferenceButtonConnectStrava extends PreferenceBase
{
    protected boolean connected;

    protected Button connectButton;
    protected View.OnClickListener clickListener;

    public PreferenceButtonConnectStrava(Context context)
    {
        this(context, null);
    }

    public PreferenceButtonConnectStrava(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public PreferenceButtonConnectStrava(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public void bindButton(View v)
    {
        connectButton = (Button)v.findViewById(R.id.buConnectStrava);

        if (connectButton != null)
        {
            connectButton.setTypeface(typeface);
            connectButton.setOnClickListener(clickListener);
            updateButton();
        }
    }

    public void updateButton()
    {
        // Needs connectButton to be set; bindButton calls this only after finding the button. In
        // the disconnected state the button shows the connect background with empty text.
        if (connected)
        {
            connectButton.setBackground(getContext().getDrawable(R.drawable.selector_button_strava));
            connectButton.setText(R.string.DisconnectStrava);
        }
        else
        {
            connectButton.setBackground(getContext().getDrawable(R.drawable.selector_button_connect_strava));
            connectButton.setText("");
        }

        notifyChanged();
    }

    @Override
    protected View onCreateView(ViewGroup parent)
    {
        // inflate view
        View view =  LayoutInflater.from(parent.getContext()).inflate(R.layout.preference_button_connect_strava, null);

        // update view
        super.onCreateView((ViewGroup) view);

        // find connect button
        bindButton(view);

        return view;
    }
}
