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

    TaggedPagerAdapter pagerAdapter;
    ViewPager pager;
    TabView tabView;
    WorkoutTypeAdapter tabModel;

    Button reportsButton;
    Button sessionsButton;

    LinearLayout overlayLayout;
    ProgressBar progressBar;
    TextView overlayMessage;

    protected WorkoutsState state;

    public static class WorkoutsState
            extends BatteryWarningActivity.BatteryWarningState {
        /**
         * Starts true so the first onResume after the state is created loads the lists.
         */
        boolean pendingRefresh = true;

        ArrayList<SessionFile> workoutFiles = new ArrayList<>();
        boolean loadingActive = false;

        SessionFile selectedFile = null;

        public WorkoutsState() {
            enabled = true;
        }
    }

    @Override
    protected ActivityState createState() {
        return new WorkoutsState();
    }

    public class WorkoutsPagerAdapter extends TaggedPagerAdapter {
        public WorkoutsPagerAdapter(androidx.fragment.app.h fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Fragment getItem(int position) {
            return WorkoutFragment.newInstance();
        }
    }

    @Override
    public void updateAddButton() {
        super.updateAddButton();

        int type = appHolder.service.deviceListener.workouts.type;
        // Only the time, distance and custom lists get an add button. The recent and favourites
        // lists do not.
        if (type == 1 ||
                type == 2 ||
                type == 3) {

            LinearLayout lyMenu = (LinearLayout) findViewById(R.id.lyMenu);
            TextView tvMenu = (TextView) findViewById(R.id.tvMenu);
            ImageView ivMenu = (ImageView) findViewById(R.id.ivMenu);
            View vCenterBgd = findViewById(R.id.vCenterBgd);

            // If the layout lacks any of these views, the menu is left unchanged.
            if (lyMenu != null && tvMenu != null && ivMenu != null && vCenterBgd != null) {
                lyMenu.setVisibility(View.VISIBLE);
                tvMenu.setVisibility(View.GONE);
                ivMenu.setImageResource(R.drawable.png_icon_plus);

                lyMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, ActivityWorkoutAdd.class);

                        int type = appHolder.service.deviceListener.workouts.type;
                        if (type == 1 ||
                                type == 2) {
                            intent.putExtra("extra_type",
                                    appHolder.service.deviceListener.workouts.type);
                        } else if (type == 3) {
                            // The custom type sends 102 as extra_type. Time and distance send
                            // their own type. Other types never get here because the add button is
                            // only wired for types 1 to 3.
                            intent.putExtra("extra_type", 102);
                        }

                        // 10316: add request
                        startActivityForResult(intent, 10316);
                    }
                });

                // The centre background is re-anchored to sit left of the now visible menu.
                // Removing the old rule first keeps only one LEFT_OF anchor.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) vCenterBgd.getLayoutParams();
                layoutParams.removeRule(RelativeLayout.LEFT_OF);
                layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.lyMenu);
            }
        }
    }

    protected void markNeedsRefresh() {
        state.pendingRefresh = true;

        ServiceApp service = appHolder.service;
    }

    @Override
    protected void onResume() {
        super.onResume();

        ServiceApp service = appHolder.service;
        if (service != null && state.pendingRefresh) {
            // Cleared before loading, so later resumes do not reload until markNeedsRefresh sets
            // it again. It starts true, so the first resume always loads.
            state.pendingRefresh = false;

            if (service.deviceListener.workouts.hasSession() ||
                    service.deviceListener.workouts.type == 3) {
                // Both lists are emptied first so the load starts from empty lists.
                appHolder.service.deviceListener.workouts.clear();
                appHolder.service.deviceListener.secondaryRecording.clear();
                state.loadingActive = true;

                appHolder.service.deviceListener.workouts.loadFiles();
                appHolder.service.deviceListener.secondaryRecording.beginLoad();

                // Set to true before the load starts, then left true only if the load is still
                // running (state 2) once beginLoad returns; a load that finished at once clears
                // it.
                state.loadingActive = (appHolder.service.deviceListener.workouts.state == 2);
            } else if (appHolder.service.deviceListener.workouts.type == 4) {
                appHolder.service.deviceListener.recordingManager.clear();
                appHolder.service.deviceListener.secondaryRecording.clear();
                state.loadingActive = true;

                appHolder.service.deviceListener.recordingManager.beginLoad();
                appHolder.service.deviceListener.secondaryRecording.beginLoad();

                state.loadingActive = (appHolder.service.deviceListener.recordingManager.state == 2);
            } else if (appHolder.service.deviceListener.workouts.type == 5) {
                appHolder.service.deviceListener.secondaryRecording.clear();
                state.loadingActive = true;

                appHolder.service.deviceListener.secondaryRecording.beginLoad();

                state.loadingActive = (appHolder.service.deviceListener.secondaryRecording.state == 2);
            } else {
                // Types other than 1 to 5 load nothing.
                return;
            }
        }
    }

    public void applySelectedWorkout(SessionFile workout) {
        // sequence must be set first, because exportRecord reads its fileName and isOpen back from
        // sessionB.sequence.
        appHolder.service.deviceListener.sessionB.sequence = workout;
        appHolder.service.deviceListener.recordingManager.exportRecord(appHolder.service.deviceListener.sessionB.sequence.fileName,
                appHolder.service.deviceListener.sessionB.sequence.isOpen);

        setResult(RESULT_OK);
        finish();
    }

    public void updateOverlayVisibility() {
        if (overlayLayout != null) {
            int type = pager.getCurrentItem();
            // state 2: loading in progress
            boolean visible = (appHolder.service.deviceListener.sessionCounter.state == 2 ||
                    appHolder.service.deviceListener.selectedWorkout.state == 2);

            overlayLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void notifyPagesSelected(int type) {
        int count = pagerAdapter.getCount();
        for (int i = 0; i < count; ++i) {
            BaseTabFragment fragment = (BaseTabFragment) pagerAdapter.getFragment(i);
            if (fragment != null) {
                fragment.onSelect(type);
            }
        }
    }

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
        // This cast relies on createState returning a WorkoutsState.
        state = (WorkoutsState) super.initState();

        return state;
    }

    @Override
    protected void onPrepare() {
        super.onPrepare();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workouts_list);

        int iTitleId = R.string.WORKOUTS;
        // Any type outside 1 to 5 keeps the generic WORKOUTS title.
        switch (appHolder.service.deviceListener.workouts.type) {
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
        setTitleRes(iTitleId);

        // The default result is cancelled. Only applySelectedWorkout reports RESULT_OK.
        setResult(RESULT_CANCELED);

        pager = (ViewPager) findViewById(R.id.vpViewPager);
        tabView = (TabView) findViewById(R.id.tbTabMain);

        tabModel = new WorkoutTypeAdapter(context, true);

        {
            // Subscreen tabs appear only when the workouts have a session.
            if (appHolder.service.deviceListener.workouts.hasSession()) {
                tabView.setTypeface(typeface);
                tabView.setModel(tabModel);
                // Type 1 reads the time key and every other type reads the distance key. The
                // default position is 1.
                tabView.model.setSelection(appHolder.service.settings.getInt2((appHolder.service.deviceListener.workouts.type == 1) ? "workouts_list_subscreen_index_time" : "workouts_list_subscreen_index_distance", 1));
                tabView.setListener(new TabView.TabListener() {
                    @Override
                    public void onTabSelected(int tabValue) {
                        // The tab value is turned into a position. That position is what gets
                        // saved and broadcast to the pages.
                        int iSelection = tabView.model.getPosition(tabValue);
                        appHolder.service.settings.putInt((appHolder.service.deviceListener.workouts.type == 1) ? "workouts_list_subscreen_index_time" : "workouts_list_subscreen_index_distance", iSelection);
                        notifyPagesSelected(iSelection);
                    }
                });
                tabView.setVisibility(View.VISIBLE);
            } else {
                tabView.setVisibility(View.GONE);
            }
        }


        pagerAdapter = new WorkoutsPagerAdapter(d());
        pager.setAdapter(pagerAdapter);
        // The limit equals the page count, so no page is torn down while off screen.
        pager.setOffscreenPageLimit(pagerAdapter.getCount());

        pager.setOnPageChangeListener(new ViewPager.m() {
            @Override
            public void b(int position) {
                super.b(position);

                BaseTabFragment fragment = (BaseTabFragment) pagerAdapter.getFragment(position);
                if (fragment != null) {
                    fragment.refresh();
                }

                updateOverlayVisibility();
            }
        });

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
        updateOverlayVisibility();
        if (progressBar != null) {
            progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.br_light),
                    PorterDuff.Mode.SRC_IN);
        }
        if (overlayMessage != null) {
            overlayMessage.setTypeface(typeface);
        }
    }

    @Override
    public void onBackPressed() {
        // Sets pendingRefresh so the next onResume that sees this state reloads the lists.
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
            // A null or empty filename in the result is ignored.
            if (!TextUtils.isEmpty(filename)) {
                if (requestCode == 10316) {
                    try {
                        SessionFile workout = new SessionFile(new File(WorkoutStorage.getWorkoutDirectory(),
                                filename), true, isOpen);

                        // A new workout goes in at index 0 of every list it belongs to, so it
                        // appears first. The custom type only gets allWorkouts and files.
                        appHolder.service.deviceListener.workouts.allWorkouts.add(0, workout);
                        appHolder.service.deviceListener.workouts.files.add(0, workout);

                        if (appHolder.service.deviceListener.workouts.type == 1) {
                            appHolder.service.deviceListener.workouts.timeWorkouts.add(0, workout);
                            // Tab 4 is selected and saved under the type's own key, so the list
                            // reopens on the tab that shows the new workout.
                            tabModel.select(4);
                            appHolder.service.settings.putInt("workouts_list_subscreen_index_time",
                                    4);
                        } else if (appHolder.service.deviceListener.workouts.type == 2) {
                            appHolder.service.deviceListener.workouts.distanceWorkouts.add(0, workout);
                            tabModel.select(4);
                            appHolder.service.settings.putInt("workouts_list_subscreen_index_distance",
                                    4);
                        }

                        notifyPagesSelected(4);
                        notifyPagesFileAdded(filename);
                    } catch (Exception ex) {
                        // If the SessionFile constructor throws, nothing has been added yet and
                        // the lists and tabs stay as they were.
                        ex.printStackTrace();
                    }
                } else if (requestCode == 10317) {
                    // An edit reloads the existing entry in place under the new file name. If the
                    // old name is not found, nothing changes.
                    String oldFilename = data.getStringExtra("extra_filename_in");

                    SessionFile workout =
                            appHolder.service.deviceListener.workouts.findByName(oldFilename);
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
    public void onStateChanged(IntBitSet stateSet, Object param) {
        super.onStateChanged(stateSet, param);

        // Each list type only reacts to its own pair of event ids.
        boolean saveChanged = stateSet.containsAny(135, 136);
        if (appHolder.service.deviceListener.workouts.hasSession() ||
                appHolder.service.deviceListener.workouts.type == 3) {
            if (saveChanged) {
                // The custom list has no subscreen, so -1 is sent. The recent and favourites
                // branches also send -1.
                int selection = -1;
                int type = appHolder.service.deviceListener.workouts.type;
                if (type != 3) {
                    selection = appHolder.service.settings.getInt2((type == 1) ?
                            "workouts_list_subscreen_index_time" : "workouts_list_subscreen_index_distance", 1);
                }
                notifyPagesSelected(selection);
            }
        } else if (appHolder.service.deviceListener.workouts.type == 4) {
            if (stateSet.containsAny(131, 132)) {
                notifyPagesSelected(-1);
            }
        } else if (appHolder.service.deviceListener.workouts.type == 5) {
            if (stateSet.containsAny(133, 134)) {
                notifyPagesSelected(-1);
            }
        }

        // The overlay is only recomputed for these two events, not for every state change.
        if (stateSet.containsAny(138,
                137)) {
            updateOverlayVisibility();
        }

        // Every event is forwarded to all pages, whatever the list type.
        int count = pagerAdapter.getCount();
        for (int i = 0; i < count; ++i) {
            BaseTabFragment fragment = (BaseTabFragment) pagerAdapter.getFragment(i);
            if (fragment != null) {
                fragment.onEvent(stateSet, param);
            }
        }
    }

    @Override
    public void onConfirmRequested(int id) {
        switch (id) {
            case R.string.ConfirmDeleteWorkout:
                // If the selected workout has no label, an empty string is put into the
                // confirmation text.
                String workout = String.format(getResources().getString(R.string.ConfirmDeleteWorkout),
                        TextUtils.isEmpty(appHolder.service.deviceListener.selectedWorkout.label) ? "" : appHolder.service.deviceListener.selectedWorkout.label);
                dialog = new ConfirmationDialog(context, workout) {
                    @Override
                    public void onCancel() {
                        dismissDialog();
                    }

                    @Override
                    public void onConfirm() {
                        // The selected workout is deleted only after the base confirm handling
                        // runs.
                        super.onConfirm();

                        appHolder.service.deviceListener.selectedWorkout.delete();
                    }
                };
                break;
            default:
                super.onConfirmRequested(id);
                break;
        }
    }
}
