/*
 * Gives the header title and subtitle a home in the screen state, so a recreated screen shows them
 * again without its code setting them a second time. setHeaderTitle and setSubtitle write the
 * state and redraw; refreshHeader reads only the state, so it can run at any time and skips any
 * view the layout lacks.
 */
package com.dev.biorower.activities.base;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dev.biorower.R;

/**
 * Adds the header API to DrawerActivity. The header views (R.layout.action_bar, or the content
 * layout) are set up by setupViews after every setContentView; the title and subtitle live in
 * activityState, so refreshHeader can show them again.
 */
public class BaseGuideActivity extends DrawerActivity {
    protected BasePaceState activityState;

    /**
     * Header switches. showMenu shows lyMenu, which opens the drawer. With no title id set, hasTitle
     * shows the app name.
     */
    public static class BasePaceState extends ActivityState {
        public boolean hasTitle = false;
        public boolean showMenu = false;
        public boolean showBattery = false;
        public boolean showLinkStatus = false;
        public int titleId = 0;
        public String subtitle = null;
    }

    @Override
    protected ActivityState createState() {
        return new BasePaceState();
    }

    @Override
    protected ActivityState initState() {
        // Any subclass state must extend BasePaceState, or this cast fails.
        activityState = (BasePaceState) super.initState();
        return activityState;
    }

    @Override
    protected void setupDrawer() {
        super.setupDrawer();
        // setupViews runs each time setupDrawer does, after the parent's part.
        setupViews();
    }

    /**
     * Builds the header. Subclasses call super first and then repurpose lyBack, lyMenu and lySignIn.
     */
    public void setupViews() {
        View menu = findViewById(R.id.lyMenu);
        // A layout without lyMenu is skipped; the header then has no drawer button.
        if (menu != null) {
            menu.setVisibility(activityState.showMenu ? View.VISIBLE : View.GONE);
            menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDrawer();
                }
            });
        }
        refreshHeader();
    }

    public void setHeaderTitle(int resId) {
        activityState.titleId = resId;
        refreshHeader();
    }

    /**
     * An empty or null text hides the subtitle.
     */
    public void setSubtitle(String text) {
        activityState.subtitle = text;
        refreshHeader();
    }

    /**
     * Shows the title and subtitle kept in activityState.
     */
    @Override
    public void refreshHeader() {
        TextView title = (TextView) findViewById(R.id.tvHeaderTitle);
        if (title != null) {
            // Example: titleId 0 with hasTitle true shows app_name; titleId 0 with hasTitle false
            // gives 0 and hides the title.
            int resId = activityState.titleId != 0 ? activityState.titleId : (activityState.hasTitle ? R.string.app_name : 0);
            title.setTypeface(typeface);
            // With no id the old text is left in place but hidden.
            if (resId != 0)
                title.setText(resId);
            title.setVisibility(resId != 0 ? View.VISIBLE : View.GONE);
        }
        TextView subtitle = (TextView) findViewById(R.id.tvHeaderSubtitle);
        if (subtitle != null) {
            subtitle.setTypeface(typeface);
            subtitle.setText(activityState.subtitle);
            // isEmpty treats null and an empty string alike, so both hide the subtitle.
            subtitle.setVisibility(TextUtils.isEmpty(activityState.subtitle) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Called when background work has finished: closes a progress dialog left up and refreshes the
     * header.
     */
    public void refreshViews() {
        // Dismissing first means a spinner left up by a finished task does not stay over the
        // refreshed header.
        hideProgress();
        refreshHeader();
    }
}
