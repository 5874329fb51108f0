/*
 * Supplies tab labels and second values for a duration picker, offering only the choices that do
 * not exceed a given time. loadDurations() rebuilds the list, and selectDuration() maps a wanted
 * value onto an index within it.
 */
package com.dev.biorower.app;

import android.content.Context;

import com.dev.biorower.R;
import com.dev.biorower.views.TabModel;

public class DurationAdapter extends TabModel {
    Context context;
    ChoiceItem[] durations;

    public DurationAdapter(Context context) {
        super();
        this.context = context;
        // Time 0 gives an empty list, so the picker has no tabs until loadDurations() is called
        // with a larger time.
        loadDurations(0);
    }

    @Override
    public int getTabCount() {
        return durations != null ? durations.length : 0;
    }

    @Override
    public int getValue(int i) {
        // Indexes past the end give 0 instead of throwing.
        return durations != null && i < durations.length ? durations[i].value : 0;
    }

    @Override
    public String getTabText(int i) {
        return durations != null ? durations[i].label : null;
    }

    public void loadDurations(int time) {
        // Each choice appears only when time reaches its value: 7 gives {5, 10}, 30 gives {5, 10,
        // 30}, and 31 or more adds 60.
        if (time <= 5) {
            durations = new ChoiceItem[0];
        } else if (time <= 10) {
            durations = new ChoiceItem[2];
            durations[0] = new ChoiceItem(5, context.getResources().getString(R.string.SEC5));
            durations[1] = new ChoiceItem(10, context.getResources().getString(R.string.SEC10));
        } else if (time <= 30) {
            durations = new ChoiceItem[3];
            durations[0] = new ChoiceItem(5, context.getResources().getString(R.string.SEC5));
            durations[1] = new ChoiceItem(10, context.getResources().getString(R.string.SEC10));
            durations[2] = new ChoiceItem(30, context.getResources().getString(R.string.SEC30));
        } else {
            durations = new ChoiceItem[4];
            durations[0] = new ChoiceItem(5, context.getResources().getString(R.string.SEC5));
            durations[1] = new ChoiceItem(10, context.getResources().getString(R.string.SEC10));
            durations[2] = new ChoiceItem(30, context.getResources().getString(R.string.SEC30));
            durations[3] = new ChoiceItem(60, context.getResources().getString(R.string.SEC60));
        }
    }

    public void selectDuration(int duration) {
        // An empty list leaves selected unchanged. Any value without an exact match, such as 60 or
        // 20, selects the last entry; for example, 60 with three entries selects index 2 (30
        // seconds), and 30 with two entries selects index 1.
        if (durations.length > 0) {
            selected = duration == 30 && durations.length >= 3
                ? 2
                : (duration == 10 && durations.length >= 2
                    ? 1
                    : (duration == 5 && durations.length >= 1 ? 0 : durations.length - 1));
        }
    }
}
