/*
 * Holds three rectangles and applies scroll, zoom and clamp arithmetic to viewRect in data units;
 * drawing and mapping to pixels are left to the owner. Scrolling offsets the view and then clamps
 * it against dataRect, allowing an overshoot, while zooming rescales the width around a focus
 * point and clamps with no overshoot. The move methods call no hook themselves; notifyChanged is
 * the route to isAutoScroll and then onRangeChanged.
 */
package com.dev.biorower.views.scroll;

import android.graphics.RectF;

/**
 * Scroll and zoom state of a chart. dataRect is the extent of the data and viewRect the part of it
 * that is shown, both in data units with top as the smaller y; screenRect is the plot area in
 * pixels, set by the view's layout. ScrollHelper moves viewRect inside dataRect and reports every
 * change through the hooks, which owners override.
 */
public class ScrollBounds {

	public final RectF dataRect;
	public final RectF viewRect;
	public final RectF screenRect;

	public ScrollBounds(float dataXmin, float dataXmax, float dataYmin, float dataYmax,
			float initXmin, float initXmax, float initYmin, float initYmax) {
		// RectF takes left, top, right and bottom, so the y minimum becomes top, keeping top the
		// smaller y.
		dataRect = new RectF(dataXmin, dataYmin, dataXmax, dataYmax);
		viewRect = new RectF(initXmin, initYmin, initXmax, initYmax);
		// Stays empty until layout sets it, which keeps isDirty true until then.
		screenRect = new RectF();
	}

	/**
	 * Called after every scroll or zoom step, before onRangeChanged. An owner that refreshes
	 * itself and notifies its listeners here returns true, and onRangeChanged is then skipped.
	 */
	public boolean isAutoScroll() {
		return false;
	}

	/**
	 * Called when a touch scroll or fling has come to rest, so the owner can snap the view to its
	 * own grid.
	 */
	public void onReset() {
	}

	/**
	 * Called when viewRect has been moved or resized.
	 */
	public void onRangeChanged() {
	}

	/**
	 * True while the geometry cannot be mapped yet: no plot area in pixels or an empty view.
	 */
	public boolean isDirty() {
		return screenRect.width() <= 0 || screenRect.height() <= 0
				|| viewRect.width() <= 0 || viewRect.height() <= 0;
	}

	public boolean canScrollX() {
		// Equal widths mean all the data is shown and there is nothing to scroll.
		return viewRect.width() < dataRect.width();
	}

	public boolean canScrollY() {
		return viewRect.height() < dataRect.height();
	}

	/**
	 * Tells the owner that the view has changed.
	 */
	public void notifyChanged() {
		if (!isAutoScroll())
			onRangeChanged();
	}

	/**
	 * Moves the view horizontally; it stays inside the data, or at most overshoot units past an
	 * edge.
	 */
	public void scrollX(float dx, float overshoot) {
		viewRect.offset(dx, 0);
		constrainX(overshoot);
	}

	public void scrollY(float dy, float overshoot) {
		viewRect.offset(0, dy);
		constrainY(overshoot);
	}

	public void constrainX(float overshoot) {
		// Only the position changes; offsetTo keeps the width.
		viewRect.offsetTo(clamp(viewRect.left, viewRect.width(), dataRect.left, dataRect.right, overshoot), viewRect.top);
	}

	public void constrainY(float overshoot) {
		viewRect.offsetTo(viewRect.left, clamp(viewRect.top, viewRect.height(), dataRect.top, dataRect.bottom, overshoot));
	}

	/**
	 * Divides the view width by factor around focusX (data units). The width stays between
	 * dataRect.width() / maxZoom and dataRect.width(), and the view inside the data.
	 */
	public void zoomX(float factor, float focusX, float maxZoom) {
		float full = dataRect.width();
		// The current width divided by factor, kept within full / maxZoom..full: with full 100,
		// maxZoom 10 and width 40, factor 2 gives 20, and factor 10 stops at 10.
		float width = Math.max(full / maxZoom, Math.min(full, viewRect.width() / factor));
		// ratio is where the focus sits across the old view, 0 at the left and 1 at the right, and
		// it is kept so the focus stays at the same screen spot: view 0..40 with focus 10 gives
		// ratio 0.25, and a new width of 20 gives 5..25.
		float ratio = (focusX - viewRect.left) / viewRect.width();
		viewRect.left = focusX - ratio * width;
		viewRect.right = viewRect.left + width;
		// Zooming uses no overshoot, so a zoom near an edge pulls the view back inside the data.
		constrainX(0);
	}

	/**
	 * How far the view lies past the data edges: negative past the start, positive past the end.
	 */
	public float overshootX() {
		// With data 0..100, view -5..35 gives -5 and view 80..110 gives 10.
		if (viewRect.left < dataRect.left)
			return viewRect.left - dataRect.left;
		return viewRect.right > dataRect.right ? viewRect.right - dataRect.right : 0;
	}

	public float overshootY() {
		if (viewRect.top < dataRect.top)
			return viewRect.top - dataRect.top;
		return viewRect.bottom > dataRect.bottom ? viewRect.bottom - dataRect.bottom : 0;
	}

	private static float clamp(float start, float size, float min, float max, float overshoot) {
		// A view as large as the range or larger is pinned to min, whatever the overshoot.
		if (size >= max - min)
			return min;
		// With min 0, max 100, size 40 and overshoot 5, start -8 becomes -5 and start 70 becomes
		// 65.
		if (start < min - overshoot)
			return min - overshoot;
		if (start + size > max + overshoot)
			return max + overshoot - size;
		return start;
	}
}
