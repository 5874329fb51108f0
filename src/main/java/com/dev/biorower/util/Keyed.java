/*
 * Lets an item expose the key that KeyedList compares it by.
 */
package com.dev.biorower.util;

public interface Keyed<K> {
	K getKey();
}
