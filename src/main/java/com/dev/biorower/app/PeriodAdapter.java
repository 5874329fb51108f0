/*
 * Supplies four tab choices for a statistics period, each a label with a value from 1 to 4. The
 * constructor builds the list through loadPeriods(), which subclasses may override to offer fewer
 * choices.
 */
package com.dev.biorower.app;

import android.content.Context;

import com.dev.biorower.R;
import com.dev.biorower.views.TabModel;

public class PeriodAdapter extends TabModel {
    Context context;
    ChoiceItem[] periods;

    public PeriodAdapter(Context context) {
        super();
        this.context = context;
        // Because this call is virtual, a subclass override such as YearAllAdapter's runs here,
        // after context is set.
        loadPeriods();
    }

    @Override
    public int getTabCount() {
        return periods != null ? periods.length : 0;
    }

    @Override
    public int getValue(int i) {
        // Values come from the entries, not the index: index 0 gives 1 and index 3 gives 4.
        return periods != null ? periods[i].value : 0;
    }

    @Override
    public String getTabText(int i) {
        return periods != null ? periods[i].label : null;
    }

    public void loadPeriods() {
        int num = 4;
        periods = new ChoiceItem[num];
        int c = 0;
        periods[c++] = new ChoiceItem(1, context.getResources().getString(R.string.WEEK));
        periods[c++] = new ChoiceItem(2, context.getResources().getString(R.string.MONTH));
        periods[c++] = new ChoiceItem(3, context.getResources().getString(R.string.YEAR));
        periods[c++] = new ChoiceItem(4, context.getResources().getString(R.string.ALL));
    }
}
