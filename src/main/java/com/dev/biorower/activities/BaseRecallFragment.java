/*
 * Base fragment for ActivityRecall screens. onCreateView only stores the host activity and returns
 * no view. onReset, onDataChanged and refresh are empty hooks that do nothing here.
 */
package com.dev.biorower.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class BaseRecallFragment extends Fragment {

    ActivityRecall activity = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast throws ClassCastException under any other host. activity stays null until this
        // runs.
        activity = (ActivityRecall) this.getActivity();
        return null;
    }

    public void onReset() {
    }

    public void onDataChanged(Object param) {
    }

    public void refresh() {
    }
}
