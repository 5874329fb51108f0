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
import com.dev.biorower.app.DeviceModeConfig;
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
        if (AppHolder.service != null)
        {
            // needsRefresh set above makes the next onResume reload everything that is stopped
            // here.
            AppHolder.service.deviceListener.graphModel.stop();
            AppHolder.service.deviceListener.graphModel.reset();
            AppHolder.service.deviceListener.sessionList.stop();
            AppHolder.service.deviceListener.sessionList.pause();
            AppHolder.service.deviceListener.cleanupTask.stop();
            AppHolder.service.deviceListener.cleanupTask.finish();
            AppHolder.service.deviceListener.sessionDeleter.stop();
            AppHolder.service.deviceListener.sessionDeleter.finish();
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
                    if (AppHolder.service.deviceListener.graphModel.state == 2)
                        ready = AppHolder.service.deviceListener.graphModel.summaryLoaded;
                    break;
                case 1:  // Reports - History
                    if (AppHolder.service.deviceListener.graphModel.state == 2)
                        ready = AppHolder.service.deviceListener.graphModel.mainReady;
                    break;
                case 2:  // Reports - Progress
                    if (AppHolder.service.deviceListener.graphModel.state == 2)
                        // Viewable only when both are ready 
                        ready = AppHolder.service.deviceListener.graphModel.weekReady && AppHolder.service.deviceListener.graphModel.monthReady;
                    break;
                case 3:  // Sessions
                    // The list is hidden while either the cleanup task or the deleter reports
                    // result 2.
                    if (AppHolder.service.deviceListener.cleanupTask.result == 2 ||
                            AppHolder.service.deviceListener.sessionDeleter.result == 2)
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
        state.listItems.addAll(AppHolder.service.deviceListener.sessionList.items);
        state.hasActiveSession = AppHolder.service.deviceListener.sessionList.result == 2;
        // Notify the list view
        if (listAdapter != null)
            listAdapter.notifyDataSetChanged();
    }
    /**
     * Send the specified data to the current fragments.
     */
    @Override
    public void dispatchMessage(Object data)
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
                fragment.onMessage(subreason, data);
        }
    }
    /**
     * Pass data on to the current fragments.
     */
    @Override
    public void onData(Object data)
    {
        // For each page
        for (int i = 0, count = pagerAdapter.getCount(); i < count; i++)
        {
            // If the fragment exists,
            BaseRecallFragment2 fragment = (BaseRecallFragment2)pagerAdapter.getFragment(i);
            if (fragment != null)
                // Send them the message
                fragment.onData(data);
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
        if (AppHolder.service != null)
            AppHolder.service.settings.putBoolean("reports_not_sessions", state.reportsMode);
        // Update the button's state
        updateButtons();
        // Tell the fragments to update...
        pagerAdapter.notifyDataSetChanged();
        // Go to the sub-screens saved location
        final int index = pageOffset(state.reportsMode) + AppHolder.service.settings.get(state.reportsMode ? "reports_subscreen_index" : "sessions_subscreen_index", 0);
        // Must follow notifyDataSetChanged so the pager uses the new mode's pages. For example,
        // reports mode with saved index 2 gives page 2.
        viewPager.setCurrentItem(index);
        // Update the tab buttons for the new subscreen range
        tabView.model.reset();
        // Tabs count from 0 within the mode, so the offset is removed again.
        tabView.model.setSelected(index - pageOffset(state.reportsMode));
        tabView.model.notifyChanged();
        // Show the tab buttons only in reports mode
        tabView.setVisibility(DeviceModeConfig.isEnabledByDefault || !mode ? View.GONE : View.VISIBLE);
    }

    // Method Overrides
    // ----------------
    /**
     * Configures the base class to display the dialogs used by this class
     * @param dialogResId The dialog's resource index
     */
    @Override
    public void showDialog(final int dialogResId)
    {
        switch (dialogResId)
        {
            case R.string.ConfirmDeleteSession:
                // A null name would be formatted as "null", so an empty string is passed instead.
                final String message = String.format(getResources().getString(R.string.ConfirmDeleteSession), TextUtils.isEmpty(AppHolder.service.deviceListener.sessionDeleter.sessionName) ? "" : AppHolder.service.deviceListener.sessionDeleter.sessionName);
                dialog = new ConfirmationDialog(context, message)
                {
                    @Override
                    public void onDismissed()
                    {
                        dismissDialog();
                    }
                    @Override
                    public void onPositiveClick()
                    {
                        // The session is deleted only on the positive button; dismissing just
                        // closes the dialog.
                        super.onPositiveClick();
                        // Delete the session
                        AppHolder.service.deviceListener.sessionDeleter.delete();
                    }
                };
                break;
            default:
                super.showDialog(dialogResId);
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
        setReportsMode(AppHolder.service.settings.get("reports_not_sessions", true));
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
        setTitleRes(DeviceModeConfig.isEnabledByDefault ? R.string.SESSIONS : R.string.REPORTS);

        // Get the pager and tabs views
        viewPager = (ViewPager)findViewById(R.id.vpViewPager);
        tabView = (TabView)findViewById(R.id.tbTabMain);
        if (DeviceModeConfig.isEnabledByDefault)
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
                public int getCount()
                {
                    // The reports mode has three tabs and the sessions mode has one; getTitle
                    // gives PROGRESS to every position from 2 up.
                    return state.reportsMode ? 3 : 1;
                }

                @Override
                public String getTitle(int position)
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
        pagerAdapter = DeviceModeConfig.isEnabledByDefault ? new ListPagerAdapter(getSupportFragmentManager()) : new ReportsPagerAdapter(getSupportFragmentManager());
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
                    fragment.refresh();
                // The sub-screen index is saved only when tabs are in use.
                if (!DeviceModeConfig.isEnabledByDefault)
                    // Save the index
                    AppHolder.service.settings.putInt(state.reportsMode ? "reports_subscreen_index" : "sessions_subscreen_index", position);
                // Update the overlay visibility based on the state of the newly selected page
                updateFooterVisibility();
            }
        });

        // The linear layout containing the footer buttons
        final LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.lyFooterBtns);
        if (buttonLayout != null)
            buttonLayout.setVisibility(DeviceModeConfig.isEnabledByDefault ? View.GONE : View.VISIBLE);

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

        // Load the graph settings, regardless
        AppHolder.service.deviceListener.graphModel.loadSettings();
        // If the service exists,
        if (AppHolder.service != null)
        {
            // Set the reports/sessions mode
            setReportsMode(AppHolder.service.settings.get("reports_not_sessions", true));
            // The loaders are bound only after the mode is set, so the pager has its pages before
            // results arrive.
            AppHolder.service.deviceListener.graphModel.loadAll();
            AppHolder.service.deviceListener.sessionList.load();
            AppHolder.service.deviceListener.cleanupTask.load();
            AppHolder.service.deviceListener.sessionDeleter.load();
        }
    }
    /**
     * Called when the screen is reactivated...
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        if (AppHolder.service != null)
        {
            // If no user is logged in,
            if (AppHolder.service.currentUser == null)
                // Go to the login screen
                startLogin();
            // If the list and graphs needs to be updated...
            else if (state.needsRefresh)
            {
                // Clear the flag
                state.needsRefresh = false;
                // Reload the graphs
                AppHolder.service.deviceListener.graphModel.reset();
                AppHolder.service.deviceListener.graphModel.startLoading();
                // Reset the session list
                AppHolder.service.deviceListener.sessionList.reset();
                // Device mode treats a session as active without waiting for the list result.
                if (DeviceModeConfig.isEnabledByDefault)
                    state.hasActiveSession = true;
                // Start the session list retrieval
                AppHolder.service.deviceListener.sessionList.start();
                if (!DeviceModeConfig.isEnabledByDefault)
                    // Update our active session state
                    state.hasActiveSession = AppHolder.service.deviceListener.sessionList.result == 2;
            }
        }
    }
    /**
     * Gets called by the base class to get the screen state for saving... 
     */
    @Override
    protected ActivityState getState()
    {
        // state is assigned only here; everything above reads it after the base class calls this.
        state = (ReportsState)super.getState();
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
                    return HistoryFragment.newInstance();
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
