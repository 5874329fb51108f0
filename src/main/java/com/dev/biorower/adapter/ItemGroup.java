/*
 * Menu item that also holds an optional array of child items; getItemCount treats a null array as
 * empty.
 */
package com.dev.biorower.adapter;

public class ItemGroup extends DefaultMenuItem {
    public Item[] items;

    public ItemGroup(long _id, int _rank, int _level)
    {
    	this(_id, _rank, _level, null);
    }

    public ItemGroup(long _id, int _rank, int _level, DefaultMenuItem[] _items)
    {
    	super(_id, _level, _rank);
    	items = _items;
    }
    
    public int getItemCount()
    {
    	return items != null ? items.length : 0;
    }
}
