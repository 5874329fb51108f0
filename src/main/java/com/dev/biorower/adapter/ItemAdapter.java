/*
 * Base adapter that serves a list of Item objects to an Android list; subclasses supply getView
 * and can use the stored layout id and typeface.
 */
package com.dev.biorower.adapter;

import android.graphics.Typeface;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class ItemAdapter extends BaseAdapter {
    public ArrayList<Item> items;
    protected int layout; 
    public Typeface typeface;
    
    public ItemAdapter(ArrayList<Item> _items, int viewId, Typeface srcFace)
    {
	      // The caller's list is kept, not copied, so later changes to it affect getCount and
	      // getItem.
	      items = _items;
	      layout = viewId;
	      typeface = srcFace;
    }

	@Override
	public int getCount() {
        return items.size();
	}

    @Override
    public Object getItem(int arg0) { return items.get(arg0); }
     
    @Override
    public long getItemId(int arg0) 
    {
        return items.get(arg0).getId();
    }

}
