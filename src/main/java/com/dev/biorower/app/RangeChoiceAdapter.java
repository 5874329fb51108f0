/*
 * Tab model with two fixed choices whose labels come from string resources; here the tab index and
 * its value coincide.
 */
package com.dev.biorower.app;

import android.content.Context;

import com.dev.biorower.R;
import com.dev.biorower.views.TabModel;

/**
 * Tab choices of the balance recall pages: 0 shows the force ranges of both sides and 1 the
 * balance traces.
 */
public class RangeChoiceAdapter extends TabModel {
    Context context;
    ChoiceItem[] choices;

    public RangeChoiceAdapter(Context context) {
        super();
        this.context = context;
        // Labels are resolved once here, so a later locale change shows only in a newly built
        // adapter.
        choices = new ChoiceItem[]{
                new ChoiceItem(0, context.getResources().getString(R.string.FORCE)),
                new ChoiceItem(1, context.getResources().getString(R.string.BALANCE))
        };
    }

    @Override
    public int getTabCount() {
        return choices.length;
    }

    @Override
    public int getValue(int i) {
        // i must lie between 0 and getTabCount() - 1; any other index throws
        // ArrayIndexOutOfBoundsException.
        return choices[i].value;
    }

    @Override
    public String getTabText(int i) {
        return choices[i].label;
    }
}
