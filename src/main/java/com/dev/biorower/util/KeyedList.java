/*
 * ArrayList whose items carry keys, adding a linear lookup by key and an add that skips nulls.
 */
package com.dev.biorower.util;

import java.util.ArrayList;

/**
 * A list of keyed items with a linear lookup by key. get(K) is a key lookup; get(int) stays the
 * index lookup of ArrayList.
 */
public class KeyedList<K, V extends Keyed<K>> extends ArrayList<V> {
	/**
	 * Returns the first item whose key equals key, or null.
	 */
	public V getByKey(K key) {
		for (int i = 0, n = size(); i < n; i++) {
			V item = super.get(i);
			// Skips null items and items with a null key; with duplicate keys, the earliest in
			// list order wins.
			if (item != null && item.getKey() != null && item.getKey().equals(key))
				return item;
		}
		return null;
	}

	/**
	 * Overloads get(int) rather than replacing it: with K as Integer, a call with a primitive int
	 * still picks get(int).
	 */
	public V get(K key) {
		return getByKey(key);
	}

	public boolean addIfNotNull(V item) {
		// Returns false for null without adding anything.
		return item != null && add(item);
	}
}
