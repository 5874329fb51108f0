package com.dev.biorower.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.dev.biorower.R;
import com.dev.biorower.activities.base.ActivityState;
import com.dev.biorower.activities.base.ActivityUpload;
import com.dev.biorower.adapter.TouchAdapter;
import com.dev.biorower.api.request.WorkoutFileInfo;
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.dialogs.ConfirmationDialog;
import com.dev.biorower.util.IntBitSet;
import com.dev.biorower.views.TabModel;
import com.dev.biorower.views.TabView;
import com.dev.biorower.views.util.TaggedPagerAdapter;

import java.util.ArrayList;

/**
 * Pages 0-2 are the report graphs and page 3 is the session list. Which range is shown depends on
 * state.reportsMode.
 */
public class ActivityReports extends ActivityUpload {
    // Attributes...
    protected ReportsState state;  // The screen's state that needs to be retained
    ViewPager viewPager;
    Button reportsButton;
    Button sessionsButton;
    TaggedPagerAdapter pagerAdapter;
    TouchAdapter listAdapter;
    TabView tabView;
    LinearLayout overlayLayout;
    ProgressBar progressBar;
    TextView overlayMessage;

    // Methods
    // -------
    /**
     * Get the base index for the specified mode's page index range.
     */
    public static int pageOffset(boolean reportsMode)
    {
        // The first pager index of each mode. For example, sessions mode with saved sub-screen 0
        // gives page 3, and tab = page - offset.
        return reportsMode ? 0 : 3;
    }
    /**
     * Stops the graph and list loaders.
     */
    protected void stopSessions()
    {
        // Tell the screen the data needs to be refreshed
        state.needsRefresh = true;
        // Stop the list and graph generation
        if (app.service != null)
        {
            // needsRefresh set above makes the next onResume reload everything that is stopped
            // here.
            app.service.deviceListener.graphState.unregister();
            app.service.deviceListener.graphState.reset();
            app.service.deviceListener.recordQueue.unregister();
            app.service.deviceListener.recordQueue.reset();
            app.service.deviceListener.reportsListState.unregister();
            app.service.deviceListener.reportsListState.reset();
            app.service.deviceListener.deleteDialogState.unregister();
            app.service.deviceListener.deleteDialogState.clearState();
        }
    }
    /**
     * Update the enabled state of the Reports/Session Buttons
     */
    public void updateButtons()
    {
        // If the buttons have been created yet...
        if (reportsButton != null && sessionsButton != null)
        {
            // Update the buttons based on the state
            reportsButton.setEnabled(!state.reportsMode);
            // The button for the current mode is disabled and the other one is enabled, so only a
            // real switch can be clicked.
            sessionsButton.setEnabled(state.reportsMode);
        }
    }
    /**
     * Update the "Loading..." overlay for the current view pager page.
     */
    public void updateFooterVisibility()
    {
        // If the overlay exists
        if (overlayLayout != null)
        {
            // Pages with no case here, and report pages whose graph model is not in state 2, leave
            // the overlay hidden.
            boolean ready = true;  // Ready for viewing unless the page is still loading
            // Based on the page we are now viewing,
            switch (viewPager.getCurrentItem())
            {
                case 0:  // Reports - Summary
                    if (app.service.deviceListener.graphState.state == 2)
                        ready = app.service.deviceListener.graphState.summaryLoaded;
                    break;
                case 1:  // Reports - History
                    if (app.service.deviceListener.graphState.state == 2)
                        ready = app.service.deviceListener.graphState.mainReady;
                    break;
                case 2:  // Reports - Progress
                    if (app.service.deviceListener.graphState.state == 2)
                        // Viewable only when both are ready 
                        ready = app.service.deviceListener.graphState.weekReady && app.service.deviceListener.graphState.monthReady;
                    break;
                case 3:  // Sessions
                    // The list is hidden while either the cleanup task or the deleter reports
                    // result 2.
                    if (app.service.deviceListener.reportsListState.state == 2 ||
                            app.service.deviceListener.deleteDialogState.state == 2)
                        ready = false;
                    break;
            }
            // Configure the overlay visibility based on whether the view is ready
            overlayLayout.setVisibility(ready ? View.GONE : View.VISIBLE);
        }
    }
    /**
     * Refresh the session list's list items from the list loader.
     */
    public void refreshItems()
    {
        // Update the list of sessions
        state.listItems.clear();
        // The list is refilled in place rather than replaced, so the same list instance is kept.
        state.listItems.addAll(app.service.deviceListener.recordQueue.items);
        state.hasActiveSession = app.service.deviceListener.recordQueue.state == 2;
        // Notify the list view
        if (listAdapter != null)
            listAdapter.notifyDataSetChanged();
    }
    /**
     * Send the specified data to the current fragments.
     */
    @Override
    public void onBackItem(Object data)
    {
        // For each page
        for (int i = 0, count = pagerAdapter.getCount(); i < count; i++)
        {
            // If the fragment exists,
            BaseRecallFragment2 fragment = (BaseRecallFragment2)pagerAdapter.getFragment(i);
            // Fragments not created yet are skipped. Every page is visited, not just the current
            // one.
            if (fragment != null)
                // Send them the message
                fragment.onDataChanged(data);
        }
    }
    /**
     * Handle messages from the device or other threads.
     */
    @Override
    public void showMessage(IntBitSet subreason, Object data)
    {
        // Update the base state
        super.showMessage(subreason, data);
        // If this screen needs to refresh the list...
        if (subreason.containsAny(121, 122))
            // Update the local items list
            refreshItems();
        // The list and overlay are updated before the fragments get the message, so they see the
        // refreshed items.
        if (subreason.containsAny(120, 121, 123))
            // Update the overlay visibility
            updateFooterVisibility();
        // For each page
        for (int i = 0, count = pagerAdapter.getCount(); i < count; i++)
        {
            // If the fragment exists,
            BaseRecallFragment2 fragment = (BaseRecallFragment2)pagerAdapter.getFragment(i);
            if (fragment != null)
                // Send them the message
                fragment.onSessionEvent(subreason, data);
        }
    }
    /**
     * Pass data on to the current fragments.
     */
    @Override
    public void onConfirmItem(Object data)
    {
        // For each page
        for (int i = 0, count = pagerAdapter.getCount(); i < count; i++)
        {
            // If the fragment exists,
            BaseRecallFragment2 fragment = (BaseRecallFragment2)pagerAdapter.getFragment(i);
            if (fragment != null)
                // Send them the message
                fragment.onItemChanged(data);
        }
    }
    /**
     * Sets between reports/session mode...
     */
    public void setReportsMode(boolean mode)
    {
        // Update the state
        state.reportsMode = mode;
        // Update the setting
        if (app.service != null)
            app.service.settings.putBoolean("reports_not_sessions", state.reportsMode);
        // Update the button's state
        updateButtons();
        // Tell the fragments to update...
        pagerAdapter.notifyDataSetChanged();
        // Go to the sub-screens saved location
        final int index = pageOffset(state.reportsMode) + app.service.settings.getInt2(state.reportsMode ? "reports_subscreen_index" : "sessions_subscreen_index", 0);
        // Must follow notifyDataSetChanged so the pager uses the new mode's pages. For example,
        // reports mode with saved index 2 gives page 2.
        viewPager.setCurrentItem(index);
        // Update the tab buttons for the new subscreen range
        tabView.model.notifyListeners();
        // Tabs count from 0 within the mode, so the offset is removed again.
        tabView.model.setSelectedTab(index - pageOffset(state.reportsMode));
        tabView.model.notifyListeners();
        // Show the tab buttons only in reports mode
        tabView.setVisibility(AppUtils.isEnabledByDefault || !mode ? View.GONE : View.VISIBLE);
    }

    // Method Overrides
    // ----------------
    /**
     * Configures the base class to display the dialogs used by this class
     * @param dialogResId The dialog's resource index
     */
    @Override
    public void createDialog(final int dialogResId)
    {
        switch (dialogResId)
        {
            case R.string.ConfirmDeleteSession:
                // A null name would be formatted as "null", so an empty string is passed instead.
                final String message = String.format(getResources().getString(R.string.ConfirmDeleteSession), TextUtils.isEmpty(app.service.deviceListener.deleteDialogState.label) ? "" : app.service.deviceListener.deleteDialogState.label);
                dialog = new ConfirmationDialog(context, message)
                {
                    @Override
                    public void onDismissed()
                    {
                        closeDialog();
                    }
                    @Override
                    public void onPositiveClick()
                    {
                        // The session is deleted only on the positive button; dismissing just
                        // closes the dialog.
                        super.onPositiveClick();
                        // Delete the session
                        app.service.deviceListener.deleteDialogState.start();
                    }
                };
                break;
            default:
                super.createDialog(dialogResId);
                break;
        }
    }
    /**
     * Gets called automatically to load a new state for this object...
     */
    @Override
    protected ActivityState createState()
    {
        return new ReportsState();
    }
    /**
     * Restores the reports/sessions mode from the settings.
     */
    @Override
    protected void onReady()
    {
        super.onReady();
        // Reapplies the saved mode, defaulting to reports, once the base class reports ready.
        setReportsMode(app.service.settings.getBoolean2("reports_not_sessions", true));
    }
    /**
     * Called when a started screen returns...
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 10503 restarts ActivityRecall under the same request code, so its return comes
        // back here. Any other result reloads the list.
        if (requestCode == 10323) {
            if (resultCode == 10503)
                // Navigate to play the session instead 
                startActivityForResult(new Intent(context, ActivityRecall.class), 10323);
            else
                refreshItems();
        }
    }
    /**
     * Handles the Back button in this screen...
     */
    @Override
    public void onBackPressed()
    {
        // Stop the graphs and the list
        stopSessions();
        // Handle as normal
        super.onBackPressed();
    }
    /**
     * Called when the activity is created...
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Setup our layout...
        setContentView(R.layout.activity_reports);
        // In device mode only the session list exists, hence the title.
        setHeaderTitle(AppUtils.isEnabledByDefault ? R.string.SESSIONS : R.string.REPORTS);

        // Get the pager and tabs views
        viewPager = (ViewPager)findViewById(R.id.vpViewPager);
        tabView = (TabView)findViewById(R.id.tbTabMain);
        if (AppUtils.isEnabledByDefault)
            // Hide the tabs
            tabView.setVisibility(View.GONE);

        // Otherwise, show the tabs
        else
        {
            // Configure it
            tabView.setTypeface(typeface);
            tabView.setModel(new TabModel()
            {
                @Override
                public int getTabCount()
                {
                    // The reports mode has three tabs and the sessions mode has one; getTitle
                    // gives PROGRESS to every position from 2 up.
                    return state.reportsMode ? 3 : 1;
                }

                @Override
                public String getTabText(int position)
                {
                    if (state.reportsMode)
                    {
                        switch (position)
                        {
                            case 0:
                                return getResources().getString(R.string.SUMMARY);
                            case 1:
                                return getResources().getString(R.string.HISTORY);
                            default:
                                return getResources().getString(R.string.PROGRESS);
                        }
                    }
                    return getResources().getString(R.string.LIST);
                }
            });
            tabView.setListener(new TabView.TabListener()
            {
                @Override
                public void onTabSelected(int position)
                {
                    // Go to the selected page
                    viewPager.setCurrentItem(position + pageOffset(state.reportsMode));
                }
            });
            tabView.setVisibility(View.VISIBLE);
        }

        // Create the adapter that returns a fragment for each page
        pagerAdapter = AppUtils.isEnabledByDefault ? new ListPagerAdapter(getSupportFragmentManager()) : new ReportsPagerAdapter(getSupportFragmentManager());
        // Set up the ViewPager with the sections adapter.
        viewPager.setAdapter(pagerAdapter);
        // Keep all pages loaded
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());

        // When the page changes, update the tab index
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                super.onPageSelected(position);
                // Update the active tab
                tabView.setTab(position - pageOffset(state.reportsMode));
                // If the fragment exists,
                BaseRecallFragment2 fragment = (BaseRecallFragment2) pagerAdapter.getFragment(position);
                if (fragment != null)
                    // Refresh it
                    fragment.onPrepare();
                // The sub-screen index is saved only when tabs are in use.
                if (!AppUtils.isEnabledByDefault)
                    // Save the index
                    app.service.settings.putInt(state.reportsMode ? "reports_subscreen_index" : "sessions_subscreen_index", position - pageOffset(state.reportsMode));
                // Update the overlay visibility based on the state of the newly selected page
                updateFooterVisibility();
            }
        });

        // The linear layout containing the footer buttons
        final LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.lyFooterBtns);
        if (buttonLayout != null)
            buttonLayout.setVisibility(AppUtils.isEnabledByDefault ? View.GONE : View.VISIBLE);

        // Reports button
        reportsButton = (Button) findViewById(R.id.buReports);
        if (reportsButton != null) {
            reportsButton.setTypeface(typeface);
            reportsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setReportsMode(true);
                }
            });
        }

        // Sessions button
        sessionsButton = (Button) findViewById(R.id.buSessions);
        if (sessionsButton != null) {
            sessionsButton.setTypeface(typeface);
            sessionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setReportsMode(false);
                }
            });
        }

        // The "Loading..." overlay ui elements
        overlayLayout = (LinearLayout)findViewById(R.id.lyOverlay);
        progressBar = (ProgressBar)findViewById(R.id.pbProgress);
        overlayMessage = (TextView)findViewById(R.id.tvOverlayMsg);
        // If the list/graphs need to refresh, show the overlay
        overlayLayout.setVisibility(state.needsRefresh ? View.VISIBLE : View.GONE);
        // Set the progress bar's color
        if (progressBar != null)
            progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.br_light), PorterDuff.Mode.SRC_IN);
        // Set the overlay message typeface
        if (overlayMessage != null) {
            overlayMessage.setTypeface(typeface);
        }

        // If the service exists,
        if (app.service != null)
        {
            // Load the graph settings
            app.service.deviceListener.graphState.loadSettings();
            // Set the reports/sessions mode
            setReportsMode(app.service.settings.getBoolean2("reports_not_sessions", true));
            // The loaders are bound only after the mode is set, so the pager has its pages before
            // results arrive.
            app.service.deviceListener.graphState.register();
            app.service.deviceListener.recordQueue.register();
            app.service.deviceListener.reportsListState.register();
            app.service.deviceListener.deleteDialogState.register();
        }
    }
    /**
     * Called when the screen is reactivated...
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        if (app.service != null)
        {
            // If no user is logged in,
            if (app.service.currentUser == null)
                // Go to the login screen
                startLogin();
            // If the list and graphs needs to be updated...
            else if (state.needsRefresh)
            {
                // Clear the flag
                state.needsRefresh = false;
                // Reload the graphs
                app.service.deviceListener.graphState.reset();
                app.service.deviceListener.graphState.startLoading();
                // Reset the session list
                app.service.deviceListener.recordQueue.reset();
                // Device mode treats a session as active without waiting for the list result.
                if (AppUtils.isEnabledByDefault)
                    state.hasActiveSession = true;
                // Start the session list retrieval
                app.service.deviceListener.recordQueue.load();
                if (!AppUtils.isEnabledByDefault)
                    // Update our active session state
                    state.hasActiveSession = app.service.deviceListener.recordQueue.state == 2;
            }
        }
    }
    /**
     * Gets called by the base class to get the screen state for saving... 
     */
    @Override
    protected ActivityState initState()
    {
        // state is assigned only here; everything above reads it after the base class calls this.
        state = (ReportsState)super.initState();
        return state;
    }

    // InnerClasses
    // ------------
    /**
     * Manages the state of this screen...
     */
    public static class ReportsState extends UploadState
    {
        /**
         * Constructor...
         */
        public ReportsState()
        {
            active = true;
            // Starts true so the first onResume loads the graphs and list.
            needsRefresh = true;
            reportsMode = true;
            listItems = new ArrayList<>();
            hasActiveSession = false;
        }
        // Attributes
        boolean needsRefresh;
        boolean reportsMode;  // Determines whether this displays the Reports pages or the Sessions page
        ArrayList<WorkoutFileInfo> listItems; // The session list...
        boolean hasActiveSession;
    }
    /**
     * Manages the report pages and the session list page.
     */
    public class ReportsPagerAdapter extends TaggedPagerAdapter
    {
        /**
         * Constructor
         */
        public ReportsPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }
        /**
         * The three report pages and the session list.
         */
        @Override
        public int getCount()
        {
            // Must stay consistent with pageOffset: indices 0-2 are reports and 3 is the list.
            return 4;
        }
        /**
         * Gets the specified page object. 
         */
        @Override
        public Fragment getItem(int position)
        {
            // Return the page object for the specified page index
            switch (position)
            {
                case 0:
                    return RecallSummaryFragment2.create();
                case 1:
                    return ReportsHistoryFragment.newInstance();
                case 2:
                    return GraphProgressFragment.newInstance();
                default:
                    // Any position from 3 up yields the session list.
                    return SessionsListFragment.newInstance();
            }
        }
    }

    /**
     * Manages the single session list page.
     */
    public class ListPagerAdapter extends TaggedPagerAdapter
    {
        /**
         * Constructor
         */
        public ListPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }
        /**
         * Just the session list page.
         */
        @Override
        public int getCount()
        {
            return 1;
        }
        /**
         * Gets the specified page object.
         */
        @Override
        public Fragment getItem(int position)
        {
            // Return the page object for the specified page index
            return SessionsListFragment.newInstance();
        }
    }
}
