/*
 * List fragment that forwards row clicks to its host activity as an int id and keeps the single
 * checked row across recreation. onAttach requires the activity to implement Callbacks and stores
 * it. onDetach swaps in a shared no-op implementation, so a click after detach reaches nothing.
 * The checked position is saved under activated_position and reapplied in onViewCreated.
 */
package com.dev.biorower.activities.master_detail;

import android.app.Activity;
import android.app.ListFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.dev.biorower.R;

public class FragmentMDList extends ListFragment {
    /**
     * Shared no-op callbacks used while no activity is attached, so callbacks is never null.
     */
    private static Callbacks dummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(int id) {
        }
    };
    private Callbacks callbacks = dummyCallbacks;
    private int activatedPosition = ListView.INVALID_POSITION;

    /**
     * INVALID_POSITION unchecks the previously activated row; any other value checks that row. In
     * both cases the value is remembered for saving.
     */
    private void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION)
            getListView().setItemChecked(activatedPosition, false);
        else
            getListView().setItemChecked(position, true);
        activatedPosition = position;
    }

    /**
     * Single choice lets the list keep one checked row; none turns checking off.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach time instead of at the first click.
        if (!(activity instanceof Callbacks))
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        callbacks = (Callbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = dummyCallbacks;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        // Passes the row id, not its position, narrowed to int.
        callbacks.onItemSelected((int) id);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved while no row is checked, so onViewCreated then skips restoring.
        if (activatedPosition != ListView.INVALID_POSITION)
            outState.putInt("activated_position", activatedPosition);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey("activated_position"))
            setActivatedPosition(savedInstanceState.getInt("activated_position"));

        // Transparent zero-height dividers leave no visible gap between rows.
        getListView().setDivider(new ColorDrawable(getResources().getColor(R.color.transparent)));
        getListView().setDividerHeight(0);
    }

    public interface Callbacks {
        public void onItemSelected(int id);
    }
}
