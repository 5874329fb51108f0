/*
 * Lists the workout files of one category and lets the user pick, edit, delete or favourite them.
 * onSelect clears activity.listState.items and refills it from the device listener's workout,
 * recording or calibration file managers, choosing the source by workoutFileManager.selectedType
 * and the tab position. It then sets hasMore from that source's state and installs a simple or
 * detailed adapter through setSimpleMode. Both adapters render straight from the shared listState
 * and add a trailing row for loading or for an empty list. Row clicks store the file in
 * listState.selected and apply it. Delete fills fileDeleter and opens a confirmation dialog, and
 * onEvent reports failures signalled through fileDeleter.state.
 */
package com.dev.biorower.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.adapter.TouchAdapter;
import com.dev.biorower.app.workout.WorkoutData;
import com.dev.biorower.app.workout.SessionFile;
import com.dev.biorower.util.IntBitSet;

public class WorkoutsListFragment extends BaseTabFragment {
    /**
     * Set in onCreateView. setSimpleMode uses it to attach each new adapter.
     */
    ListView listView;
    /**
     * The adapter currently attached to listView. It stays null until setSimpleMode first runs,
     * and setSimpleMode swaps it when the mode changes.
     */
    TouchAdapter adapter;

    /**
     * Header views found once in onCreateView. updateHeaders labels them and shows or hides them
     * for the current mode.
     */
    LinearLayout headerLayout;
    LinearLayout heightLayout;
    TextView numberView;
    TextView typeView;
    TextView intervalView;
    TextView descriptionView;

    public WorkoutsListFragment() {
        super();
    }

    public static BaseTabFragment newInstance() {
        WorkoutsListFragment fragment = new WorkoutsListFragment();
        return fragment;
    }

    /**
     * Builds one row per entry in activity.listState.items, showing a 1-based number, the title
     * and the edit, delete and favourite actions. It reads the list directly on each call, so
     * callers must call notifyDataSetChanged after changing that list.
     */
    public class SimpleWorkoutAdapter  extends TouchAdapter {

        @Override
        public int getCount() {
            // one extra row for the loading indicator, and at least one row for the empty message
            int count = activity.listState.items.size() + (activity.listState.hasMore ? 1 : 0);
            // With 3 items and hasMore true this gives 4 rows, the last one showing Loading. With
            // 0 items and hasMore false, count is 0, so it becomes 1 row that shows the NoWorkouts
            // message.
            return count == 0 ? 1 : count;
        }

        @Override
        public Object getItem(int position) {
            // The trailing loading or empty row has no item, so callers such as onQuery receive
            // null for it.
            if (position < activity.listState.items.size())
                return activity.listState.items.get(position);
            return null;
        }

        /**
         * Item rows use the file's hashCode as their id. The trailing row always reports 0.
         */
        @Override
        public long getItemId(int position) {
            if (position < activity.listState.items.size())
                return activity.listState.items.get(position).hashCode();
            return 0;
        }

        /**
         * convertView is ignored, so a fresh row is inflated on every call and no state carries
         * over between recycled rows.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView;

            if (position < activity.listState.items.size()) {

                itemView = inflater.inflate(R.layout.list_item_workout_simple, null);
                final SessionFile item = activity.listState.items.get(position);

                // The row at selectedPosition gets br_tgray. Other rows alternate by parity:
                // position 0 gets br_tgray_tt and position 1 gets br_tgray_t.
                int background = activity.getResources().getColor(position == selectedPosition ? R.color.br_tgray : position % 2 == 0 ? R.color.br_tgray_tt : R.color.br_tgray_t);

                TextView numberView = (TextView) itemView.findViewById(R.id.tvNumber);
                if (numberView != null) {
                    numberView.setTypeface(activity.typeface);
                    numberView.setBackgroundColor(background);
                    // Position 0 is shown as "1.".
                    numberView.setText(String.valueOf(position + 1) + ".");
                }

                TextView descriptionView = (TextView) itemView.findViewById(R.id.tvDescription);
                if (descriptionView != null) {
                    descriptionView.setTypeface(activity.typeface);
                    descriptionView.setBackgroundColor(background);
                    descriptionView.setText(item.getTitle());
                }

                RelativeLayout actionLayout = (RelativeLayout) itemView.findViewById(R.id.lyActions);
                if (actionLayout != null) {
                    actionLayout.setBackgroundColor(background);

                    LinearLayout editLayout = (LinearLayout) itemView.findViewById(R.id.lyEdit);
                    ImageView editButton = (ImageView) itemView.findViewById(R.id.ivEdit);
                    if (editLayout != null && editButton != null) {
                        // Edit and delete apply only to open files. INVISIBLE keeps their space so
                        // the columns still line up. A listener is attached only when the file is
                        // open, so a closed file's row has no edit handler.
                        editButton.setVisibility(item.isOpen ? View.VISIBLE : View.INVISIBLE);
                        editLayout.setClickable(item.isOpen);
                        if (item.isOpen) {
                            editLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    editWorkout(item);
                                }
                            });
                        }
                    }
                    LinearLayout deleteLayout = (LinearLayout) itemView.findViewById(R.id.lyDelete);
                    ImageView deleteButton = (ImageView) itemView.findViewById(R.id.ivDelete);
                    if (deleteLayout != null && deleteButton != null) {
                        deleteButton.setVisibility(item.isOpen ? View.VISIBLE : View.INVISIBLE);
                        deleteLayout.setClickable(item.isOpen);
                        if (item.isOpen) {
                            deleteLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    confirmDeleteWorkout(item);
                                }
                            });
                        }
                    }
                    LinearLayout favouriteLayout = (LinearLayout) itemView.findViewById(R.id.lyFavourite);
                    ImageView favouriteButton = (ImageView) itemView.findViewById(R.id.ivFavourite);
                    if (favouriteLayout != null && favouriteButton != null) {
                        // A filled star marks isValid; an outlined star marks the opposite.
                        favouriteButton.setImageResource(item.isValid ? R.drawable.png_icon_star_gray : R.drawable.png_icon_star_bdr_gray);
                        favouriteLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Toggles the star. For a valid file, isValid is cleared only if
                                // calibrationFiles.isStored(fileName) returns true. Otherwise
                                // isValid is set only if saveSetting(fileName, isOpen) succeeds.
                                // The list is redrawn only when the flag actually changed, so a
                                // failed call leaves the star as it was.
                                boolean updated = false;
                                if (item.isValid) {
                                    if (activity.app.service.deviceListener.calibrationFiles.isStored(item.fileName)) {
                                        item.isValid = false;
                                        updated = true;
                                    }
                                } else {
                                    if (activity.app.service.deviceListener.calibrationFiles.saveSetting(item.fileName, item.isOpen)) {
                                        item.isValid = true;
                                        updated = true;
                                    }
                                }
                                if (updated) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                }

            } else {
                // Reached only for the trailing position that getCount adds. Its tag is cleared so
                // no workout is attached to it.
                itemView = createLoadingView(inflater, position);
                itemView.setTag(null);
            }
            return itemView;
        }

        /**
         * Builds the trailing row: a spinner with Loading while hasMore is true, otherwise the
         * NoWorkouts text with the spinner gone. Since getCount adds this row only when hasMore is
         * true or the list is empty, the NoWorkouts case appears only for an empty list.
         */
        public View createLoadingView(LayoutInflater inflater, int position) {
            View view = inflater.inflate(R.layout.list_item_recent_session_loading, null);
            LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.lyItem);
            TextView statusText = (TextView) view.findViewById(R.id.tvLabel);
            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.pbProgress);
            if (linearLayout != null && statusText != null && progressBar != null) {
                // Uses the same parity rule as item rows, so the alternating shading continues
                // into this row.
                linearLayout.setBackground(getResources().getDrawable(position % 2 == 0 ? R.drawable.selector_listview_alt_0 : R.drawable.selector_listview_alt_1));
                progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.br_light), PorterDuff.Mode.SRC_IN);
                statusText.setTypeface(activity.typeface);
                // Both the row and its label are disabled because this row represents no workout.
                linearLayout.setEnabled(false);
                statusText.setEnabled(false);
                int id;
                if (activity.listState.hasMore) {
                    progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.br_light), PorterDuff.Mode.SRC_IN);
                    progressBar.setVisibility(View.VISIBLE);
                    id = R.string.Loading;
                } else {
                    progressBar.setVisibility(View.GONE);
                    id = R.string.NoWorkouts;
                }
                statusText.setText(id);
            }
            return view;
        }
    }

    /**
     * Adds a type column and an interval-count column taken from each file's parsed workout. It
     * inherits getCount, getItem, getItemId and the trailing row from SimpleWorkoutAdapter.
     */
    public class DetailedWorkoutAdapter  extends SimpleWorkoutAdapter {

        public DetailedWorkoutAdapter() {
            super();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView;

            WorkoutData workout = null;

            if (position < activity.listState.items.size()) {

                itemView = inflater.inflate(R.layout.list_item_workout_detailed, null);
                final SessionFile item = activity.listState.items.get(position);

                // getLabel and intervals.size() below dereference this value, so rows in detailed
                // mode expect item.workout to be set.
                workout = item.workout;

                int background = activity.getResources().getColor(position == selectedPosition ? R.color.br_tgray : position % 2 == 0 ? R.color.br_tgray_tt : R.color.br_tgray_t);

                TextView numberView = (TextView) itemView.findViewById(R.id.tvNumber);
                if (numberView != null) {
                    numberView.setTypeface(activity.typeface);
                    numberView.setBackgroundColor(background);
                    numberView.setText(String.valueOf(position + 1) + ".");
                }

                TextView typeView = (TextView) itemView.findViewById(R.id.tvType);
                if (typeView != null) {
                    typeView.setTypeface(activity.typeface);
                    typeView.setBackgroundColor(background);
                    typeView.setText(workout.getLabel(activity));
                }

                TextView intervalCountView = (TextView) itemView.findViewById(R.id.tvIntervalCount);
                if (intervalCountView != null) {
                    intervalCountView.setTypeface(activity.typeface);
                    intervalCountView.setBackgroundColor(background);
                    // A workout with 3 intervals shows "3".
                    intervalCountView.setText(String.valueOf(workout.intervals.size()));
                }

                TextView descriptionView = (TextView) itemView.findViewById(R.id.tvDescription);
                if (descriptionView != null) {
                    descriptionView.setTypeface(activity.typeface);
                    descriptionView.setBackgroundColor(background);
                    descriptionView.setText(item.getTitle());
                }

                RelativeLayout actionLayout = (RelativeLayout) itemView.findViewById(R.id.lyActions);
                if (actionLayout != null) {
                    actionLayout.setBackgroundColor(background);

                    LinearLayout editLayout = (LinearLayout) itemView.findViewById(R.id.lyEdit);
                    ImageView editButton = (ImageView) itemView.findViewById(R.id.ivEdit);
                    if (editLayout != null && editButton != null) {
                        editButton.setVisibility(item.isOpen ? View.VISIBLE : View.INVISIBLE);
                        editLayout.setClickable(item.isOpen);
                        if (item.isOpen) {
                            editLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    editWorkout(item);
                                }
                            });
                        }
                    }
                    LinearLayout deleteLayout = (LinearLayout) itemView.findViewById(R.id.lyDelete);
                    ImageView deleteButton = (ImageView) itemView.findViewById(R.id.ivDelete);
                    if (deleteLayout != null && deleteButton != null) {
                        deleteButton.setVisibility(item.isOpen ? View.VISIBLE : View.INVISIBLE);
                        deleteLayout.setClickable(item.isOpen);
                        if (item.isOpen) {
                            deleteLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    confirmDeleteWorkout(item);
                                }
                            });
                        }
                    }

                    LinearLayout favouriteLayout = (LinearLayout) itemView.findViewById(R.id.lyFavourite);
                    ImageView favouriteButton = (ImageView) itemView.findViewById(R.id.ivFavourite);
                    if (favouriteLayout != null && favouriteButton != null) {
                        favouriteButton.setImageResource(item.isValid ? R.drawable.png_icon_star_gray : R.drawable.png_icon_star_bdr_gray);

                        favouriteLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                boolean updated = false;
                                if (item.isValid) {
                                    if (activity.app.service.deviceListener.calibrationFiles.isStored(item.fileName)) {
                                        item.isValid = false;
                                        updated = true;
                                    }
                                } else {
                                    if (activity.app.service.deviceListener.calibrationFiles.saveSetting(item.fileName, item.isOpen)) {
                                        item.isValid = true;
                                        updated = true;
                                    }
                                }
                                if (updated) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });

                    }

                }

            } else {
                itemView = createLoadingView(inflater, position);
            }

            // Item rows carry their WorkoutData as the tag. On the trailing row workout is still
            // null, so its tag is null.
            itemView.setTag(workout);

            return itemView;
        }

    }

    // Switches between the simple and the detailed list; returns true when a new adapter was installed.
    public boolean setSimpleMode(boolean simple) {
        // A new adapter is created only when none exists yet or when the instanceof test on the
        // current one matches the requested mode. Otherwise the method returns false, and the
        // caller then has to call notifyDataSetChanged itself.
        if (adapter == null || (simple ? adapter instanceof DetailedWorkoutAdapter : adapter instanceof SimpleWorkoutAdapter)) {
            adapter = simple ? new SimpleWorkoutAdapter() : new DetailedWorkoutAdapter();
            listView.setAdapter(adapter);
            // The touch and scroll listeners belong to the adapter, so they are attached again
            // every time the adapter is replaced.
            listView.setOnTouchListener(adapter.touchListener);

            listView.setOnScrollListener(adapter.scrollListener);
            adapter.setItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Clicks on the trailing row are ignored. listState.selected is updated even
                    // when the file has no parsed workout, but applySelectedWorkout runs only when
                    // it has one.
                    if (position < activity.listState.items.size()) {
                        activity.listState.selected = activity.listState.items.get(position);
                        SessionFile item = activity.listState.selected;
                        if (item != null && item.workout != null) {
                            activity.applySelectedWorkout(item);
                        }
                    }
                }
            });
            // Keeps the header columns matched to the row layout that was just installed.
            updateHeaders(simple);

            return true;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Every time the activity is created, the pager goes back to its first page.
        activity.pager.setCurrentItem(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view is not used; this fragment inflates its own layout below.
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_workouts_list, container, false);

        headerLayout = (LinearLayout) rootView.findViewById(R.id.iHeader);
        heightLayout = (LinearLayout) rootView.findViewById(R.id.lyHeight);
        numberView = (TextView) rootView.findViewById(R.id.tvNumber);
        typeView = (TextView) rootView.findViewById(R.id.tvType);
        intervalView = (TextView) rootView.findViewById(R.id.tvIntervalCount);
        descriptionView = (TextView) rootView.findViewById(R.id.tvDescription);

        // The header's action column is made INVISIBLE rather than GONE so it keeps its width, and
        // the header columns stay aligned with the action buttons in the rows.
        rootView.findViewById(R.id.lyActions).setVisibility(View.INVISIBLE);

        listView = (ListView) rootView.findViewById(R.id.lvWorkouts);
        // setSimpleMode is called only when the list view exists. onQuery and onSelect use adapter
        // without a null check, so they depend on this having run.
        if (listView != null) {
            setSimpleMode(true);
        }

        refresh();

        return rootView;
    }

    @Override
    public void onQuery(String fileName) {
        // Scans the rows in order for the first SessionFile whose fileName equals the argument.
        // The trailing row returns null from getItem and fails the instanceof test. If nothing
        // matches, position stays -1 and the list does not scroll.
        int position = -1;
        int count = adapter.getCount();
        for (int i = 0; i < count; ++i) {
            Object item = adapter.getItem(i);
            if (item instanceof SessionFile && ((SessionFile) item).fileName.equals(fileName)) {
                position = i;
                break;
            }
        }
        if (position != -1) {
            listView.smoothScrollToPosition(position);
        }
    }

    // The simple list hides the type and interval columns.
    public void updateHeaders(boolean simple) {
        // The spacer is set 16 below the header height. For example, a header height of 60 gives
        // 44.
        int height = headerLayout.getLayoutParams().height;
        heightLayout.getLayoutParams().height = height - 16;

        numberView.setTypeface(activity.typeface);
        numberView.setText("#");
        numberView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // In simple mode the type column is hidden without being relabelled. The interval column's
        // visibility is set after this branch for both modes.
        if (simple) {
            typeView.setVisibility(View.GONE);
        } else {
            typeView.setTypeface(activity.typeface);
            typeView.setText(R.string.TYPE);
            typeView.setGravity(Gravity.CENTER);
            typeView.setVisibility(View.VISIBLE);

            intervalView.setTypeface(activity.typeface);
            intervalView.setText(R.string.INTERVALS);
            intervalView.setGravity(Gravity.CENTER);
        }
        intervalView.setVisibility(simple ? View.GONE : View.VISIBLE);
        descriptionView.setTypeface(activity.typeface);
        descriptionView.setText(R.string.DESCRIPTION);
        descriptionView.setGravity(Gravity.CENTER);

    }

    @Override
    public void onSelect(int position) {

        activity.listState.items.clear();

        // kinds: 1 time, 2 distance, 3 custom, 4 recent, 5 favourite
        switch (activity.app.service.deviceListener.workoutFileManager.selectedType) {
            // Time (1) and distance (2) use the position to pick one of four sub-lists. Any other
            // position leaves the list empty, which shows the NoWorkouts row when hasMore is
            // false. These two kinds are the only ones that break out of the switch to update the
            // tab below.
            case 2:
                activity.setHeaderTitle(R.string.DISTANCE_WORKOUTS);
                switch (position) {
                    case 1: {
                        activity.listState.items.addAll(activity.app.service.deviceListener.workoutFileManager.singleDistanceWorkouts);
                    }
                    break;
                    case 2: {
                        activity.listState.items.addAll(activity.app.service.deviceListener.workoutFileManager.distanceRepeatWorkouts);
                    }
                    break;
                    case 3: {
                        activity.listState.items.addAll(activity.app.service.deviceListener.workoutFileManager.distanceRepeatRestWorkouts);
                    }
                    break;
                    case 4: {
                        activity.listState.items.addAll(activity.app.service.deviceListener.workoutFileManager.customDistanceWorkouts);
                    }
                    break;
                }
                // hasMore is true only when the manager's state equals 2, and that adds the
                // Loading row.
                activity.listState.hasMore = activity.app.service.deviceListener.workoutFileManager.state == 2;
                // isAvailableFor(position) decides the mode, with true meaning simple. When
                // setSimpleMode keeps the current adapter, the adapter is told the list changed. A
                // newly installed adapter reads the fresh list anyway.
                if (!setSimpleMode(activity.app.service.deviceListener.workoutFileManager.isAvailableFor(position))) {
                    adapter.notifyDataSetChanged();
                }
                break;
            case 1:
                activity.setHeaderTitle(R.string.TIME_WORKOUTS);
                switch (position) {
                    case 1: {
                        activity.listState.items.addAll(activity.app.service.deviceListener.workoutFileManager.singleTimeWorkouts);
                    }
                    break;
                    case 2: {
                        activity.listState.items.addAll(activity.app.service.deviceListener.workoutFileManager.timeRepeatWorkouts);
                    }
                    break;
                    case 3: {
                        activity.listState.items.addAll(activity.app.service.deviceListener.workoutFileManager.timeRepeatRestWorkouts);
                    }
                    break;
                    case 4: {
                        activity.listState.items.addAll(activity.app.service.deviceListener.workoutFileManager.customTimeWorkouts);
                    }
                    break;
                }
                activity.listState.hasMore = activity.app.service.deviceListener.workoutFileManager.state == 2;
                if (!setSimpleMode(activity.app.service.deviceListener.workoutFileManager.isAvailableFor(position))) {
                    adapter.notifyDataSetChanged();
                }
                break;
            case 3:
                activity.setHeaderTitle(R.string.CUSTOM_WORKOUTS);
                activity.listState.items.addAll(activity.app.service.deviceListener.workoutFileManager.customWorkouts);
                activity.listState.hasMore = activity.app.service.deviceListener.workoutFileManager.state == 2;
                // Custom, recent and favourite lists return here whichever branch runs, so the tab
                // bar is not changed for them.
                if (setSimpleMode(activity.app.service.deviceListener.workoutFileManager.isAvailableFor(position))) return;
                adapter.notifyDataSetChanged();
                return;
            case 4:
                activity.setHeaderTitle(R.string.RECENT_WORKOUTS);
                // The files and hasMore come from recordingFileManager, but the mode is still
                // chosen by workoutFileManager.isAvailableFor.
                activity.listState.items.addAll(activity.app.service.deviceListener.recordingFileManager.files);
                activity.listState.hasMore = activity.app.service.deviceListener.recordingFileManager.state == 2;
                if (setSimpleMode(activity.app.service.deviceListener.workoutFileManager.isAvailableFor(position))) return;
                adapter.notifyDataSetChanged();
                return;
            case 5:
                activity.setHeaderTitle(R.string.FAVOURITE_WORKOUTS);
                // The copy is made while holding loadedFiles' monitor, so code that locks the same
                // list cannot change it part-way through the addAll.
                synchronized (activity.app.service.deviceListener.calibrationFiles.loadedFiles) {
                    activity.listState.items.addAll(activity.app.service.deviceListener.calibrationFiles.loadedFiles);
                }
                activity.listState.hasMore = activity.app.service.deviceListener.calibrationFiles.state == 2;
                if (setSimpleMode(activity.app.service.deviceListener.workoutFileManager.isAvailableFor(position))) return;
                adapter.notifyDataSetChanged();
                return;
            // An unknown kind returns after the clear above without notifying the adapter.
            default:
                return;
        }
        // Reached only for time and distance lists. The tab bar moves to the tab that tabModel
        // maps from this position.
        activity.tabView.setTab(activity.tabModel.getPosition(position));
    }

    /**
     * Opens the workout editor on this file. The workout type is added as an extra only when
     * isStandardType() is true. The result comes back to the activity under request code 10317.
     */
    public void editWorkout(SessionFile file) {
        Intent intent = new Intent(activity, ActivityWorkoutAdd.class);
        intent.putExtra("extra_filename_in", file.fileName);
        if (activity.app.service.deviceListener.workoutFileManager.isStandardType()) {
            intent.putExtra("extra_type", activity.app.service.deviceListener.workoutFileManager.selectedType);
        }
        activity.startActivityForResult(intent, 10317);
    }

    /**
     * Resets the shared fileDeleter first so no file or message from an earlier request remains,
     * then sets this file and a label for the confirmation text. workout.workout must be non-null
     * here. The dialog opened at the end uses the ConfirmDeleteWorkout string.
     */
    public void confirmDeleteWorkout(SessionFile workout) {
        activity.app.service.deviceListener.fileDeleter.reset();
        activity.app.service.deviceListener.fileDeleter.file = workout.file;
        activity.app.service.deviceListener.fileDeleter.message = workout.workout.getFullLabel(activity, 120);
        activity.openDialog(R.string.ConfirmDeleteWorkout);
    }

    @Override
    public void onEvent(IntBitSet eventSet, Object param) {
        super.onEvent(eventSet, param);
        eventSet.containsAny(135, 136);
        // For event 137, a fileDeleter state of 4 hides the loading indicator and shows the
        // read-failure toast. State 3 does nothing.
        if (eventSet.contains(137)) {
            switch (activity.app.service.deviceListener.fileDeleter.state) {
                case 3:
                    break;
                case 4:
                    activity.hideLoading();
                    activity.showToast(R.string.FailedToReadWorkout);
                    break;
            }
        }
        // For event 138, state 4 shows the delete-failure toast but, unlike the case above, does
        // not call hideLoading.
        if (eventSet.contains(138)) {
            switch (activity.app.service.deviceListener.fileDeleter.state) {
                case 3:
                    break;
                case 4:
                    activity.showToast(R.string.FailedToDeleteWorkout);
                    break;
            }
        }
    }
}
