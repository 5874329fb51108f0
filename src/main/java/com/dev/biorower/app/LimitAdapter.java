/*
 * Supplies tab choices whose values 50, 200 and 1000 appear only when a given count is above them.
 * Each list ends with a choice of value 0 under the ALL label.
 */
package com.dev.biorower.app;

import android.content.Context;

import com.dev.biorower.R;
import com.dev.biorower.views.TabModel;

public class LimitAdapter extends TabModel {

    ChoiceItem[] items;
    Context context;

    /**
     * Count 0 gives no tabs until buildItems or setUnlimited is called.
     */
    public LimitAdapter(Context context){
        this.context = context;
        buildItems(0);
    }

    @Override
    public int getTabCount() {
        return items != null ? items.length : 0;
    }

    @Override
    public int getValue(int index) {
        // The index is not range-checked here, so callers must stay below getTabCount.
        return items != null ? items[index].value : 0;
    }

    @Override
    public String getTabText(int index) {
        return items != null ? items[index].label : null;
    }

    public void setUnlimited(){
        // 1001 is the smallest count that reaches the last branch, so all four choices appear.
        buildItems(1001);
    }

    public void buildItems(int count){
        // Example: 150 gives 50 and ALL, 500 adds 200, and 1001 or more adds 1000. A count of 50
        // or less gives no tabs at all.
        if(count <= 50)
            items = new ChoiceItem[0];
        else if(count <= 200)
            items = new ChoiceItem[]{
                    new ChoiceItem(50, context.getResources().getString(R.string.STR50)),
                    new ChoiceItem(0, context.getResources().getString(R.string.ALL))
            };
        else if(count <= 1000)
            items = new ChoiceItem[]{
                    new ChoiceItem(50, context.getResources().getString(R.string.STR50)),
                    new ChoiceItem(200, context.getResources().getString(R.string.STR200)),
                    new ChoiceItem(0, context.getResources().getString(R.string.ALL))
            };
        else
            items = new ChoiceItem[]{
                    new ChoiceItem(50, context.getResources().getString(R.string.STR50)),
                    new ChoiceItem(200, context.getResources().getString(R.string.STR200)),
                    new ChoiceItem(1000, context.getResources().getString(R.string.STR1k)),
                    new ChoiceItem(0, context.getResources().getString(R.string.ALL))
            };
    }
}
