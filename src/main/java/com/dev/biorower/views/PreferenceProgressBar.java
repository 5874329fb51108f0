/*
 * Shows a preference row with a title area, a summary that can be cut to three lines, an
 * indeterminate progress spinner and an optional icon button. The three flags and the button
 * drawable are read from styled attributes at construction. Setters change them later, applying at
 * once when the views exist and otherwise waiting for the next bind. onCreateView binds a new view
 * and getView repeats the same steps for a recycled one; both store the found views in fields that
 * the setters then use.
 */
package com.dev.biorower.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.Styleables;

public class PreferenceProgressBar extends PreferenceBase {
    public View topLayout;
    public View buttonLayout;
    public ImageView buttonIcon;
    public View.OnClickListener buttonClickListener;
    private boolean summaryTruncated;
    private boolean progressVisible;
    private boolean buttonVisible;
    private Drawable buttonDrawable;

    private ProgressBar progressBar;

    public PreferenceProgressBar(Context context) {
        // this(...) already ends in reset(), so the one- and two-argument constructors reset
        // twice.
        this(context, null);
        reset();
    }

    public PreferenceProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        reset();
    }

    public PreferenceProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attributes are read by position in the PreferenceProgressBar styleable; the flags
        // default to false and the drawable to null when absent.
        TypedArray array = getContext().obtainStyledAttributes(attrs, Styleables.PreferenceProgressBar);
        summaryTruncated = array.getBoolean(2, false);
        progressVisible = array.getBoolean(3, false);
        buttonVisible = array.getBoolean(0, false);
        buttonDrawable = array.getDrawable(1);
        array.recycle();
        reset();
    }

    public void setButtonDrawable(Drawable drawable) {
        buttonDrawable = drawable;
        if (buttonIcon != null) {
            // The tint is applied to the stored drawable object itself before it is shown.
            if (buttonDrawable != null)
                buttonDrawable.setColorFilter(getContext().getResources().getColor(R.color.br_light), PorterDuff.Mode.SRC_IN);
            buttonIcon.setImageDrawable(buttonDrawable);
        }
    }

    public void setButtonClickListener(View.OnClickListener clickListener) {
        buttonClickListener = clickListener;
        if (buttonLayout != null)
            buttonLayout.setOnClickListener(buttonClickListener);
    }

    public void setButtonVisible(boolean visible) {
        buttonVisible = visible;
        // Here hiding means GONE, while binding hides the button with INVISIBLE, which keeps its
        // space in the layout.
        if (buttonLayout != null)
            buttonLayout.setVisibility(buttonVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void reset() {
        // Drops the bound view references and the click listener, so after a reset the button
        // attaches a null listener until setButtonClickListener is called again.
        super.reset();
        topLayout = null;
        buttonLayout = null;
        buttonIcon = null;
        buttonClickListener = null;
    }

    public void setProgressVisible(boolean visible) {
        progressVisible = visible;
        if (progressBar != null)
            progressBar.setVisibility(progressVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        // A recycled view is rebound with the same steps as onCreateView, so its title area,
        // fonts, flags and button reflect this preference before the base class handles it.
        if (convertView != null) {
            topLayout = convertView.findViewById(R.id.lyTop);
            if (topLayout != null)
                topLayout.setVisibility(TextUtils.isEmpty(getTitle()) ? View.GONE : View.VISIBLE);
            TextView titleView = (TextView) convertView.findViewById(android.R.id.title);
            if (titleView != null)
                titleView.setTypeface(typeface);
            TextView summaryView = (TextView) convertView.findViewById(android.R.id.summary);
            if (summaryView != null) {
                summaryView.setTypeface(typeface);
                // With truncation the summary is capped at three lines ending in an ellipsis;
                // without it, lines are unlimited and no ellipsis is set.
                summaryView.setMaxLines(summaryTruncated ? 3 : Integer.MAX_VALUE);
                summaryView.setEllipsize(summaryTruncated ? TextUtils.TruncateAt.END : null);
            }
            progressBar = (ProgressBar) convertView.findViewById(R.id.pbProgress);
            if (progressBar != null) {
                // The spinner's indeterminate drawable is tinted black on every bind.
                progressBar.getIndeterminateDrawable().setColorFilter(parent.getContext().getResources().getColor(R.color.black), PorterDuff.Mode.SRC_IN);
                progressBar.setVisibility(progressVisible ? View.VISIBLE : View.GONE);
            }

            buttonLayout = convertView.findViewById(R.id.lyButton);
            if (buttonLayout != null) {
                buttonLayout.setVisibility(buttonVisible ? View.VISIBLE : View.INVISIBLE);
                buttonLayout.setOnClickListener(buttonClickListener);
                buttonIcon = (ImageView) convertView.findViewById(R.id.ivButton);
                if (buttonIcon != null) {
                    if (buttonDrawable != null)
                        buttonDrawable.setColorFilter(getContext().getResources().getColor(R.color.br_light), PorterDuff.Mode.SRC_IN);
                    buttonIcon.setImageDrawable(buttonDrawable);
                }
            }
        }
        return super.getView(convertView, parent);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.preference_progress_bar, null);
        super.onCreateView(viewGroup);

        // The whole top area is hidden when the title is empty, and setTitle keeps this in step
        // afterwards.
        topLayout = viewGroup.findViewById(R.id.lyTop);
        if (topLayout != null)
            topLayout.setVisibility(TextUtils.isEmpty(getTitle()) ? View.GONE : View.VISIBLE);
        TextView titleView = (TextView) viewGroup.findViewById(android.R.id.title);
        if (titleView != null)
            titleView.setTypeface(typeface);
        TextView summaryView = (TextView) viewGroup.findViewById(android.R.id.summary);
        if (summaryView != null) {
            summaryView.setTypeface(typeface);
            summaryView.setMaxLines(summaryTruncated ? 3 : Integer.MAX_VALUE);
            summaryView.setEllipsize(summaryTruncated ? TextUtils.TruncateAt.END : null);
        }
        progressBar = (ProgressBar) viewGroup.findViewById(R.id.pbProgress);
        if (progressBar != null) {
            progressBar.getIndeterminateDrawable().setColorFilter(parent.getContext().getResources().getColor(R.color.black), PorterDuff.Mode.SRC_IN);
            progressBar.setVisibility(progressVisible ? View.VISIBLE : View.GONE);
        }

        buttonLayout = viewGroup.findViewById(R.id.lyButton);
        if (buttonLayout != null) {
            buttonLayout.setVisibility(buttonVisible ? View.VISIBLE : View.INVISIBLE);
            buttonLayout.setOnClickListener(buttonClickListener);
            buttonIcon = (ImageView) viewGroup.findViewById(R.id.ivButton);
            if (buttonIcon != null) {
                if (buttonDrawable != null)
                    buttonDrawable.setColorFilter(getContext().getResources().getColor(R.color.br_light), PorterDuff.Mode.SRC_IN);
                buttonIcon.setImageDrawable(buttonDrawable);
            }
        }

        return viewGroup;
    }


    @Override
    public void setTitle(CharSequence title) {
        // When bound, the top area is updated at once; before binding, the visibility is set when
        // onCreateView builds the view.
        super.setTitle(title);
        if (topLayout != null)
            topLayout.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }
}
