/*
 * Turns touch input into movement of a ScrollBounds. Drags and pinches change its viewRect
 * directly in data units. Flings and spring-backs run on an OverScroller in pixel positions, with
 * x measured from the data start and y from the largest y downward; update converts them back to
 * data units each frame. canScrollX and canScrollY are refreshed from the bounds at every entry
 * point, while dragging and animating record whether a gesture or an animation owns the view. When
 * a gesture ends past an edge, settle springs it back; otherwise settle hands the view to the
 * bounds' onReset.
 */
package com.dev.biorower.views.scroll;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.OverScroller;

/**
 * Touch scrolling, flinging and pinch zooming of a chart view within its ScrollBounds. The view
 * passes its touch events to onTouch, calls update from computeScroll and draw from onDraw.
 */
public class ScrollHelper {

	/**
	 * Touch input is handled only while enabled.
	 */
	public boolean enabled;
	/**
	 * Kept up to date from the bounds: true while the view is smaller than the data on that axis.
	 */
	public boolean canScrollX;
	public boolean canScrollY;
	/**
	 * When the data grows while the view shows its end, the view moves along to the new end.
	 */
	public boolean autoScroll;
	/**
	 * Read at the start of every onScroll and onFling, so a change takes effect from the next
	 * gesture.
	 */
	public final OverScroll overScroll = new OverScroll();
	/**
	 * The narrowest view a pinch can give, as a divisor of the data width.
	 */
	public float maxZoom = 20;

	public static class OverScroll {
		/**
		 * Lets a drag or fling pass the data edges and spring back.
		 */
		public boolean enabled;
		/**
		 * How far past an edge, as a fraction of the view size.
		 */
		public float fraction = 0.2f;
	}

	final View view;
	final OverScroller scroller;
	final GestureDetector gestures;
	final ScaleGestureDetector scaleGestures;
	final Paint paint;
	/**
	 * Pixels per dp, so the scroll bars are three dp thick on any screen.
	 */
	final float density;
	/**
	 * Null until setViewport is called; onTouch, update and draw return early while it is null.
	 */
	ScrollBounds viewport;
	/**
	 * Set by the first onScroll or onScale of a gesture and cleared when the finger lifts; it
	 * blocks autoScroll and keeps the bars drawn.
	 */
	boolean dragging;
	/**
	 * True while the scroller runs a fling or spring-back started here; update clears it when the
	 * scroller finishes and then calls settle.
	 */
	boolean animating;
	/**
	 * dataRect.right at the last update, to see the data grow.
	 */
	float lastDataRight = Float.NaN;

	/**
	 * The detectors only read the viewport when events arrive, so a ScrollHelper can be built
	 * before its bounds exist.
	 */
	public ScrollHelper(View view) {
		this.view = view;
		scroller = new OverScroller(view.getContext());
		gestures = new GestureDetector(view.getContext(), new GestureListener());
		scaleGestures = new ScaleGestureDetector(view.getContext(), new ScaleListener());
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		density = view.getResources().getDisplayMetrics().density;
	}

	/**
	 * Stops any fling and clears gesture state so nothing from the old bounds carries over to the
	 * new ones. lastDataRight goes back to NaN, so autoScroll waits one update before comparing
	 * data ends.
	 */
	public void setViewport(ScrollBounds viewport) {
		this.viewport = viewport;
		scroller.forceFinished(true);
		dragging = false;
		animating = false;
		lastDataRight = Float.NaN;
		refreshFlags();
	}

	public boolean onTouch(MotionEvent ev) {
		if (!enabled || viewport == null)
			return false;
		refreshFlags();

		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			// A touch stops a running fling where it is.
			scroller.forceFinished(true);
			animating = false;
		}

		boolean handled = scaleGestures.onTouchEvent(ev);
		// The gesture detector is called before the ||, so it sees every event even when the scale
		// detector has already handled it.
		handled = gestures.onTouchEvent(ev) || handled;

		// On lift or cancel the drag ends and the parent may intercept again. onFling runs inside
		// gestures.onTouchEvent above, so a fling has already set animating by this point, and
		// settle is left to update when the fling ends.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			boolean wasDragging = dragging;
			dragging = false;
			allowParentIntercept(true);
			if (!animating && wasDragging)
				settle();
		}
		return handled;
	}

	/**
	 * Advances a running fling or spring-back, and follows growing data when autoScroll is set.
	 */
	public void update() {
		if (viewport == null)
			return;
		refreshFlags();
		RectF data = viewport.dataRect;
		RectF visible = viewport.viewRect;

		// While the scroller runs, x becomes data.left + currX/ppx, and viewRect.bottom is placed
		// currY/ppy below data.bottom. For example, currX 200 at 20 px per unit puts the view's
		// left edge 10 units after data.left.
		if (scroller.computeScrollOffset()) {
			float ppx = pixelsPerUnitX();
			float ppy = pixelsPerUnitY();
			if (canScrollX && ppx > 0)
				visible.offsetTo(data.left + scroller.getCurrX() / ppx, visible.top);
			if (canScrollY && ppy > 0)
				visible.offsetTo(visible.left, data.bottom - scroller.getCurrY() / ppy - visible.height());
			viewport.notifyChanged();
			view.postInvalidateOnAnimation();
		} else if (animating) {
			animating = false;
			settle();
		} else if (autoScroll && !dragging && data.right > lastDataRight
				&& visible.right >= lastDataRight && visible.right < data.right) {
			visible.offset(data.right - visible.right, 0);
			viewport.notifyChanged();
			view.invalidate();
		}
		// Recorded on every call, including during a drag, so data that grows while the user drags
		// is not chased afterwards.
		lastDataRight = data.right;
	}

	/**
	 * Draws the scroll position bars while the view moves, and shades the part of the plot that
	 * lies past a data edge.
	 */
	public void draw(Canvas canvas) {
		// Nothing is drawn while the view is at rest, so the bars show only during a drag, pinch,
		// fling or spring-back.
		if (!enabled || viewport == null || !(dragging || animating))
			return;
		RectF screen = viewport.screenRect;
		RectF data = viewport.dataRect;
		RectF visible = viewport.viewRect;
		float thickness = 3 * density;

		paint.setColor(0x80FFFFFF);
		// The bar spans the view's share of the data, mapped onto the screen. With data 0..100,
		// view 25..75 and a 400 px screen starting at 0, it runs from 100 to 300 px. It is clamped
		// to the screen while the view is past an edge.
		if (canScrollX && data.width() > 0) {
			float left = screen.left + (visible.left - data.left) / data.width() * screen.width();
			float right = left + visible.width() / data.width() * screen.width();
			canvas.drawRect(Math.max(left, screen.left), screen.bottom - thickness,
					Math.min(right, screen.right), screen.bottom, paint);
		}
		// Measured from the top, because data.bottom is the largest y: the gap from data.bottom to
		// visible.bottom gives the bar's top.
		if (canScrollY && data.height() > 0) {
			float top = screen.top + (data.bottom - visible.bottom) / data.height() * screen.height();
			float bottom = top + visible.height() / data.height() * screen.height();
			canvas.drawRect(screen.right - thickness, Math.max(top, screen.top),
					screen.right, Math.min(bottom, screen.bottom), paint);
		}

		paint.setColor(0x30FFFFFF);
		// The overshoot in data units times pixels per unit gives the strip's width in pixels. A
		// negative overshoot is shaded at the left edge, a positive one at the right.
		float overX = canScrollX ? viewport.overshootX() * pixelsPerUnitX() : 0;
		if (overX < 0)
			canvas.drawRect(screen.left, screen.top, screen.left - overX, screen.bottom, paint);
		else if (overX > 0)
			canvas.drawRect(screen.right - overX, screen.top, screen.right, screen.bottom, paint);
		// A negative y overshoot is shaded at the bottom of the screen, a positive one at the top.
		float overY = canScrollY ? viewport.overshootY() * pixelsPerUnitY() : 0;
		if (overY < 0)
			canvas.drawRect(screen.left, screen.bottom + overY, screen.right, screen.bottom, paint);
		else if (overY > 0)
			canvas.drawRect(screen.left, screen.top, screen.right, screen.top + overY, paint);
	}

	void refreshFlags() {
		canScrollX = viewport != null && viewport.canScrollX();
		canScrollY = viewport != null && viewport.canScrollY();
	}

	/**
	 * Returns zero when the view has no width, and callers then skip their x step rather than
	 * divide by it. For example, a 600 px screen over a 30 unit view gives 20.
	 */
	float pixelsPerUnitX() {
		float w = viewport.viewRect.width();
		return w > 0 ? viewport.screenRect.width() / w : 0;
	}

	float pixelsPerUnitY() {
		float h = viewport.viewRect.height();
		return h > 0 ? viewport.screenRect.height() / h : 0;
	}

	/**
	 * Scroll positions in pixels: x from the data start, y from the data top (the largest y).
	 */
	int positionX() {
		return !canScrollX ? 0 : Math.round((viewport.viewRect.left - viewport.dataRect.left) * pixelsPerUnitX());
	}

	int positionY() {
		return !canScrollY ? 0 : Math.round((viewport.dataRect.bottom - viewport.viewRect.bottom) * pixelsPerUnitY());
	}

	/**
	 * The largest scroll position. Data 100 units wide, a view 30 units wide and 20 px per unit
	 * give 70 × 20 = 1400 px; it is zero when x cannot scroll.
	 */
	int rangeX() {
		return canScrollX ? Math.round((viewport.dataRect.width() - viewport.viewRect.width()) * pixelsPerUnitX()) : 0;
	}

	int rangeY() {
		return canScrollY ? Math.round((viewport.dataRect.height() - viewport.viewRect.height()) * pixelsPerUnitY()) : 0;
	}

	/**
	 * Ends a gesture: springs back from past an edge, or else lets the owner snap the view.
	 */
	void settle() {
		// springBack is tried only when the bounds report an overshoot on a scrollable axis. It
		// returns false when the position already lies inside 0..range, and the view then goes to
		// onReset.
		if (((canScrollX && viewport.overshootX() != 0) || (canScrollY && viewport.overshootY() != 0))
				&& scroller.springBack(positionX(), positionY(), 0, rangeX(), 0, rangeY())) {
			animating = true;
			view.postInvalidateOnAnimation();
			return;
		}
		viewport.onReset();
		view.invalidate();
	}

	/**
	 * Keeps the parent from taking the touch stream while a drag or pinch is under way; onTouch
	 * gives it back on lift or cancel.
	 */
	void allowParentIntercept(boolean allow) {
		ViewParent parent = view.getParent();
		if (parent != null)
			parent.requestDisallowInterceptTouchEvent(!allow);
	}

	class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Ignored during a pinch, so one gesture does not both zoom and pan.
			if (scaleGestures.isInProgress() || !(canScrollX || canScrollY))
				return false;
			dragging = true;
			allowParentIntercept(false);
			float ppx = pixelsPerUnitX();
			float ppy = pixelsPerUnitY();
			// Pixel distances become data units when divided by pixels per unit, and the
			// overscroll allowance is a fraction of the view size in the same units. y is negated
			// because screen y grows downward while data y grows upward.
			if (canScrollX && ppx > 0)
				viewport.scrollX(distanceX / ppx, overScroll.enabled ? overScroll.fraction * viewport.viewRect.width() : 0);
			if (canScrollY && ppy > 0)
				viewport.scrollY(-distanceY / ppy, overScroll.enabled ? overScroll.fraction * viewport.viewRect.height() : 0);
			viewport.notifyChanged();
			view.invalidate();
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (!(canScrollX || canScrollY))
				return false;
			// The same overscroll fraction, here in screen pixels because the scroller works in
			// pixels. Velocities are negated because the scroll position grows as the content
			// moves against the finger.
			int overX = overScroll.enabled ? Math.round(overScroll.fraction * viewport.screenRect.width()) : 0;
			int overY = overScroll.enabled ? Math.round(overScroll.fraction * viewport.screenRect.height()) : 0;
			scroller.fling(positionX(), positionY(),
					canScrollX ? -Math.round(velocityX) : 0, canScrollY ? -Math.round(velocityY) : 0,
					0, rangeX(), 0, rangeY(), canScrollX ? overX : 0, canScrollY ? overY : 0);
			animating = true;
			view.postInvalidateOnAnimation();
			return true;
		}
	}

	class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float ppx = pixelsPerUnitX();
			if (ppx <= 0 || viewport.dataRect.width() <= 0)
				return false;
			// Converts the pinch focus from screen pixels to a data x. With screen.left 0, view
			// left 50 and 20 px per unit, a focus at 200 px is x 60. Only x is zoomed, with
			// maxZoom as the limit.
			float focusX = viewport.viewRect.left + (detector.getFocusX() - viewport.screenRect.left) / ppx;
			viewport.zoomX(detector.getScaleFactor(), focusX, maxZoom);
			dragging = true;
			allowParentIntercept(false);
			viewport.notifyChanged();
			view.invalidate();
			return true;
		}
	}
}
