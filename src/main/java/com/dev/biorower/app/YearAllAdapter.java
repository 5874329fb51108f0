/*
 * Narrows PeriodAdapter's choices to two, values 3 and 4, by replacing the list that loadPeriods()
 * builds.
 */
package com.dev.biorower.app;

import android.content.Context;

import com.dev.biorower.R;

public class YearAllAdapter extends PeriodAdapter {
    public YearAllAdapter(Context context) {
        super(context);
        // The superclass constructor has already run this override; this call builds the same two
        // entries again.
        loadPeriods();
    }

    @Override
    public void loadPeriods() {
        int num = 2;
        periods = new ChoiceItem[num];
        int c = 0;
        periods[c++] = new ChoiceItem(3, context.getResources().getString(R.string.YEAR));
        periods[c++] = new ChoiceItem(4, context.getResources().getString(R.string.ALL));
    }
}
