/*
 * Positional read access, size plus indexed get, implemented by ModuleList.
 */
package com.dev.biorower.form.items;

public interface ModuleCollection<TModule extends Module> extends ModuleMarker {
    int size();
    TModule get(int pos);
}
