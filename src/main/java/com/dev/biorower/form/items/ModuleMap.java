/*
 * Keeps modules in a KeyedList keyed by module id; getById looks one up and clear empties the
 * list.
 */
package com.dev.biorower.form.items;

import com.dev.biorower.util.KeyedList;

public class ModuleMap<TModuleType extends Module> implements ModuleMarker {
    public KeyedList<Integer,TModuleType> modulesById = new KeyedList<Integer, TModuleType>();

    public TModuleType getById(int id) {
        return modulesById.getByKey(id);
    }

    public void clear() {
        this.modulesById.clear();
    }
}
