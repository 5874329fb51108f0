/*
 * Id map plus an ordered items list that may hold nulls; size and get index items, and clear
 * empties both.
 */
package com.dev.biorower.form.items;

import java.util.ArrayList;

public class ModuleList<TModuleType extends Module> extends
        ModuleMap<TModuleType> implements ModuleCollection<TModuleType> {
    public ArrayList<TModuleType> items = new ArrayList<TModuleType>();

    @Override
    public int size() { return this.items.size(); }
    @Override
    public TModuleType get(int i) { return this.items.get(i); }
    @Override
    public void clear() {
        super.clear();
        this.items.clear();
    }
}
