/*
 * Base for report fragments hosted by ActivityReports. It gives empty prepare, session-event, data
 * and item hooks for subclasses to override, and stores the host activity when the view is
 * created.
 */
package com.dev.biorower.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dev.biorower.util.IntBitSet;

public class BaseRecallFragment2 extends Fragment {

    ActivityReports activity = null;

    public void onPrepare() {
    }

    public void onSessionEvent(IntBitSet events, Object source) {
    }

    public void onDataChanged(Object source) {
    }

    public void onItemChanged(Object source) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Subclasses call this first, so activity is set before they read it. The cast fails with
        // a ClassCastException if the host is not an ActivityReports.
        activity = (ActivityReports) getActivity();
        return null;
    }
}
