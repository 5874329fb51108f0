/*
 * Tab model that offers workout kinds as value-label pairs: Single 1, Repeat 2, Repeat with rest 3
 * and, when addCustom is set, Custom 4. Tab count, values and labels all come from the items array
 * built in the constructor. getPosition maps a value back to its tab.
 */
package com.dev.biorower.app;

import android.content.Context;

import com.dev.biorower.R;
import com.dev.biorower.views.TabModel;

public class WorkoutTypeAdapter extends TabModel {
    ChoiceItem[] items;
    Context context;
    public WorkoutTypeAdapter(Context context, boolean addCustom){
        this.context = context;
        buildItems(addCustom);
    }
    public void buildItems(boolean addCustom){
        // Calling it again rebuilds the tabs, which adds or drops the Custom tab at position 3.
        items = new ChoiceItem[addCustom ? 4 : 3];
        items[0] = new ChoiceItem(1, context.getResources().getString(R.string.SINGLE));
        items[1] = new ChoiceItem(2, context.getResources().getString(R.string.REPEAT));
        items[2] = new ChoiceItem(3, context.getResources().getString(R.string.REPEAT_WITH_REST));
        if(addCustom)  items[3] = new ChoiceItem(4, context.getResources().getString(R.string.CUSTOM));
    }
    @Override public int getTabCount() {
        return items !=null ? items.length : 0;
    }
    @Override public int getValue(int position) {
        return items!=null ? items[position].value : 0;
    }
    @Override public String getTabText(int position) {
        return items!=null ? items[position].label : null;
    }
    /**
     * Position of the tab with this value, or -1 when no tab has it.
     */
    public int getPosition(int value) {
        for (int i = 0; i < getTabCount(); i++)
            if (items[i].value == value)
                return i;
        return -1;
    }
}
