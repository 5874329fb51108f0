/*
 * Listener list guarded by a lock on the list itself: add ignores duplicates, and addListener and
 * removeListener are aliases of add and remove.
 */
package com.dev.biorower.util;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Holds listeners; subclasses dispatch while holding the listeners lock.
 */
public class ListenerList<T> implements Serializable {
	protected final ArrayList<T> listeners = new ArrayList<T>();

	public void add(T listener) {
		synchronized(listeners) {
			// contains compares with equals, so adding the same listener twice keeps a single
			// entry.
			if (!listeners.contains(listener))
				listeners.add(listener);
		}
	}

	public void remove(T listener) {
		synchronized(listeners) {
			// Removes the first equal entry, and the duplicate check in add makes that the only
			// one.
			listeners.remove(listener);
		}
	}

	public void addListener(T listener) {
		add(listener);
	}

	public void removeListener(T listener) {
		remove(listener);
	}
}
