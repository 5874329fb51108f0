/*
 * Contract for list entries: a stable id, a span and a nesting level.
 */
package com.dev.biorower.adapter;

public interface Item {
	long getId();

	int getSpan();

	int getLevel();
}
