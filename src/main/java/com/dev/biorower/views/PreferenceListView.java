/*
 * Hosts a list inside a preference row and sizes that list to show every row at once instead of
 * scrolling. onCreateView inflates the layout, passes it to the base class, then bindView finds
 * the title and list views. The adapter may arrive before or after binding: setAdapter stores it,
 * and applyAdapter runs only once listView exists. applyAdapter attaches a TouchAdapter's
 * listeners and then recomputes the list height.
 */
package com.dev.biorower.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.adapter.TouchAdapter;

public class PreferenceListView extends PreferenceBase {
	protected ListAdapter adapter;
	protected ListView listView;

	public PreferenceListView(Context context) {
		this(context, null);
	}

	public PreferenceListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PreferenceListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void bindView(View view) {
		TextView titleView = (TextView) view.findViewById(android.R.id.title);
		if (titleView != null) {
			if (TextUtils.isEmpty(getTitle()))
				titleView.setVisibility(View.GONE);
			else {
				titleView.setVisibility(View.VISIBLE);
				titleView.setTypeface(typeface);
			}
		}
		// listView is null until a layout containing R.id.listView is bound, so an adapter given
		// earlier through setAdapter is applied here.
		listView = (ListView) view.findViewById(R.id.listView);
		if (listView != null)
			applyAdapter(adapter);
	}

	public void setAdapter(ListAdapter adapter) {
		this.adapter = adapter;
		if (listView != null)
			applyAdapter(adapter);
	}

	public void applyAdapter(ListAdapter adapter) {
		listView.setAdapter(adapter);
		// A TouchAdapter supplies its own touch and scroll listeners, while other adapters leave
		// any listeners set earlier in place.
		if (adapter instanceof TouchAdapter) {
			listView.setOnTouchListener(((TouchAdapter) adapter).touchListener);
			listView.setOnScrollListener(((TouchAdapter) adapter).scrollListener);
		}

		updateListHeight();
	}

	// Sizes the list to the total height of its rows and dividers
	public void updateListHeight() {
		// Each row is built fresh with getView(i, null, ...) and measured with spec 0
		// (UNSPECIFIED), giving its natural height. For example, three 40px rows with a 2px
		// divider give 120 + 2*2 = 124px.
		int totalHeight = 0;
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter != null) {
			int count = listAdapter.getCount();
			for (int i = 0; i < count; i++) {
				View listItem = listAdapter.getView(i, null, listView);
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			}
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
			listView.setLayoutParams(params);
			listView.requestLayout();
		}
	}

	@Override
	protected View onCreateView (ViewGroup parent) {
		ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.preference_list_view, null);
		super.onCreateView(viewGroup);
		bindView(viewGroup);

		return viewGroup;
	}
}
