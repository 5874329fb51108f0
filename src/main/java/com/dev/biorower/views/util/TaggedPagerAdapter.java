package com.dev.biorower.views.util;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * Pager adapter which caches fragment tags so you can
 * access fragments' methods.
 */
public abstract class TaggedPagerAdapter extends FragmentPagerAdapter {

	protected FragmentManager fragmentManager;
	protected Map<Integer, String> fragmentTags;

	public TaggedPagerAdapter(FragmentManager fm) {
		super(fm);
		fragmentManager = fm;
		fragmentTags = new HashMap<Integer, String>();
	}

	/**
	 * This calls super so we can cache the tag for later
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Tags are cached per position as fragments are instantiated; a later call for the same
		// position overwrites the entry.
		Object object = super.instantiateItem(container, position);

		if (object instanceof Fragment) {
			String tag = ((Fragment) object).getTag();
			fragmentTags.put(position, tag);
		}

		return object;
	}

	/**
	 * Get the fragment that you need to communicate with, given the position
	 */
	public Fragment getFragment(int position) {
		String tag = fragmentTags.get(position);

		// Positions never instantiated have no cached tag and yield null.
		if (tag == null)
			return null;

		return fragmentManager.findFragmentByTag(tag);
	}

}
