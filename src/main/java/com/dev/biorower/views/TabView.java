/*
 * Draws a row of tabs from a TabModel and lets the user pick one by touch. onMeasure sets
 * boundsRect and contentRect from the measure spec. It then calls layoutContent, which runs
 * layoutTabs to re-measure every label and icon and then sizes and places tabRects, iconRects and
 * textRects. onDraw and onTouchEvent only read those three index-parallel arrays, so they always
 * reflect the last layout. The selection lives in the model: touches and setTab write it there and
 * call notifyListeners, and this view is listed in the model's listeners.
 */
package com.dev.biorower.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dev.biorower.R;
import com.dev.biorower.util.ParseUtils;

public class TabView extends BaseChartView implements TabModel.TabModelListener {
	
	/**
	 * Fires only when a touch changes the selected tab, never from setTab or setModel.
	 */
	public interface TabListener {
		public void onTabSelected(int newtab);
	}
	
	Rect boundsRect;
	Rect contentRect;
	
	Rect[] tabRects;
	Rect[] iconRects;
	Rect[] textRects;
	float tabPaddingX;
	float tabPaddingY;
	float iconPadding;
	float tabSpacing;
	float dividerWidth;
	float tabTextSize;
	float indicatorWidth;
	int selectedTabColor;
	int pressedTabColor;
	/**
	 * 0 aligns left, 1 centers and 2 aligns right in layoutContent; any other value skips
	 * positioning entirely.
	 */
	int tabAlign;
	/**
	 * Natural height from the last layoutTabs; onMeasure uses it when the height spec is not
	 * EXACTLY.
	 */
	int contentHeight;
	/**
	 * Natural width, set only in modes 0 and 1 and used by onMeasure to wrap the width.
	 */
	int contentWidth;
	/**
	 * 1 gives every tab the widest label's width, 0 sizes each tab to its own label and 2 splits
	 * contentRect's width; other values leave tab widths as they were.
	 */
	int tabMode;
	int underlineColor;
	int indicatorColor;
	int dividerColor;
	int tabBackgroundColor;
	int textColor;
	/**
	 * Index of the tab under the current press, or -1 for none; while set, it wins over the
	 * selected color in onDraw.
	 */
	int pressedTab;
	public TabModel model;
	/**
	 * Set once onMeasure sees an EXACTLY height spec; from then on, tabs fill contentRect's height
	 * instead of their measured height.
	 */
	boolean exactHeight;
	TabListener listener;
	
	public TabView(Context context) {
		this(context, null);
	}
	
	public TabView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public TabView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initRects();
		
		// Attributes are read by numeric position in R.styleable.TabView, so each index must match
		// that styleable's order; an absent attribute takes the given default, so tabMode starts
		// at 2 and tabAlign at 1.
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TabView);
		tabMode = a.getInt(15, 2);
		tabAlign = a.getInt(14, 1);
		tabPaddingX = a.getDimension(7, 0);
		tabPaddingY = a.getDimension(13, 0);
		iconPadding = a.getDimension(0, 0);
		tabTextSize = a.getDimension(12, 16);
		textColor = a.getColor(11, 0xffffffff);
		tabSpacing = a.getDimension(10, 3);
		dividerColor = a.getColor(9, 0x55ffffff);
		dividerWidth = a.getDimension(3, 1);
		tabBackgroundColor = a.getColor(1, 0x00000000);
		underlineColor = a.getColor(2, 0x6fffffff);
		indicatorWidth = a.getDimension(6, 6);
		selectedTabColor = a.getColor(4, 0x9fffffff);
		indicatorColor = a.getColor(5, 0x6fffffff);
		pressedTabColor = a.getColor(8, 0x1fffffff);
		// A TypedArray must be recycled once its values have been read.
		a.recycle();
	}
	
	/**
	 * Runs from the constructor before the attributes are read; the empty arrays let onDraw and
	 * onTouchEvent loop zero times before the first layout, and the view registers with a fresh
	 * model.
	 */
	protected void initRects() {
		boundsRect = new Rect();
		contentRect = new Rect();
		
		tabRects = new Rect[0];
		iconRects = new Rect[0];
		textRects = new Rect[0];
		
		model = new TabModel();
		model.listeners.add(this);
		
		pressedTab = -1;
		listener = null;
	}
	
	@Override
	public void onTabChanged(int newtab) {
		// Re-measures and re-places every tab before the redraw, so changed text or icons are
		// picked up as well as the selection.
		layoutContent();
		invalidate();
	}
	
	/**
	 * Measure dimensions of the tabs: text bounds, icon sizes
	 * and the resulting content height.
	 */
	public void layoutTabs() {
		int ntabs = model.getTabCount();
		contentHeight = 0;
		
		if (ntabs < 0) {
			if (tabRects.length != 0) {
				tabRects = new Rect[0];
				textRects = new Rect[0];
			}
		} else {
			// The arrays are reallocated only when the tab count differs, so the same Rect objects
			// are reused across layouts.
			if (tabRects.length != ntabs) {
				tabRects = new Rect[ntabs];
				iconRects = new Rect[ntabs];
				textRects = new Rect[ntabs];
				
				for (int itab = 0; itab < ntabs; itab++) {
					tabRects[itab] = new Rect();
					iconRects[itab] = new Rect();
					textRects[itab] = new Rect();
				}
			}
			
			int maxlineheight = 0;
			
			for (int itab = 0; itab < ntabs; itab++) {
				String text = model.getTabText(itab);
				ParseUtils.measureTextBounds(text, tabTextSize, typeface, textRects[itab]);
				if (maxlineheight < textRects[itab].height()) {
					maxlineheight = textRects[itab].height();
				}
				
				Bitmap icon = model.getTabIcon(itab);
				
				// An icon keeps its bitmap's pixel size at the origin; layoutContent moves it into
				// place later.
				if (null != icon) {
					iconRects[itab].left = 0;
					iconRects[itab].top = 0;
					iconRects[itab].right = icon.getWidth();
					iconRects[itab].bottom = icon.getHeight();
					Rect iconRect = iconRects[itab];
					if (maxlineheight < iconRect.bottom) {
						maxlineheight = iconRect.bottom;
					}
				}
			}
			
			// Example: tallest text 20, tallest icon 24 and tabPaddingY 5.5 give 24 + 2 * 6 = 36;
			// with no tabs the height is 0.
			contentHeight = ntabs > 0 ? maxlineheight + 2 * (int) Math.ceil( tabPaddingY ) : 0;
		}
	}
	
	/**
	 * Calculate tab button positions. They depend on the content width,
	 * requested tab alignment and paddings.
	 */
	public void layoutContent() {

		// Re-measuring first matters: the offsetTo calls below place textRects relative to their
		// freshly measured bounds, so running them again on already moved rects would shift the
		// text a second time.
		layoutTabs();
		
		int tab_padding_x = (int) Math.ceil( tabPaddingX );
		int tab_padding_y = (int) Math.ceil( tabPaddingY );
		int icon_padding = (int) Math.ceil( iconPadding );

		int tab_padding_x_2 = 2 * tab_padding_x;
		int tab_padding_y_2 = 2 * tab_padding_y;
		int tab_spacing = (int) Math.ceil( tabSpacing );

		int itab, iicon, itext;
		int nlabels = textRects.length;

		int labelLeft;
		int labelWidth;
		int labelHeight = 0;
		
		// With no tabs, labelHeight stays 0 and every loop below runs zero times.
		if (nlabels > 0) {
			
			// Starts from the first tab's text height, raises it to the tallest icon, then adds
			// the vertical padding on both sides.
			if (!exactHeight) {
				// Setting common height for all tabs depending on max text and icon size
				// This is only needed if tab height is wrap_content
				labelHeight = textRects[0].height();
				for (iicon = 0; iicon < iconRects.length; iicon++) {
					int iconHeight = iconRects[iicon].height();
					if (labelHeight < iconHeight) {
						labelHeight = iconHeight;
					}
				}
				labelHeight += tab_padding_y_2;	
			} else {
				// Exact height: tabs take the whole content height
				labelHeight = (int) Math.floor( contentRect.height() );
			}
			
			for (itab = 0; itab < textRects.length; itab++) {
				tabRects[itab].top = 0;
				tabRects[itab].bottom = labelHeight;
			}
		}
		
		// Measure tab widths.
		// They depend on the tab mode.
		
		switch (tabMode) {
			
			// Example: a widest label of 50 text + 20 icon + 10 iconPadding with tabPaddingX 8
			// gives 96 per tab; three tabs with spacing 3 need 96 * 3 + 2 * 3 = 294.
			case 1: {
				// All tabs as wide as the widest label
				int labelWidthMax = 0;
				for (itext = 0; itext < textRects.length; itext++) {
					labelWidth = textRects[itext].width();
					if (null != model.getTabIcon(itext)) {
						labelWidth += iconRects[itext].width() + icon_padding;
					}
					if (labelWidthMax < labelWidth) {
						labelWidthMax = labelWidth;
					}
				}
				labelWidthMax += tab_padding_x_2;
				
				for (itext = 0; itext < textRects.length; itext++) {
					tabRects[itext].left = 0;
					tabRects[itext].right = labelWidthMax;
				}
				contentWidth = (labelWidthMax * textRects.length);
				
				if (textRects.length > 1) {
					contentWidth += (tab_spacing * (textRects.length - 1));
				}
				
				break;
			}
			
			// Each tab's width is its text width plus twice the padding, plus the icon width and
			// iconPadding when it has an icon; contentWidth then adds the gaps between tabs.
			case 0: {
				// Each tab as wide as its own label
				contentWidth = getPaddingLeft() * 2 + getPaddingRight();
				for (itab = 0; itab < textRects.length; itab++) {
					tabRects[itab].left = 0;
					tabRects[itab].right = textRects[itab].width() + tab_padding_x_2;
					
					if (null != model.getTabIcon(itab)) {
						tabRects[itab].right += iconRects[itab].width() + icon_padding;
					}
					
					contentWidth += tabRects[itab].width();
				}
				
				if (textRects.length > 1) {
					contentWidth += (tab_spacing * (textRects.length - 1));
				}
				
				break;
			}
			
			case 2: {
				// Tabs share the content width equally,
				// the first tab takes the remainder
				if (textRects.length > 0) {
					int spacingTotal = textRects.length > 1 ? (textRects.length - 1) * tab_spacing : 0;
					// For example, content 100 wide with 3 tabs and spacing 3 gives the others
					// (100 - 6) / 3 = 31 each. The first tab gets 100 - 6 - 62 = 32. The length check
					// avoids a division by zero.
					labelWidth = (contentRect.width() - spacingTotal) / textRects.length;
					
					for (itab = 1; itab < textRects.length; itab++) {
						tabRects[itab].left = 0;
						tabRects[itab].right = labelWidth;
					}
					
					tabRects[0].left = 0;
					tabRects[0].right = contentRect.width() - spacingTotal - labelWidth * (tabRects.length - 1);
				}
				
				break;
			}
		}
		
		// Icons and text are inset by the floor of tabPaddingX, while the widths above used its
		// ceiling.
		int tab_offset_x = (int) Math.floor( tabPaddingX );
		// Half the tab height becomes the vertical centre line; each icon and text sits at that
		// line minus half its own height. Example: height 40 and an icon 24 high put the icon top
		// 20 - 12 = 8 below the tab top.
		labelHeight /= 2;
		
		if (tabAlign == 0) {
			// Align left
			labelLeft = contentRect.left;
			for (itext = 0; itext < textRects.length; itext++) {
				Rect tabRect = tabRects[itext];
				Rect iconRect = iconRects[itext];
				Rect textRect = textRects[itext];
				
				boolean hasIcon = null != model.getTabIcon(itext);

				tabRect.offsetTo(labelLeft, contentRect.top);
				if (hasIcon) {
					iconRect.offsetTo(tabRect.left + tab_offset_x, tabRect.top + labelHeight - iconRect.height() / 2);
				}
				// Subtracting the measured left bearing makes the visible glyphs, not the drawing
				// origin, start right after the icon or the padding.
				textRect.offsetTo(-textRect.left + (hasIcon ? iconRect.right + icon_padding : tabRect.left + tab_offset_x),
										tabRect.top + labelHeight - textRect.height() / 2);
				labelLeft += tabRect.width() + tab_spacing;
			}
			
		} else if (tabAlign == 1) {
			// Align center
			
			int totalLabelWidth = 0;
			
			for (itab = 0; itab < textRects.length; itab++) {
				totalLabelWidth += tabRects[itab].width();
			}
			
			if (textRects.length > 1) {
				totalLabelWidth += tab_spacing * (textRects.length - 1);
			}
			
			int alignSpace = contentRect.right - contentRect.left;
			labelLeft = contentRect.left;
			
			// Tabs are centred only when they fit; a wider row starts at contentRect.left.
			// Example: 300 of space and 200 of tabs start at left + 50.
			if (alignSpace > totalLabelWidth) {
				labelLeft += (alignSpace - totalLabelWidth) / 2;
			}
			
			for (itext = 0; itext < textRects.length; itext++) {
				Rect textRect = textRects[itext];
				Rect tabRect = tabRects[itext];
				Rect iconRect = iconRects[itext];
				
				boolean hasIcon = (null != model.getTabIcon(itext));

				tabRect.offsetTo(labelLeft, contentRect.top);
				
				// Centres the icon-plus-text group inside the tab; the icon comes first and the
				// text follows after iconPadding.
				int starttext = tabRect.left
										+ (tabRect.width() - textRect.width() -
												(hasIcon ? iconRect.width() + icon_padding : 0)) / 2;
				if (hasIcon) {
					iconRect.offsetTo(starttext, tabRect.top + labelHeight - iconRect.height() / 2);
				}
				
				textRect.offsetTo(-textRect.left + (hasIcon ? iconRect.right + icon_padding : starttext),
										tabRect.top + labelHeight - textRect.height() / 2);
				labelLeft += tabRect.width() + tab_spacing;
			}
		} else if (tabAlign == 2) {
			// Align right
			
			labelLeft = contentRect.right;
			
			// Walks from the last tab backwards so that tab ends flush with contentRect.right;
			// inside each tab the text hugs the right padding and the icon sits to its left.
			for (itext = textRects.length - 1; itext >= 0; itext--) {
				Rect textRect = textRects[itext];
				Rect tabRect = tabRects[itext];
				Rect iconRect = iconRects[itext];
				
				boolean hasIcon = null != model.getTabIcon(itext);
				
				labelWidth = tabRect.width();
				tabRect.offsetTo(labelLeft - labelWidth, contentRect.top);
				
				textRect.offsetTo(-textRect.left + tabRect.right - tab_offset_x - textRect.width(),
										tabRect.top + labelHeight - textRect.height() / 2);
				if (hasIcon) {
					iconRect.offsetTo(textRect.left - icon_padding - iconRect.width(),
											tabRect.top + labelHeight - iconRect.height() / 2);
				}
				labelLeft -= labelWidth + tab_spacing;
			}
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setTypeface(typeface);
		p.setStyle(Paint.Style.FILL);
		
		int selectedTab = model.getSelectedTab();
		
		int ntab;
		for (ntab = 0; ntab < tabRects.length; ntab++) {
			Rect tabRect;
			
			// Fill priority: a pressed tab wins over the selected one, which wins over the
			// background; with a zero background, other tabs get no fill.
			if (ntab == pressedTab) {
				p.setColor(pressedTabColor);
				tabRect = tabRects[ntab];
			} else if (ntab == selectedTab) {
				p.setColor(selectedTabColor);
				tabRect = tabRects[ntab];
			} else if (tabBackgroundColor != 0) {
				p.setColor(tabBackgroundColor);
				tabRect = tabRects[ntab];
			} else {
				continue;
			}
			
			canvas.drawRect(tabRect, p);
		}
		
		p.setStyle(Paint.Style.STROKE);
		
		// Dividers are stroked ceil(tabSpacing) wide and shifted sh / 2 (integer division) right
		// of each tab's right edge, so they fall in the gap between neighbours, one fewer than the
		// tabs.
		int sh = (int) Math.ceil( tabSpacing );
		p.setStrokeWidth(sh);
		p.setColor(dividerColor);
		float tab_x0 = (float) ((int) Math.floor(sh / 2));
		// Example: dividerWidth 1 gives 1 - 0.5 = 0.5, the amount dividers and underline stop
		// short of the tab bottom.
		float tab_y0 = (float)((int) Math.ceil( dividerWidth / 2 )) - 0.5f;
		
		for (ntab = 0; ntab < textRects.length - 1; ntab++) {
			Rect tabRect = tabRects[ntab];
			canvas.drawLine((float) tabRect.right +
			tab_x0, (float) tabRect.top, (float) tabRect.right + tab_x0,
			(float) tabRect.bottom - tab_y0, p);
		}
		
		p.setStrokeWidth(dividerWidth);
		p.setColor(underlineColor);
		p.setColor(underlineColor);
		
		// Every tab shares one top and bottom, so the first tab's bottom sets the underline, which
		// spans the whole view width.
		if (textRects.length > 0) {
			Rect tabRect = tabRects[0];
			canvas.drawLine((float) boundsRect.left, (float) tabRect.bottom - tab_y0,
											(float) boundsRect.right, (float) tabRect.bottom - tab_y0, p);
		}
		
		ntab = selectedTab;
		
		// A negative or out-of-range selection draws no indicator.
		if (ntab >= 0 && ntab < textRects.length) {
			p.setColor(indicatorColor);
			p.setStrokeWidth(indicatorWidth);
			
			// Lifts the thick stroke so most of it falls inside the tab; indicatorWidth 6 gives s0
			// = 2.
			float s0 = ((float) ((int) Math.ceil( indicatorWidth / 2 ))) - 1f;
			Rect tabRect = tabRects[ntab];
			canvas.drawLine((float) tabRect.left, (float) tabRect.bottom
					- s0, (float) tabRect.right, (float) tabRect.bottom - s0, p);
		}
		
		p.setTextAlign(Paint.Align.LEFT);
		p.setColor(textColor);
		p.setStyle(Paint.Style.FILL);
		
		p.setTextSize(tabTextSize);
		
		for (ntab = 0; ntab < textRects.length; ntab++) {
			Rect textRect = textRects[ntab];
			Bitmap icon = model.getTabIcon(ntab);
			
			if (null != icon) {
				Rect iconRect = iconRects[ntab];
				canvas.drawBitmap(icon, (float) iconRect.left, (float) iconRect.top, p);
			}
			
			String text = model.getTabText(ntab);
			// Each text is drawn with its baseline at its laid-out rect's bottom.
			canvas.drawText(text, (float) textRect.left, textRect.bottom, p);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// These locals shadow the fields; this.contentWidth and this.contentHeight below are the
		// natural sizes from layoutContent.
		int contentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		int contentHeight = View.MeasureSpec.getSize(heightMeasureSpec);
		
		int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
		
		boundsRect.left = 0;
		boundsRect.top = 0;
		boundsRect.right = contentWidth;
		boundsRect.bottom = contentHeight;
		
		// contentRect is the spec size minus padding, and layoutContent places the tabs inside it.
		contentRect.left = boundsRect.left + getPaddingLeft();
		contentRect.top = boundsRect.top + getPaddingTop();
		contentRect.right = boundsRect.right - getPaddingRight();
		contentRect.bottom = boundsRect.bottom - getPaddingBottom();
		
		if (heightMode == MeasureSpec.EXACTLY) {
			exactHeight = true;			
		}
				
		layoutContent();
		
		// Only modes 0 and 1 have a natural width; mode 2 keeps the spec width because its tabs
		// fill contentRect. Example: AT_MOST 500 with tabs needing 320 measures 320, and the
		// changed width triggers a second layout so that centring and right alignment use the
		// final width.
		if (tabMode == 0 || 
		    tabMode == 1) {

			if (widthMode != MeasureSpec.EXACTLY) {
				if (widthMode == MeasureSpec.AT_MOST) {
					if (contentWidth > this.contentWidth) {
						contentWidth = this.contentWidth;
					}
				} else {
					contentWidth = this.contentWidth;
				}
			}
			
			if (contentWidth != boundsRect.right) {
				boundsRect.right = contentWidth;
				contentRect.right = boundsRect.right - getPaddingRight();
				layoutContent();
			}
			
		}
		
		// AT_MOST caps the spec size at the natural height, and UNSPECIFIED takes the natural
		// height as it is.
		if (heightMode != MeasureSpec.EXACTLY) {
			if (heightMode == MeasureSpec.AT_MOST) {
				if (contentHeight > this.contentHeight) {
					contentHeight = this.contentHeight;
				}
			} else {
				contentHeight = this.contentHeight;
			}
		}
		
		setMeasuredDimension(contentWidth, contentHeight);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		
		switch (e.getAction()) {
			// Records which tab was hit; a press outside every tab still returns true, which keeps
			// the rest of this gesture coming to the view.
			case MotionEvent.ACTION_DOWN: {
				int ex = (int) e.getX();
				int ey = (int) e.getY();
				pressedTab = -1;
				
				for (int ntab = 0; ntab < tabRects.length; ntab++) {
					Rect tabRect = tabRects[ntab];
					if (tabRect.contains(ex, ey)) {
						pressedTab = ntab;
						break;
					}
				}
				
				if (pressedTab == -1) {
					return true;
				}
				
				break;
			}
			
			// Releasing while a tab other than the selected one is pressed commits it to the model
			// and notifies, then calls the TabListener; releasing on the selected tab only clears
			// the press and redraws.
			case MotionEvent.ACTION_UP: {
				if (pressedTab == -1) {
					return false;
				}
				if (model.getSelectedTab() != pressedTab) {
					model.setSelectedTab(pressedTab);
					pressedTab = -1;
					model.notifyListeners();
					
					if (listener != null) {
						listener.onTabSelected(model.getSelectedTab());
					}
					
					return true;
				}
				
				pressedTab = -1;
				
				break;
			}
			
			// Other actions return false and leave pressedTab as it is.
			default: {
				return false;
			}
			
		}
		
		invalidate();
		
		return true;
	}
	
	public void setListener(TabListener src) {
		listener = src;
		
	}
	
	/**
	 * Moves this view's entry from the old model's listeners to the new one's, so it stays listed
	 * only with the current model, then lays out again.
	 */
	public void setModel(TabModel src) {
		model.listeners.remove(this);
		model = src;
		model.listeners.add(this);
		layoutContent();
		invalidate();
	}
	
	/**
	 * An equal index does nothing; a change notifies the model but never calls the TabListener.
	 */
	public void setTab(int ntab) {
		if (model.getSelectedTab() != ntab) {
			model.setSelectedTab(ntab);
			model.notifyListeners();
		}
	}
	
}
