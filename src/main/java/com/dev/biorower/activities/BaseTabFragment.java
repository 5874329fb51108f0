/*
 * Base for tabs hosted by ActivityWorkoutsList, with empty hooks for refresh, selection, search
 * queries and events that subclasses override. onCreateView only caches the host activity and
 * returns null, so subclasses call it first and inflate their own view.
 */
package com.dev.biorower.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dev.biorower.util.IntBitSet;

public class BaseTabFragment extends Fragment {

    ActivityWorkoutsList activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(false);
    }

    public void refresh() {
    }

    public void onSelect(int index) {
    }

    public void onQuery(String query) {
    }

    public void onEvent(IntBitSet e, Object arg) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast fails with ClassCastException if the fragment is attached to any other activity
        // type.
        activity = (ActivityWorkoutsList) getActivity();
        return null;
    }
}
