/*
 * Turns raw touches on a list into a delayed row highlight and a click. touchListener and
 * scrollListener forward to handleTouch and handleScrollState: a press schedules a highlight of
 * the row under the finger, a scroll cancels it, and release fires itemClickListener only on the
 * same enabled row. selectedPosition and pendingRunnable carry this state between events, and each
 * selection change calls notifyDataSetChanged so rows redraw.
 */
package com.dev.biorower.adapter;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

public abstract class TouchAdapter extends BaseAdapter
{
	public View.OnTouchListener touchListener = new View.OnTouchListener()
	{
        @Override
        public boolean onTouch(View view, MotionEvent event)
        {
        	return handleTouch(view, event);
        }
	};
	public AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener()
	{
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			handleScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			handleScrollState(view, scrollState);
		}
	};
	public AdapterView.OnItemClickListener itemClickListener = null;
	public int selectedPosition = -1;
	/**
	 * Created with the adapter, so the delayed highlight runs on the thread that built it.
	 */
	Handler handler = new Handler();
	Runnable pendingRunnable = null;

	public void handleScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
	}

	public void handleScrollState(AbsListView view, int scrollState)
	{
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
				|| scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
		{
			// A drag or fling means the press was not a tap, so both the current and the scheduled
			// highlight are dropped.
			selectPosition(-1);
			handler.removeCallbacks(pendingRunnable);
			pendingRunnable = null;
		}
	}

	public void selectPosition(int index)
	{
		if (updateSelection(index))
			notifyDataSetChanged();
	}

	/**
	 * Returns true only when the index changes, which lets callers skip needless redraws; -1 means
	 * no row.
	 */
	public boolean updateSelection(int index)
	{
		if (selectedPosition != index)
		{
			selectedPosition = index;
			return true;
		}
		return false;
	}

	public void dispatchItemClick(View view, int itemIndex)
	{
		if (itemClickListener != null)
		{
			// No parent AdapterView is passed, so listeners must not rely on the first argument.
			itemClickListener.onItemClick(null, view, itemIndex, getItemId(itemIndex));
		}
	}

	public void setItemClickListener(AdapterView.OnItemClickListener listener)
	{
		itemClickListener = listener;
	}

	public boolean handleTouch(final View view, MotionEvent event)
	{
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				final int touchX = (int) event.getX();
				final int touchY = (int) event.getY();

				pendingRunnable = new Runnable()
				{
					@Override
					public void run()
					{
						// The touched view must be the AbsListView itself; pointToPosition gives
						// -1 when the point hits no row.
						AbsListView listView = (AbsListView) view;
						if (updateSelection(listView.pointToPosition(touchX, touchY)))
							notifyDataSetChanged();
					}
				};
				// highlight the touched row after a short delay, unless a scroll cancels it
				handler.postDelayed(pendingRunnable, 200);
				break;

			case MotionEvent.ACTION_UP:
				if (pendingRunnable != null)
				{
					handler.removeCallbacks(pendingRunnable);
					// A tap shorter than the 200 ms delay still highlights its row here, so the
					// click check below can match it.
					pendingRunnable.run();
					pendingRunnable = null;
				}
				if (selectedPosition != -1)
				{
					AbsListView listView = (AbsListView) view;
					if (selectedPosition == listView.pointToPosition((int) event.getX(), (int) event.getY()))
					{
						if (isEnabled(selectedPosition))
							dispatchItemClick(view, selectedPosition);
					}
				}
				selectPosition(-1);
				break;
		}
		// Returning false leaves the touch unconsumed, so the list still scrolls and handles it.
		return false;

	}

}
