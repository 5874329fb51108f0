/*
 * Shows a preference whose current value is one of a list of items, displayed as text and picked
 * from a popup menu anchored on that text. Items are kept in items and copied into the menu by
 * rebuildMenu each time the value is tapped, so items added or cleared after binding appear on the
 * next open. selectedId is shared by setSelectedId, rebuildMenu and the menu click handler, and
 * only the click handler tells the listener. updateLayout rearranges title and value once their
 * widths are known.
 */
package com.dev.biorower.views;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.adapter.DefaultMenuItem;
import com.dev.biorower.adapter.Item;

import java.util.ArrayList;

public class PreferencePopupMenu extends PreferenceBase {
	protected ArrayList<Item> items = new ArrayList<>();
	protected TextView titleView;
	protected TextView valueView;
	protected RelativeLayout innerLayout;
	protected PopupMenu popupMenu;
	/**
	 * -1 means nothing is selected, and while no item has this id the value text is left as it
	 * was.
	 */
	protected int selectedId = -1;

	public interface MenuSelectionListener {
		void onSelected(int id);
	}
	protected MenuSelectionListener listener = null;

	public PreferencePopupMenu(Context context) {
		this(context, null);
	}

	public PreferencePopupMenu(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PreferencePopupMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Before bindViews the id is only stored, and rebuildMenu shows its label at bind time or on
	 * the next open.
	 */
	public void setSelectedId(int id) {
		selectedId = id;
		if (valueView != null) {
			valueView.setVisibility(items.size() > 0 ? View.VISIBLE : View.GONE);
			for (int i = 0; i < items.size(); ++i) {
				Item item = items.get(i);
				// Each item's level is used as a string resource id for its label, both here and
				// as the menu item title.
				if ((item.getId()) == selectedId)
					valueView.setText(getContext().getResources().getString(item.getLevel()));
			}
			updateLayout();
		}
	}

	/**
	 * level must be a string resource id because it becomes the label, and the menu only sees the
	 * new item when rebuildMenu next runs.
	 */
	public void addItem(int id, int level) {
		items.add(new DefaultMenuItem(id, level, 0));
	}

	public void bindViews(View view) {
		innerLayout = (RelativeLayout) view.findViewById(R.id.lyInner);
		titleView = (TextView) view.findViewById(android.R.id.title);
		if (titleView != null) {
			if (TextUtils.isEmpty(getTitle()))
				titleView.setVisibility(View.GONE);
			else {
				titleView.setVisibility(View.VISIBLE);
				titleView.setTypeface(typeface);
			}
		}
		valueView = (TextView) view.findViewById(R.id.tvCurrValue);
		if (valueView != null) {
			valueView.setTypeface(typeface);
			valueView.setVisibility(items.size() > 0 ? View.VISIBLE : View.GONE);
			valueView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Rebuilding on every tap picks up changes made to items after bindViews.
					rebuildMenu();
					popupMenu.show();
				}
			});
		}
		// The menu is anchored to valueView and themed through MyPopupMenu, and the inflated
		// menu_empty entries are replaced by rebuildMenu.
		popupMenu = new PopupMenu(new ContextThemeWrapper(getContext(), R.style.MyPopupMenu), valueView);
		MenuInflater menuInflater = popupMenu.getMenuInflater();
		menuInflater.inflate(R.menu.menu_empty, popupMenu.getMenu());

		rebuildMenu();

		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Picking an item takes the shown text from the menu title directly and then
				// notifies the listener, whereas setSelectedId never notifies.
				selectedId = item.getItemId();
				valueView.setText(item.getTitle());
				updateLayout();
				if (listener != null) {
					listener.onSelected(selectedId);
				}
				return true;
			}
		});

		updateLayout();
	}

	public void setOnSelectionListener(MenuSelectionListener listener) {
		this.listener = listener;
	}

	public void clearItems() {
		items.clear();
	}

	protected void rebuildMenu() {
		Menu menu = popupMenu.getMenu();
		menu.clear();
		int size = items.size();
		for (int i = 0; i < size; ++i) {
			Item item = items.get(i);
			// menu.add takes group 0, the item id, its list position as order, and the title
			// resource. Duplicate ids add separate entries, and a later match overwrites the value
			// text.
			int id = (int) (item.getId());
			int level = item.getLevel();
			menu.add(0, id, i, level);
			if (id == selectedId)
				valueView.setText(getContext().getResources().getString(level));
		}
	}

	public void updateLayout() {
		if (innerLayout != null && titleView != null && valueView != null) {
			// The work is posted so it runs after layout, when getWidth() returns laid-out sizes
			// rather than 0.
			innerLayout.post(new Runnable() {
				@Override
				public void run() {
					RelativeLayout.LayoutParams lpTitle = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
					RelativeLayout.LayoutParams lpValue =(RelativeLayout.LayoutParams) valueView.getLayoutParams();
					Resources resources = getContext().getResources();
					int paddingH = resources.getDimensionPixelSize(R.dimen.preference_paddingH);
					int paddingTop = resources.getDimensionPixelSize(R.dimen.preference_paddingTop);
					int paddingBottom = resources.getDimensionPixelSize(R.dimen.preference_paddingBottom);

					// There are three placements. With no title, the value sits at the left,
					// vertically centred. If title plus value is wider than the inner layout (e.g.
					// 180 + 150 > 300), the value is stacked below the title. Otherwise both share
					// one line with the value at the right. Each branch removes the opposing rules
					// before adding its own, because rules persist on the same LayoutParams
					// between calls.
					if (TextUtils.isEmpty(getTitle())) {
						lpValue.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						lpValue.removeRule(RelativeLayout.BELOW);
						lpValue.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
						lpValue.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
						valueView.setPadding(paddingH, paddingTop, paddingH, paddingBottom);
					} else if ((titleView.getWidth() + valueView.getWidth()) > innerLayout.getWidth()) {
						// Value goes below the title
						lpTitle.removeRule(RelativeLayout.CENTER_VERTICAL);
						lpTitle.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
						lpValue.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						lpValue.removeRule(RelativeLayout.CENTER_VERTICAL);
						lpValue.addRule(RelativeLayout.BELOW, android.R.id.title);
						lpValue.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
						valueView.setPadding(paddingH, 0, paddingH, paddingBottom);
					} else {
						// Align center vertical
						lpTitle.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
						lpTitle.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
						lpValue.removeRule(RelativeLayout.BELOW);
						lpValue.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
						lpValue.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
						lpValue.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
						valueView.setPadding(0, paddingTop, paddingH, paddingBottom);
					}
					innerLayout.requestLayout();
				}
			});
		}
	}

	@Override
	protected View onCreateView (ViewGroup parent) {
		ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.preference_popup_menu, null);
		super.onCreateView(viewGroup);
		bindViews(viewGroup);

		return viewGroup;
	}
}
