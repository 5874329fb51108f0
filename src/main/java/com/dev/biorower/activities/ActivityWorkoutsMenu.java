/*
 * Shows the workouts menu as a grid of buttons and sends each tap to a workout source. MenuAdapter
 * holds a fixed list of six entries keyed by label. Three entries are always shown. The
 * last-workout, recent and favourites entries are shown and enabled only when MenuState flags say
 * their data exists. showMessage sets those flags from the sizes of the recording and calibration
 * file lists, and refreshMenu then chooses between a full grid relayout and a plain redraw. The
 * file sources are registered in onCreate and reloaded on the first onResume and after a list
 * screen returns without a result. They are unregistered and cleared on back press.
 */
package com.dev.biorower.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.activities.base.ActivityState;
import com.dev.biorower.activities.base.BatteryWarningActivity;
import com.dev.biorower.app.workout.SessionFile;
import com.dev.biorower.util.IntBitSet;

import java.util.ArrayList;

public class ActivityWorkoutsMenu extends BatteryWarningActivity {

    /**
     * Shared menu flags. initState assigns them from the base class state, which createState
     * builds as a MenuState.
     */
    protected MenuState state;

    /**
     * Undoes the registration done in onCreate. When the service is present, it unregisters the
     * workout, recording and calibration file sources and clears or resets their contents.
     */
    protected void resetDataSources() {
        // This is set before the service check, so a reload is requested on the next onResume even
        // when no service is bound.
        state.reloadNeeded = true;
        if (app.service != null) {
            app.service.deviceListener.workoutFileManager.unregister();
            app.service.deviceListener.recordingFileManager.unregister();
            app.service.deviceListener.calibrationFiles.unregister();
            app.service.deviceListener.calibrationFiles.unregister();
            app.service.deviceListener.workoutFileManager.unregister();

            app.service.deviceListener.workoutFileManager.reset();
            app.service.deviceListener.recordingFileManager.clear();
            app.service.deviceListener.calibrationFiles.clearAll();
            app.service.deviceListener.calibrationFiles.reset();
            app.service.deviceListener.workoutFileManager.reset();
        }
    }

    GridView gridView;
    RelativeLayout buttonsLayout;
    MenuAdapter menuAdapter;
    /**
     * Row height in pixels that bindView gives to every label. It stays zero until
     * updateGridLayout has run once, and it is recomputed on each layout pass.
     */
    int buttonHeight = 0;

    /**
     * Sizes the grid from the buttons container. It picks one or two columns, either a fixed grid
     * width or the full width, and the button height, then has the adapter rebind so each label
     * gets the new height. It does nothing until onCreate has found buttonsLayout.
     */
    public void updateGridLayout() {
        if (buttonsLayout != null) {
            // The sizing runs later on the UI thread, so it reads the container size the layout
            // has at that point rather than the size during onCreate, which may still be zero.
            buttonsLayout.post(new Runnable() {
                @Override
                public void run() {
                    int minPreferredBtnHeight;
                    int maxPreferredBtnHeight;
                    int availableLayoutWidth;
                    int availableLayoutHeight;

                    int maxNumberOfColumnsTakingIntoAccountVisibleItemsHeight;

                    int numberOfVisibleItems;
                    int numberOfColumns;
                    int horizontalSpacing;

                    availableLayoutWidth = buttonsLayout.getWidth();
                    availableLayoutHeight = buttonsLayout.getHeight();
                    numberOfVisibleItems = menuAdapter.getCount();

                    Resources res = getResources();
                    // Starts from the resource height. buttonHeight is updated at every clamp so
                    // that bindView always sees the final value.
                    minPreferredBtnHeight = buttonHeight = res.getDimensionPixelSize(R.dimen.btn_main_height); //im pixels
                    horizontalSpacing = res.getDimensionPixelSize(R.dimen.btn_main_margin);//im pixels
                    int verticalSpacing = horizontalSpacing;
                    // Upper bound that assumes four rows with three gaps. For example, a height of
                    // 1000 and spacing of 20 give (1000 - 60) / 4 = 235.
                    maxPreferredBtnHeight = (availableLayoutHeight - (4 - 1) * verticalSpacing) / 4;

                    // A resource height taller than the four-row bound is cut down to that bound.
                    if (minPreferredBtnHeight > maxPreferredBtnHeight)
                        minPreferredBtnHeight = buttonHeight = maxPreferredBtnHeight;
                    int maxPreferredBtnWidth = res.getDimensionPixelSize(R.dimen.main_menu_btns_preffered_width);

                    //one column if all visible items fit into the height, otherwise two
                    maxNumberOfColumnsTakingIntoAccountVisibleItemsHeight = availableLayoutHeight >= (numberOfVisibleItems * minPreferredBtnHeight + (numberOfVisibleItems > 1 ? (numberOfVisibleItems - 1) * verticalSpacing : 0)) ? 1 : 2;
                    // The column count comes straight from the height test above. With 180 px
                    // buttons and 20 px spacing, four items need 4 * 180 + 3 * 20 = 780 px and fit
                    // in 1000, giving one column. Six items need 1180 px, giving two columns.
                    numberOfColumns =  maxNumberOfColumnsTakingIntoAccountVisibleItemsHeight;

                    // The grid is as wide as its columns' preferred total, or -1
                    // (ViewGroup.LayoutParams.MATCH_PARENT) when the container is narrower than
                    // that total.
                    int width = availableLayoutWidth < numberOfColumns * maxPreferredBtnWidth ? -1 : numberOfColumns * maxPreferredBtnWidth;
                    gridView.getLayoutParams().width = width;
                    gridView.setNumColumns(numberOfColumns);

                    // Ceiling division: 5 items in 2 columns give 2 + 1 = 3 rows, while 4 items
                    // give exactly 2.
                    int numberOfRows = numberOfVisibleItems / numberOfColumns + (numberOfVisibleItems % numberOfColumns == 0 ? 0 : 1);
                    int availableHeightForItems = availableLayoutHeight - (numberOfRows > 1 ? (numberOfRows - 1) * verticalSpacing : 0);
                    // Height available per row after the gaps. With 3 rows in 1000 px and 20 px
                    // spacing, (1000 - 40) / 3 = 320.
                    maxPreferredBtnHeight = availableHeightForItems / numberOfRows;

                    // This only ever shrinks the height. buttonHeight is lowered when the rows
                    // cannot fit, and it is never raised above the resource height.
                    if (minPreferredBtnHeight > maxPreferredBtnHeight)
                        minPreferredBtnHeight = buttonHeight = maxPreferredBtnHeight;

                    // Rebinds the visible items so that bindView applies the new buttonHeight to
                    // each label.
                    menuAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * One menu entry keyed by its label string resource. That label id also serves as the item id
     * and as the key in the click switch.
     */
    public class MenuItem2 {
        int labelRes;
        boolean visible;
        boolean enabled;

        public MenuItem2(int labelRes, boolean visible, boolean enabled) {
            this.labelRes = labelRes;
            this.visible = visible;
            this.enabled = enabled;
        }
    }

    /**
     * Adapter in which a position counts visible entries only. getCount and getMenuItem2 skip
     * hidden entries, so getView, getItemId and isEnabled do too.
     */
    public class MenuAdapter extends BaseAdapter {

        public ArrayList<MenuItem2> items;

        public MenuAdapter() {
            items = new ArrayList<>();
        }

        /**
         * Applies the entry's enabled state to the row and its label, gives the label the current
         * buttonHeight, and tags the row with the label id. For a hidden entry, the label is
         * disabled and removed from layout instead.
         */
        protected View bindView(int position, MenuItem2 item, View view, ViewGroup parent) {
            boolean enabled = isEnabled(position);

            view.setEnabled(enabled);

            TextView tvLabel = (TextView) view.findViewById(R.id.tvLabel);

            if (tvLabel != null) {
                if (item.visible) {
                    tvLabel.setEnabled(enabled);
                    tvLabel.setTypeface(typeface);
                    tvLabel.setText(item.labelRes);

                    ViewGroup.LayoutParams layoutParams = tvLabel.getLayoutParams();
                    if (layoutParams != null) {
                        layoutParams.height = buttonHeight;
                    }
                } else {
                    tvLabel.setEnabled(false);
                    tvLabel.setVisibility(View.GONE);
                }
            }

            view.setTag(item.labelRes);

            return view;
        }

        /**
         * Maps a visible position to its entry by counting down only on visible entries. With TIME
         * shown, LAST_WORKOUT hidden and DISTANCE shown, position 1 passes TIME (1 becomes 0),
         * skips LAST_WORKOUT and stops at DISTANCE. Returns null when the position is not below
         * the visible count.
         */
        public MenuItem2 getMenuItem2(int position) {
            MenuItem2 itemFound = null;
            for (MenuItem2 item : items) {
                if (item.visible) {
                    if (position == 0) {
                        itemFound = item;
                        break;
                    }
                    position--;
                }
            }
            return itemFound;
        }

        /**
         * Last workout and recent follow lastWorkoutAvailable, and favourites follows
         * favouritesAvailable. All other entries keep their value. Returns true if any entry
         * changed.
         */
        public boolean updateEnabled() {
            boolean updatedAvailability = false;

            for (MenuItem2 item : items) {
                boolean old = item.enabled;
                switch (item.labelRes) {
                    case R.string.LAST_WORKOUT:
                    case R.string.RECENT:
                        item.enabled = state.lastWorkoutAvailable;
                        break;

                    case R.string.FAVOURITES:
                        item.enabled = state.favouritesAvailable;
                        break;
                }

                if (old != item.enabled)
                    updatedAvailability = true;
            }

            return updatedAvailability;
        }

        /**
         * Uses the same mapping as updateEnabled but applies it to visibility. A true result means
         * the visible count, and with it the grid shape, may have changed.
         */
        public boolean updateVisibility() {
            boolean updatedVisibility = false;

            for (MenuItem2 item : items) {
                boolean old = item.visible;
                switch (item.labelRes) {
                    case R.string.LAST_WORKOUT:
                    case R.string.RECENT:
                        item.visible = state.lastWorkoutAvailable;
                        break;

                    case R.string.FAVOURITES:
                        item.visible = state.favouritesAvailable;
                        break;
                }

                if (old != item.visible)
                    updatedVisibility = true;
            }

            return updatedVisibility;
        }

        @Override
        public int getCount() {
            int count = 0;
            for (MenuItem2 item : items)
                if (item.visible)
                    count++;
            return count;
        }

        /**
         * Indexes the full list directly, so hidden entries are counted here, unlike in the other
         * accessors.
         */
        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        /**
         * The id is the label resource, which onItemClick casts back to int for its switch.
         */
        @Override
        public long getItemId(int position) {
            MenuItem2 item = getMenuItem2(position);
            return item.labelRes;
        }

        @Override
        public boolean isEnabled(int position) {
            MenuItem2 item = getMenuItem2(position);
            return item.enabled;
        }

        /**
         * Inflates a new row on every call without using convertView, then binds it.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuItem2 item = getMenuItem2(position);
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_main_menu, null);
            view = bindView(position, item, view, parent);
            return view;
        }
    }

    /**
     * Each event pair recomputes one availability flag, refreshes the loaded flags and then the
     * menu. The first pair sets lastWorkoutAvailable from whether recordingFileManager.files is
     * non-empty. The second pair sets favouritesAvailable from calibrationFiles.loadedFiles.
     */
    @Override
    public void showMessage(IntBitSet what, Object data) {
        super.showMessage(what, data);

        if (what.containsAny(131, 132)) {
            state.lastWorkoutAvailable = app.service.deviceListener.recordingFileManager.files.size() > 0;
            updateLoadedState();
            refreshMenu(false);

        }

        if (what.containsAny(133, 134)) {
            state.favouritesAvailable = app.service.deviceListener.calibrationFiles.loadedFiles.size() > 0;
            updateLoadedState();
            refreshMenu(false);
        }
    }

    /**
     * Each loaded flag is true only while its manager's state equals 2.
     */
    public void updateLoadedState() {
        state.lastWorkoutLoaded = app.service.deviceListener.recordingFileManager.state == 2;
        state.recentLoaded = app.service.deviceListener.calibrationFiles.state == 2;
    }

    /**
     * Resets the recording and calibration sources, marks both loaded flags true, then starts the
     * reloads. Both callers follow with updateLoadedState, which replaces those flags from the
     * managers' states.
     */
    public void reloadRecentData() {
        app.service.deviceListener.recordingFileManager.resetState();
        app.service.deviceListener.calibrationFiles.reset();

        state.lastWorkoutLoaded = true;
        state.recentLoaded = true;

        app.service.deviceListener.recordingFileManager.beginLoad();
        app.service.deviceListener.calibrationFiles.refresh();
    }

    /**
     * Enabled state is updated first so that either the relayout or the redraw shows it. A
     * visibility change or an explicit request relays out the grid, which also notifies the
     * adapter. Otherwise an enabled change needs only notifyDataSetChanged, and no change does
     * nothing.
     */
    public void refreshMenu(boolean layoutUpdateNeeded) {
        boolean updatedAvailability = menuAdapter.updateEnabled();
        if (menuAdapter.updateVisibility() || layoutUpdateNeeded)
            updateGridLayout();
        else if (updatedAvailability)
            menuAdapter.notifyDataSetChanged();
    }

    @Override
    protected ActivityState createState() {
        return new MenuState();
    }

    /**
     * Only request code 10315, used for list screens started from the grid, is handled here.
     * RESULT_OK is passed on to this screen's caller and the menu closes. Any other result reloads
     * recent data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 10315) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            } else {
                reloadRecentData();
                updateLoadedState();
            }
        }
    }

    /**
     * Clears and unregisters the data sources before leaving, and flags a reload for when the menu
     * is shown again.
     */
    @Override
    public void onBackPressed() {
        resetDataSources();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_workouts_menu);

        setHeaderTitle(R.string.WORKOUTS);

        menuAdapter = new MenuAdapter();

        // This order is the grid order among visible entries. The three data-dependent entries
        // start hidden and disabled until refreshMenu sees their data.
        menuAdapter.items.add(new MenuItem2(R.string.TIME, true, true));
        menuAdapter.items.add(new MenuItem2(R.string.LAST_WORKOUT, false, false));
        menuAdapter.items.add(new MenuItem2(R.string.DISTANCE, true, true));
        menuAdapter.items.add(new MenuItem2(R.string.RECENT, false, false));
        menuAdapter.items.add(new MenuItem2(R.string.CUSTOM, true, true));
        menuAdapter.items.add(new MenuItem2(R.string.FAVOURITES, false, false));

        gridView = (GridView) findViewById(R.id.gvButtons);

        if (gridView != null) {
            gridView.setAdapter(menuAdapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    boolean startActivity = true;
                    Intent intent = null;

                    // The id is the label resource returned by getItemId, so each case matches an
                    // entry label. Each list case sets workoutFileManager.selectedType to its own
                    // value before ActivityWorkoutsList is opened.
                    switch ((int) id) {

                        //for time option we start ActivityWorkoutsList
                        case R.string.TIME:
                            app.service.deviceListener.workoutFileManager.selectedType = 1;
                            intent = new Intent(context, ActivityWorkoutsList.class);
                            break;

                        //for distance option we start ActivityWorkoutsList
                        case R.string.DISTANCE:
                            app.service.deviceListener.workoutFileManager.selectedType = 2;
                            intent = new Intent(context, ActivityWorkoutsList.class);
                            break;

                        //for last workout option
                        case R.string.LAST_WORKOUT:
                            // Uses the first recording file as the session sequence, returns
                            // RESULT_OK and closes without opening another screen. With no files,
                            // nothing happens.
                            if (app.service.deviceListener.recordingFileManager.files.size() > 0) {
                                SessionFile sessionFile = app.service.deviceListener.recordingFileManager.files.get(0);
                                if (sessionFile != null) {
                                    app.service.deviceListener.sessionB.sequence = sessionFile;
                                    setResult(RESULT_OK);
                                    finish();
                                    startActivity = false;
                                } else
                                    intent = null;
                            }
                            break;

                        case R.string.RECENT:
                            app.service.deviceListener.workoutFileManager.selectedType = 4;
                            intent = new Intent(context, ActivityWorkoutsList.class);
                            break;

                        case R.string.CUSTOM:
                            app.service.deviceListener.workoutFileManager.selectedType = 3;
                            intent = new Intent(context, ActivityWorkoutsList.class);
                            break;

                        // Started under its own request code 10316, which onActivityResult does
                        // not handle, so its result leaves the menu as it is.
                        case R.string.CREATE:
                            intent = new Intent(context, ActivityWorkoutAdd.class);
                            startActivityForResult(intent, 10316);
                            startActivity = false;
                            break;

                        case R.string.FAVOURITES:
                            app.service.deviceListener.workoutFileManager.selectedType = 5;
                            intent = new Intent(context, ActivityWorkoutsList.class);
                            break;
                    }

                    // Single launch point for the list screens. All of them use 10315, so
                    // onActivityResult reacts to their result.
                    if (startActivity && intent != null)
                        startActivityForResult(intent, 10315);
                }
            });
        }

        // Found here so that refreshMenu(true) below can post its layout pass.
        buttonsLayout = (RelativeLayout) findViewById(R.id.lyButtons);

        //refresh to layout buttons
        refreshMenu(true);

        // Registers the file sources that resetDataSources unregisters on back press.
        if (app.service != null) {
            app.service.deviceListener.workoutFileManager.register();
            app.service.deviceListener.recordingFileManager.register();
            app.service.deviceListener.calibrationFiles.register();
            app.service.deviceListener.calibrationFiles.register();
            app.service.deviceListener.workoutFileManager.register();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reapplies availability each time the screen comes back to the foreground.
        refreshMenu(false);

        if (app.service != null) {
            // The flag is cleared before reloading, so each request causes one reload. It starts
            // true in MenuState and resetDataSources sets it again.
            if (state.reloadNeeded) {
                state.reloadNeeded = false;
                reloadRecentData();
                updateLoadedState();
            }
        }
    }

    @Override
    protected ActivityState initState() {
        // The cast holds because createState returns a MenuState.
        state = (MenuState) super.initState();
        return state;
    }

    /**
     * Flags that the adapter reads and that showMessage, updateLoadedState, reloadRecentData and
     * onResume write.
     */
    public static class MenuState extends BatteryWarningState {
        boolean reloadNeeded;
        boolean lastWorkoutAvailable;
        boolean recentLoaded, lastWorkoutLoaded;
        boolean favouritesAvailable;

        /**
         * Starts with a reload pending and both data-dependent entry groups unavailable.
         * initialized is inherited, not declared here.
         */
        public MenuState() {
            initialized = true;
            reloadNeeded = true;
            lastWorkoutAvailable = false;
            favouritesAvailable = false;
        }
    }
}
