/*
 * An ArrayList of Views built with an initial capacity.
 */
package com.dev.biorower.views.util;

import android.view.View;

import java.util.ArrayList;

public class ViewList extends ArrayList<View> {
	public ViewList(int capacity) {
		super(capacity);
	}
}
