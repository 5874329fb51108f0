/*
 * Default tab model with no tabs; subclasses override the count, text, icon and value methods. The
 * selected position is kept here, and notifyListeners passes it to every registered listener.
 * setSelectedTab notifies no one, so listeners see a change only after notifyListeners is called.
 */
package com.dev.biorower.views;

import android.graphics.Bitmap;

import com.dev.biorower.util.ListenerList;

import java.util.ArrayList;

/**
 * Tabs shown by a TabView: their count, text, optional icon and value, and the selected position.
 * Subclasses give the tabs; notifyListeners tells the views to redraw.
 */
public class TabModel {

	public interface TabModelListener {
		void onTabChanged(int newTab);
	}

	public final TabModelListeners listeners = new TabModelListeners();

	protected int selected;

	public int getTabCount() {
		return 0;
	}

	public String getTabText(int position) {
		return "";
	}

	public Bitmap getTabIcon(int position) {
		return null;
	}

	/**
	 * The value a tab stands for; by default its position.
	 */
	public int getValue(int position) {
		return position;
	}

	public int getSelectedTab() {
		return selected;
	}

	public void setSelectedTab(int position) {
		// No range check is made; the position is stored as given.
		selected = position;
	}

	public void notifyListeners() {
		listeners.dispatch(selected);
	}

	@SuppressWarnings("serial")
	public static class TabModelListeners extends ListenerList<TabModelListener> {
		protected void dispatch(int newTab) {
			// A copy is walked, so a listener may move itself to another model meanwhile.
			ArrayList<TabModelListener> copy;
			synchronized (listeners) {
				// The lock is held only while copying, so the callbacks run unlocked and may add
				// or remove listeners without a ConcurrentModificationException.
				copy = new ArrayList<TabModelListener>(listeners);
			}
			for (TabModelListener l : copy)
				l.onTabChanged(newTab);
		}
	}
}
