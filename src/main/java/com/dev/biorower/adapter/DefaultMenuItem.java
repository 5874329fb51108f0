/*
 * Keeps an id, a level and a span set once in the constructor, and returns each unchanged through
 * the Item getters; nothing here checks their values.
 */
package com.dev.biorower.adapter;

/**
 * A plain menu entry. level is the string resource id of its title (PreferencePopupMenu).
 */
public class DefaultMenuItem implements Item {
	protected long id;
	protected int level;
	protected int span;

	public DefaultMenuItem(long id, int level, int span) {
		this.id = id;
		this.level = level;
		this.span = span;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public int getSpan() {
		return span;
	}

	@Override
	public int getLevel() {
		return level;
	}
}
