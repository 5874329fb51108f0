/*
 * Shows the workouts of the kind chosen in the service's workout file manager, in a single-page
 * pager with an optional tab bar, and returns a chosen workout to the caller. The selected type
 * drives the title, whether the tab bar and the add button appear, and which file manager onResume
 * reloads. Loading, adding, editing and deleting are run by service objects; this activity passes
 * their events and the tab choice on to the page fragments. Overlay visibility follows the load
 * state of the calibration files and the file deleter.
 */
package com.dev.biorower.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dev.biorower.R;
import com.dev.biorower.activities.base.ActivityState;
import com.dev.biorower.activities.base.BatteryWarningActivity;
import com.dev.biorower.app.ServiceApp;
import com.dev.biorower.app.WorkoutTypeAdapter;
import com.dev.biorower.app.workout.SessionFile;
import com.dev.biorower.app.workout.WorkoutStorage;
import com.dev.biorower.dialogs.ConfirmationDialog;
import com.dev.biorower.util.IntBitSet;
import com.dev.biorower.views.TabView;
import com.dev.biorower.views.util.TaggedPagerAdapter;

import java.io.File;
import java.util.ArrayList;

// Workout list types: 1 time, 2 distance, 3 custom, 4 recent, 5 favourites.
public class ActivityWorkoutsList extends BatteryWarningActivity {

    /**
     * Gives access to the live page fragments by position; entries can be null until a page has
     * been created, so every loop over it checks for null.
     */
    TaggedPagerAdapter pagerAdapter;
    ViewPager pager;
    TabView tabView;
    WorkoutTypeAdapter tabModel;

    Button reportsButton;
    Button sessionsButton;

    LinearLayout overlayLayout;
    ProgressBar progressBar;
    TextView overlayMessage;

    /**
     * The same object that initState returns, typed for this screen so the refresh flag and list
     * fields can be reached without casts.
     */
    protected WorkoutsState listState;

    /**
     * Per-screen list state. It starts with pendingRefresh set, so the first onResume with a
     * running service loads the list.
     */
    public static class WorkoutsState
            extends BatteryWarningActivity.BatteryWarningState {
        /**
         * Read and cleared in onResume, so each time it is set, at most one reload runs.
         */
        boolean pendingRefresh = true;

        ArrayList<SessionFile> items = new ArrayList<>();
        /**
         * Set from the loader's state right after a load is requested; true only when that loader
         * reports state 2.
         */
        boolean hasMore = false;

        SessionFile selected = null;

        public WorkoutsState() {
            // Inherited from BatteryWarningState and switched on for this screen.
            enabled = true;
        }
    }

    @Override
    protected ActivityState createState() {
        // initState casts the base state to WorkoutsState, which only holds because this factory
        // builds one.
        return new WorkoutsState();
    }

    /**
     * Serves one page only; the tab bar swaps the contents of that page instead of switching
     * pages.
     */
    public class WorkoutsPagerAdapter extends TaggedPagerAdapter {
        public WorkoutsPagerAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Fragment getItem(int position) {
            // A new fragment is made on each call; the adapter's getFragment is what later finds
            // the live instance.
            return WorkoutsListFragment.newInstance();
        }
    }

    @Override
    public void setupViews() {
        super.setupViews();

        // Only types 1 to 3 can be added to, so only they get the plus button in the header menu.
        int type = app.service.deviceListener.workoutFileManager.selectedType;
        if (type == 1 ||
                type == 2 ||
                type == 3) {

            LinearLayout lyMenu = (LinearLayout) findViewById(R.id.lyMenu);
            TextView tvMenu = (TextView) findViewById(R.id.tvMenu);
            ImageView ivMenu = (ImageView) findViewById(R.id.ivMenu);
            View vCenterBgd = findViewById(R.id.vCenterBgd);

            // Stays silent if the layout lacks any of these four views, leaving the header as it
            // is.
            if (lyMenu != null && tvMenu != null && ivMenu != null && vCenterBgd != null) {
                lyMenu.setVisibility(View.VISIBLE);
                tvMenu.setVisibility(View.GONE);
                ivMenu.setImageResource(R.drawable.png_icon_plus);

                lyMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, ActivityWorkoutAdd.class);

                        // The type is read again at click time rather than captured from
                        // setupViews. Types 1 and 2 pass their own number, type 3 passes 102, and
                        // any other type sends no extra.
                        int type = app.service.deviceListener.workoutFileManager.selectedType;
                        if (type == 1 ||
                                type == 2) {
                            intent.putExtra("extra_type",
                                    app.service.deviceListener.workoutFileManager.selectedType);
                        } else if (type == 3) {
                            intent.putExtra("extra_type", 102);
                        }

                        // 10316: add request
                        startActivityForResult(intent, 10316);
                    }
                });

                // Re-anchors the centre background to the left of the now-visible menu so the two
                // do not overlap.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) vCenterBgd.getLayoutParams();
                layoutParams.removeRule(RelativeLayout.LEFT_OF);
                layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.lyMenu);
            }
        }
    }

    protected void markNeedsRefresh() {
        listState.pendingRefresh = true;

        ServiceApp service = app.service;
    }

    @Override
    protected void onResume() {
        super.onResume();

        ServiceApp service = app.service;
        // Without a running service nothing is loaded and the flag stays set, so the next resume
        // tries again.
        if (service != null && listState.pendingRefresh) {
            // Cleared before loading so a later resume does not reload unless markNeedsRefresh is
            // called again.
            listState.pendingRefresh = false;

            // Standard types and custom workouts share one loader. Calibration files are cleared
            // and reloaded in every branch.
            if (service.deviceListener.workoutFileManager.isStandardType() ||
                    service.deviceListener.workoutFileManager.selectedType == 3) {
                app.service.deviceListener.workoutFileManager.clearWorkouts();
                app.service.deviceListener.calibrationFiles.clearAll();
                listState.hasMore = true;

                app.service.deviceListener.workoutFileManager.requestRefresh();
                app.service.deviceListener.calibrationFiles.refresh();

                listState.hasMore = (app.service.deviceListener.workoutFileManager.state == 2);
            } else if (app.service.deviceListener.workoutFileManager.selectedType == 4) {
                app.service.deviceListener.recordingFileManager.clear();
                app.service.deviceListener.calibrationFiles.clearAll();
                listState.hasMore = true;

                app.service.deviceListener.recordingFileManager.beginLoad();
                app.service.deviceListener.calibrationFiles.refresh();

                listState.hasMore = (app.service.deviceListener.recordingFileManager.state == 2);
            } else if (app.service.deviceListener.workoutFileManager.selectedType == 5) {
                app.service.deviceListener.calibrationFiles.clearAll();
                listState.hasMore = true;

                app.service.deviceListener.calibrationFiles.refresh();

                listState.hasMore = (app.service.deviceListener.calibrationFiles.state == 2);
            } else {
                // Any other type loads nothing; the flag was already cleared above.
                return;
            }
        }
    }

    public void applySelectedWorkout(SessionFile workout) {
        // Stores the pick on the session, then exports it by that stored sequence's name and
        // isOpen flag before reporting success to the caller.
        app.service.deviceListener.sessionB.sequence = workout;
        app.service.deviceListener.recordingFileManager.exportRecord(app.service.deviceListener.sessionB.sequence.fileName,
                app.service.deviceListener.sessionB.sequence.isOpen);

        setResult(RESULT_OK);
        finish();
    }

    public void updateOverlayVisibility() {
        if (overlayLayout != null) {
            int type = pager.getCurrentItem();
            // state 2: loading in progress
            boolean visible = (app.service.deviceListener.calibrationFiles.state == 2 ||
                    app.service.deviceListener.fileDeleter.state == 2);

            overlayLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void hideLoading() {
        if (overlayLayout != null) {
            overlayLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Passes a tab value, not a tab position, to each created page; -1 is used where the type has
     * no tabs.
     */
    public void notifyPagesSelected(int type) {
        int count = pagerAdapter.getCount();
        for (int i = 0; i < count; ++i) {
            BaseTabFragment fragment = (BaseTabFragment) pagerAdapter.getFragment(i);
            if (fragment != null) {
                fragment.onSelect(type);
            }
        }
    }

    /**
     * Tells each created page the name of a file that was just added or edited.
     */
    public void notifyPagesFileAdded(String filename) {
        int count = pagerAdapter.getCount();
        for (int i = 0; i < count; ++i) {
            BaseTabFragment fragment = (BaseTabFragment) pagerAdapter.getFragment(i);
            if (fragment != null) {
                fragment.onQuery(filename);
            }
        }
    }

    @Override
    protected ActivityState initState() {
        // The cast relies on createState above having built the state object.
        listState = (WorkoutsState) super.initState();

        return listState;
    }

    @Override
    protected void onPrepare() {
        super.onPrepare();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workouts_list);

        // Falls back to the generic title for any type outside 1 to 5.
        int iTitleId = R.string.WORKOUTS;
        switch (app.service.deviceListener.workoutFileManager.selectedType) {
            case 1:
                iTitleId = R.string.TIME_WORKOUTS;
                break;
            case 2:
                iTitleId = R.string.DISTANCE_WORKOUTS;
                break;
            case 3:
                iTitleId = R.string.CUSTOM_WORKOUTS;
                break;
            case 4:
                iTitleId = R.string.RECENT_WORKOUTS;
                break;
            case 5:
                iTitleId = R.string.FAVOURITE_WORKOUTS;
                break;
        }
        setHeaderTitle(iTitleId);

        // Set to cancelled by default, so leaving the screen any other way than through
        // applySelectedWorkout reports no selection.
        setResult(RESULT_CANCELED);

        pager = (ViewPager) findViewById(R.id.vpViewPager);
        tabView = (TabView) findViewById(R.id.tbTabMain);

        tabModel = new WorkoutTypeAdapter(context, true);

        {
            // For a standard type, type 1 reads the time key and every other standard type the
            // distance key. The stored value is a tab value with a default of 1, turned back into
            // a position here.
            if (app.service.deviceListener.workoutFileManager.isStandardType()) {
                tabView.setTypeface(typeface);
                tabView.setModel(tabModel);
                tabView.setTab(tabModel.getPosition(app.service.settings.getInt2((app.service.deviceListener.workoutFileManager.selectedType == 1) ? "workouts_list_subscreen_index_time" : "workouts_list_subscreen_index_distance", 1)));
                tabView.setListener(new TabView.TabListener() {
                    @Override
                    public void onTabSelected(int tabValue) {
                        // The tab position is turned into its value. That value is what gets
                        // saved and broadcast to the pages.
                        int iSelection = tabModel.getValue(tabValue);
                        // Saving the value lets the next opening of this screen and showMessage
                        // restore the same tab.
                        app.service.settings.putInt((app.service.deviceListener.workoutFileManager.selectedType == 1) ? "workouts_list_subscreen_index_time" : "workouts_list_subscreen_index_distance", iSelection);
                        notifyPagesSelected(iSelection);
                    }
                });
                tabView.setVisibility(View.VISIBLE);
            } else {
                // Other types have no tab bar; their pages get -1 as the selection.
                tabView.setVisibility(View.GONE);
            }
        }


        pagerAdapter = new WorkoutsPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        // Keeps every page alive so getFragment returns a fragment for each position and the
        // broadcasts reach all of them.
        pager.setOffscreenPageLimit(pagerAdapter.getCount());

        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                // The page brought into view is refreshed, and the overlay is checked again
                // against the current loader states.
                BaseTabFragment fragment = (BaseTabFragment) pagerAdapter.getFragment(position);
                if (fragment != null) {
                    fragment.refresh();
                }

                updateOverlayVisibility();
            }
        });

        // These buttons may be absent from the layout, hence the null checks; when present they
        // are hidden here.
        reportsButton = (Button) findViewById(R.id.buReports);
        if (reportsButton != null) {
            reportsButton.setVisibility(View.GONE);
        }
        sessionsButton = (Button) findViewById(R.id.buSessions);
        if (sessionsButton != null) {
            sessionsButton.setVisibility(View.GONE);
        }

        overlayLayout = (LinearLayout) findViewById(R.id.lyOverlay);
        progressBar = (ProgressBar) findViewById(R.id.pbProgress);
        overlayMessage = (TextView) findViewById(R.id.tvOverlayMsg);
        // Run once at creation so a load or delete already in progress shows the overlay at once.
        updateOverlayVisibility();
        if (progressBar != null) {
            // Tints the spinner with the app's light colour.
            progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.br_light),
                    PorterDuff.Mode.SRC_IN);
        }
        if (overlayMessage != null) {
            overlayMessage.setTypeface(typeface);
        }
    }

    @Override
    public void onBackPressed() {
        // Sets the refresh flag on this screen's state before the default back handling runs.
        markNeedsRefresh();

        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 10316: add request, 10317: edit request
        if ((requestCode == 10316 ||
                requestCode == 10317) &&
                resultCode == RESULT_OK) {

            String filename = data.getStringExtra("extra_filename_out");
            boolean isOpen = data.getBooleanExtra("extra_favourite", false);
            // An empty or missing filename ends handling with no list change.
            if (!TextUtils.isEmpty(filename)) {
                if (requestCode == 10316) {
                    try {
                        // A new workout is built from the returned name inside the workout
                        // directory, with the favourite flag from the result.
                        SessionFile workout = new SessionFile(new File(WorkoutStorage.getWorkoutDirectory(),
                                filename), true, isOpen);

                        // Inserting at index 0 puts the new workout first in every list it joins.
                        // For type 1, for example, it lands in all, custom and custom-time lists,
                        // the tab moves to value 4 and that value is saved under the time key.
                        app.service.deviceListener.workoutFileManager.allWorkouts.add(0, workout);
                        app.service.deviceListener.workoutFileManager.customWorkouts.add(0, workout);

                        if (app.service.deviceListener.workoutFileManager.selectedType == 1) {
                            app.service.deviceListener.workoutFileManager.customTimeWorkouts.add(0, workout);
                            tabView.setTab(tabModel.getPosition(4));
                            app.service.settings.putInt("workouts_list_subscreen_index_time",
                                    4);
                        } else if (app.service.deviceListener.workoutFileManager.selectedType == 2) {
                            app.service.deviceListener.workoutFileManager.customDistanceWorkouts.add(0, workout);
                            tabView.setTab(tabModel.getPosition(4));
                            app.service.settings.putInt("workouts_list_subscreen_index_distance",
                                    4);
                        }

                        // Pages are told about tab value 4 and the new file even when the type is
                        // 3 and the tab bar is hidden.
                        notifyPagesSelected(4);
                        notifyPagesFileAdded(filename);
                    } catch (Exception ex) {
                        // Any failure while building or inserting is printed and otherwise
                        // dropped.
                        ex.printStackTrace();
                    }
                } else if (requestCode == 10317) {
                    // Edits are matched by the name the workout had before editing; the same
                    // object is reloaded from the new file, so every list holding it sees the
                    // change.
                    String oldFilename = data.getStringExtra("extra_filename_in");

                    SessionFile workout =
                            app.service.deviceListener.workoutFileManager.findByName(oldFilename);
                    // If no workout has the old name, nothing is reloaded and the pages are not
                    // told.
                    if (workout != null) {
                        workout.load(new File(WorkoutStorage.getWorkoutDirectory(), filename), true, isOpen);
                        notifyPagesSelected(4);
                        notifyPagesFileAdded(filename);
                    }
                }
            }
        }
    }

    @Override
    public void showMessage(IntBitSet stateSet, Object param) {
        super.showMessage(stateSet, param);

        // Standard types and type 3 react to events 135 or 136 by telling the pages the tab value
        // saved for them again.
        boolean saveChanged = stateSet.containsAny(135, 136);
        if (app.service.deviceListener.workoutFileManager.isStandardType() ||
                app.service.deviceListener.workoutFileManager.selectedType == 3) {
            if (saveChanged) {
                int selection = -1;
                int type = app.service.deviceListener.workoutFileManager.selectedType;
                // Type 3 has no saved tab and keeps -1. For type 2 with value 4 saved, the pages
                // receive 4; with nothing saved they receive 1.
                if (type != 3) {
                    selection = app.service.settings.getInt2((type == 1) ?
                            "workouts_list_subscreen_index_time" : "workouts_list_subscreen_index_distance", 1);
                }
                notifyPagesSelected(selection);
            }
        } else if (app.service.deviceListener.workoutFileManager.selectedType == 4) {
            // Recent and favourite lists each have their own event pair; they only signal a reload
            // with -1.
            if (stateSet.containsAny(131, 132)) {
                notifyPagesSelected(-1);
            }
        } else if (app.service.deviceListener.workoutFileManager.selectedType == 5) {
            if (stateSet.containsAny(133, 134)) {
                notifyPagesSelected(-1);
            }
        }

        // Events 137 or 138 trigger a fresh overlay check from the loader states.
        if (stateSet.containsAny(138,
                137)) {
            updateOverlayVisibility();
        }

        // After the type-specific handling, every created page gets the raw event set and
        // parameter as well.
        int count = pagerAdapter.getCount();
        for (int i = 0; i < count; ++i) {
            BaseTabFragment fragment = (BaseTabFragment) pagerAdapter.getFragment(i);
            if (fragment != null) {
                fragment.onEvent(stateSet, param);
            }
        }
    }

    @Override
    public void createDialog(int id) {
        switch (id) {
            case R.string.ConfirmDeleteWorkout:
                // The deleter's message fills the prompt; an empty or null message becomes an
                // empty string.
                String workout = String.format(getResources().getString(R.string.ConfirmDeleteWorkout),
                        TextUtils.isEmpty(app.service.deviceListener.fileDeleter.message) ? "" : app.service.deviceListener.fileDeleter.message);
                dialog = new ConfirmationDialog(context, workout) {
                    @Override
                    public void onDismissed() {
                        // Dismissal only closes the dialog, so nothing is deleted unless the
                        // positive button is pressed.
                        closeDialog();
                    }

                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();

                        // Deletion runs through the service's file deleter, whose progress then
                        // keeps the overlay shown.
                        app.service.deviceListener.fileDeleter.start();
                    }
                };
                break;
            default:
                // Any other dialog id is handled by the base activity.
                super.createDialog(id);
                break;
        }
    }
}
