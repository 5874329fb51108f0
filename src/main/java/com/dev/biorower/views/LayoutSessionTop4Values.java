/*
 * Arranges exactly eight child views into four equal-width columns, each split into an upper and a
 * lower cell, and draws a horizontal line along the bottom edge over the children. onMeasure
 * computes the column rectangles and the eight cell rectangles, then measures each child exactly
 * to its cell. onLayout later places the children at those same rectangles, so measuring must run
 * before layout. Touch handling reuses the column rectangles: a press remembers the column that
 * was hit, and the release reports that column's lower child to clickListener. With any child
 * count other than eight, this class neither measures nor positions the children.
 */
package com.dev.biorower.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import com.dev.biorower.Styleables;

public class LayoutSessionTop4Values extends ViewGroup {
	/**
	 * Gap between adjacent columns in pixels, rounded up from the styled dimension; three of these
	 * gaps separate the four columns.
	 */
	protected int horizontalGap;
	/**
	 * Used both as the margin above and below the content block and as the inset of each cell from
	 * its column's left and right edges.
	 */
	protected int verticalGap;
	protected float strokeWidth;
	protected int lineColor;

	/**
	 * One rectangle per column, spanning the full measured height; also used for hit-testing taps.
	 */
	protected Rect[] slotRects;
	/**
	 * Two rectangles per column: even indices are upper cells and odd indices are lower cells,
	 * matching child order 0 to 7.
	 */
	protected Rect[] cellRects;

	/**
	 * Column hit by the last ACTION_DOWN, or -1 when none; ACTION_UP consumes it and resets it.
	 */
	protected int pressedIndex;

	public LayoutSessionTop4Values(Context context) {
		this(context, null);
	}
	public LayoutSessionTop4Values(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public LayoutSessionTop4Values(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		pressedIndex = -1;
		clickListener = null;

		// Rectangles are allocated once here and mutated in place on every measure pass, so
		// onLayout and touch handling read the latest geometry.
		initRects();

		// Attribute indices are positions in Styleables.LayoutSessionRower; the defaults are 6 px
		// gaps, a 1 px stroke and opaque white lines.
		TypedArray a = getContext().obtainStyledAttributes(attrs, Styleables.LayoutSessionRower);
		horizontalGap = (int)Math.ceil(a.getDimension(4, 6f));
		verticalGap = (int)Math.ceil(a.getDimension(3, 6f));
		Math.ceil(a.getDimension(2, 0f));
		strokeWidth = a.getDimension(1, 1f);
		lineColor = a.getColor(0, 0xFFFFFFFF);
		a.recycle();
	}

	private void initRects() {
		slotRects = new Rect[4];
		for (int slot = 0; slot < 4; ++slot) {
			slotRects[slot] = new Rect();
		}

		cellRects = new Rect[8];
		for (int cell = 0; cell < 8; ++cell) {
			cellRects[cell] = new Rect();
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(lineColor);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(strokeWidth);

		if (slotRects.length > 1) {
			float width = getWidth();
			// slotRects[0].bottom equals the full measured height, so the line runs along the
			// bottom edge, and the half-pixel offset keeps it inside the view.
			float y = (float)slotRects[0].bottom - 0.5f;
			canvas.drawLine(0, y, width, y, paint);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childCount = getChildCount();
		// Relies on cellRects filled by onMeasure.
		if (childCount == 8) {
			for (int cell = 0; cell < childCount; ++cell) {
				Rect position = cellRects[cell];
				getChildAt(cell).layout(
					position.left,
					position.top,
					position.right,
					position.bottom);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int childCount = getChildCount();
		if (childCount == 8) {
			int paddingH = 0;
			int freeWidth = View.MeasureSpec.getSize(widthMeasureSpec);
			// Example: freeWidth 1000 and horizontalGap 6 give slotWidth floor(982/4) = 245 and
			// used width 980+18 = 998, leaving 2 px, so leftAlign is 1.
			float slotWidth = (int)Math.floor((freeWidth - paddingH * 2 - horizontalGap * 3) / 4f);// 3 Gaps
			int edges = (int)Math.ceil(slotWidth * 4f) + paddingH * 2 + horizontalGap * 3;// 4 Slots
			int remainingRightSided = freeWidth - edges;
			int leftAlign = remainingRightSided / 2;
			int freeHeight = View.MeasureSpec.getSize(heightMeasureSpec);
			// Content height is divided into 3.9 units (1.2 for the upper cell plus 2.7 for the
			// lower), with verticalGap above and below, and leftover pixels are split to centre
			// the block. Example: freeHeight 400 and verticalGap 6 give a unit of 99 and a used
			// height of 387+12 = 399, so topAlign is 0.
			float contentHeight = (int)Math.floor((freeHeight - verticalGap * 2) / 3.8999999999999999f);
			edges = (int)Math.ceil(contentHeight * 3.8999999999999999f) + verticalGap * 2;
			remainingRightSided = freeHeight - edges;
			int topAlign = remainingRightSided / 2;
			// The multiplier is zero, so the lower cell starts directly at the upper cell's
			// bottom.
			int verticalVerticalGap = (int)Math.floor(0f * contentHeight);

			// Columns span from y 0 to the full height; only the cells are shifted by topAlign.
			Rect slot = slotRects[0];
			slot.left = paddingH + leftAlign;
			slot.right = slot.left + (int)Math.floor(slotWidth * 1f);
			slot.top = 0;
			slot.bottom = slot.top + freeHeight;

			slot = slotRects[1];
			slot.left = slotRects[0].right + horizontalGap;
			slot.right = slot.left + (int)Math.floor(slotWidth * 1f);
			slot.top = slotRects[0].top;
			slot.bottom = slotRects[0].bottom;

			slot = slotRects[2];
			slot.left = slotRects[1].right + horizontalGap;
			slot.right = slot.left + (int)Math.floor(slotWidth * 1f);
			slot.top = slotRects[0].top;
			slot.bottom = slotRects[0].bottom;

			slot = slotRects[3];
			slot.left = slotRects[2].right + horizontalGap;
			// The last column ends at the mirrored right margin, which absorbs rounding; in the
			// 1000 px example the columns are 1-246, 252-497, 503-748 and 754-999.
			slot.right = freeWidth - paddingH - leftAlign;
			slot.top = slotRects[0].top;
			slot.bottom = slotRects[0].bottom;

			// upper cell
			cellRects[0].left = cellRects[1].left = slotRects[0].left + verticalGap;
			cellRects[0].right = cellRects[1].right = slotRects[0].right - verticalGap;
			// Example: topAlign 0, verticalGap 6 and unit 99 give an upper cell from y 6 to 124
			// and a lower cell from 124 to 391.
			cellRects[0].top = slotRects[0].top + topAlign + verticalGap;
			cellRects[0].bottom = cellRects[0].top + (int)Math.floor(contentHeight * 1.2f);
			// lower cell
			cellRects[1].top = cellRects[0].bottom + verticalVerticalGap;
			cellRects[1].bottom = cellRects[1].top + (int)Math.floor(contentHeight * 2.7f);

			// upper cell
			cellRects[2].left = cellRects[3].left = slotRects[1].left + verticalGap;
			cellRects[2].right = cellRects[3].right = slotRects[1].right - verticalGap;
			// The other columns copy the vertical bounds of column 0's cells, so both rows line up
			// across all four columns.
			cellRects[2].top = cellRects[0].top;
			cellRects[2].bottom = cellRects[0].bottom;
			// lower cell
			cellRects[3].top = cellRects[1].top;
			cellRects[3].bottom = cellRects[1].bottom;

			// upper cell
			cellRects[4].left = cellRects[5].left = slotRects[2].left + verticalGap;
			cellRects[4].right = cellRects[5].right = slotRects[2].right - verticalGap;
			cellRects[4].top = cellRects[0].top;
			cellRects[4].bottom = cellRects[0].bottom;
			// lower cell
			cellRects[5].top = cellRects[1].top;
			cellRects[5].bottom = cellRects[1].bottom;

			// upper cell
			cellRects[6].left = cellRects[7].left = slotRects[3].left + verticalGap;
			cellRects[6].right = cellRects[7].right = slotRects[3].right - verticalGap;
			cellRects[6].top = cellRects[0].top;
			cellRects[6].bottom = cellRects[0].bottom;
			// lower cell
			cellRects[7].top = cellRects[1].top;
			cellRects[7].bottom = cellRects[1].bottom;

			for (int cell = 0; cell < childCount; ++cell) {
				Rect dims = cellRects[cell];
				View cellView = getChildAt(cell);
				// EXACTLY forces each child to its cell size regardless of its own layout params.
				cellView.measure(
					View.MeasureSpec.makeMeasureSpec(dims.width(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(dims.height(), View.MeasureSpec.EXACTLY)
				);
			}
		}
		// Sets this view's own measured size from the incoming specs; the children were already
		// measured above.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	// a tap on a slot reports the slot's lower child to the click listener
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (clickListener != null) {
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					// A point in a gap between columns leaves the index at -1, so the matching
					// release does nothing.
					int hitIndex = -1;
					for (int slot = 0; slot < 4; ++slot) {
						if (slotRects[slot].contains((int)event.getX(), (int)event.getY())) {
							hitIndex = slot;
							break;
						}
					}
					pressedIndex = hitIndex;
				break;
				case MotionEvent.ACTION_UP:
					int tappedIndex = pressedIndex;
					if (pressedIndex != -1) {
						// Child 2n+1 is the lower cell of column n; for example, column 2 reports
						// child 5. The release position is not checked.
						clickListener.onClick(getChildAt(tappedIndex * 2 + 1));
						pressedIndex = -1;
					}
				break;
			}
			return true;
		}
		return true;
	}

	/**
	 * Set directly by callers; while it is null, touches are not tracked.
	 */
	public View.OnClickListener clickListener = null;

}
