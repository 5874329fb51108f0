/*
 * Wraps a Module for keyed lookup. getKey reads data.key on every call, so data must be non-null.
 */
package com.dev.biorower.form.keyed;

import com.dev.biorower.form.items.Module;
import com.dev.biorower.util.Keyed;

public abstract class KeyedItem implements Keyed<Integer> {

	public Module data;

	public KeyedItem(Module data) {
		this.data = data;
	}
    
	@Override
	public Integer getKey() {
		return data.key;
	}
}
