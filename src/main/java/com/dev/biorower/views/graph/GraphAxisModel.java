/*
 * Maps grid and point indices of a graph onto a ScrollBounds viewport and its screen rectangle,
 * and supplies labels, counts, colours and series data through overridable methods with fixed
 * defaults. Coordinates go from an index to a 0..1 data fraction, then to a viewport fraction by
 * subtracting viewRect's left or top and dividing by its width or height, then to pixels inside
 * screenRect. The range methods turn the viewport back into index ranges, with start and end both
 * -1 meaning nothing visible. ScrollBounds callbacks are forwarded to this model, and range
 * changes reach registered ViewportListeners as bit masks.
 */
package com.dev.biorower.views.graph;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.dev.biorower.util.IntRange;
import com.dev.biorower.util.ListenerList;
import com.dev.biorower.views.scroll.ScrollBounds;

public class GraphAxisModel {

	protected ViewportListeners listeners;
	
	public ScrollBounds viewport;
	
	public GraphAxisModel() {
		// Default model: data area and initial view both span 0..1 on each axis.
		this(0, 1, 0, 1);
	}
	
	public GraphAxisModel(float dataXmin, float dataXmax,
			float dataYmin, float dataYmax) {
		// The whole data area starts visible.
		this(dataXmin, dataXmax, dataYmin, dataYmax,
				dataXmin, dataXmax, dataYmin, dataYmax);
	}
	
	public GraphAxisModel(float dataXmin, float dataXmax,
			float dataYmin, float dataYmax,
			float initialXmin, float initialXmax,
			float initialYmin, float initialYmax) {
		// The anonymous ScrollBounds subclass forwards its auto-scroll, reset and range-change
		// callbacks to this model, so subclasses customise them by overriding the model's methods
		// rather than ScrollBounds.
		viewport = new ScrollBounds(dataXmin, dataXmax, dataYmin, dataYmax,
				initialXmin, initialXmax, initialYmin, initialYmax) {
			@Override
			public boolean isAutoScroll() {
				return GraphAxisModel.this.isAutoScroll();
			}
			@Override
			public void onReset() {
				GraphAxisModel.this.onReset();
			}
			@Override
			public void onRangeChanged() {
				notifyRangeChanged();
			}
		};
		
		listeners = new ViewportListeners();
	}
	
	public int getStyleIndex(int seriesId) {
		// Series in the first half of the y label columns get style 1, the rest style 2; with the
		// default single column, series 0 gets 1 (0 < 1) and series 1 gets 2 (2 is not below 1).
		return seriesId * 2 < getYSeriesCount() ? 1 : 2;
	}
	
	public float getXPosition(int xIndex) {
		return getXFraction(xIndex);
	}
	
	/* Range */
	
	public boolean isAutoScroll() {
		return false;
	}
	
	/**
	 * Sets the visible width, clamped to the data width, keeping either the
	 * left or the right edge in place and staying inside the data bounds.
	 */
	public void setViewportWidth(float width, boolean keepLeft) {
		if (width > viewport.dataRect.width())
			width = viewport.dataRect.width();
		
		if (keepLeft) {
			float left = viewport.viewRect.left;
			float max = viewport.dataRect.right;
			
			// Example: data 0..1, view left 0.7, width 0.5: 1.2 passes the data edge, so right
			// becomes 1 and left 0.5. No listener is notified by this method.
			if (left + width <= max) {
				viewport.viewRect.right = left + width;
			} else {
				viewport.viewRect.right = max;
				viewport.viewRect.left = viewport.viewRect.right - width;
			}
		} else {
			float right = viewport.viewRect.right;
			float min = viewport.dataRect.left;
			
			if (right - width >= min) {
				viewport.viewRect.left = right - width;
			} else {
				viewport.viewRect.left = min;
				viewport.viewRect.right = viewport.viewRect.left + width;
			}
		}
	}
	
	/* Listeners */
	
	public void onReset() {}

	/* General data */
	
	public float getXFraction(int xIndex) {
		// With the default 11 points, index 5 gives 5 / 10 = 0.5.
		return (float) xIndex / (getXCount() - 1);
	}

	public float getViewportXFraction(int xIndex) {
		// Example: fraction 0.5 with the view spanning 0.25..0.75 gives (0.5 - 0.25) / 0.5 = 0.5,
		// the middle of the screen.
		return (getXFraction(xIndex) - viewport.viewRect.left) / viewport.viewRect.width();
	}

	public float getViewportXPosition(int xIndex) {
		return (getXPosition(xIndex) - viewport.viewRect.left) / viewport.viewRect.width();
	}

	public float getOffsetX(int xIndex) {
		return 0;
	}
	
	public float getStepX(int seriesId, int yCount, int xIndex) {
		return (float) xIndex / (getGridCount(seriesId, yCount) - 1);
	}
	
	public int getGridCount(int seriesId, int groupCount) {
		// Default grid size shared by getStepX, getMirroredX and computeVisibleX.
		return 11;
	}
	
	public float normalizeX(int seriesId, int yCount, int xIndex) {
		return (getStepX(seriesId, yCount, xIndex) - viewport.viewRect.left) / viewport.viewRect.width();
	}
	
	public float normalizeY(int seriesId, int yCount, int xIndex) {
		// The y value comes from getMirroredX, not from series data.
		return (getMirroredX(seriesId, yCount, xIndex) - viewport.viewRect.top) / viewport.viewRect.height();
	}
	
	public float getMirroredX(int seriesId, int yCount, int xIndex) {
		int maxIndex = getGridCount(seriesId, yCount) - 1;
		// Indices past the middle are reflected: with 11 grid points maxIndex is 10, so index 7
		// becomes 3 and yields 0.3, peaking at index 5.
		int index = xIndex > maxIndex / 2 ? maxIndex - xIndex : xIndex;
		return ((float) index ) / maxIndex;
	}

	public void normalizePoint(int seriesId, int yCount, int xIndex, PointF point) {
		point.x = normalizeX(seriesId, yCount, xIndex);
		point.y = normalizeY(seriesId, yCount, xIndex);
	}

	public void mapPoint(int seriesId, int yCount, int xIndex, PointF point) {
		normalizePoint(seriesId, yCount, xIndex, point);

		point.x = viewport.screenRect.left + point.x * (viewport.screenRect.right - viewport.screenRect.left);
		// y is flipped here: fraction 0 lands on screenRect.bottom, so larger values draw higher.
		point.y = viewport.screenRect.bottom - point.y * (viewport.screenRect.bottom - viewport.screenRect.top);
	}

	public float getRelativeBarWidth(int seriesId, int yCount, int xIndex) {
		return labelSpacing(seriesId, yCount, xIndex) / viewport.viewRect.width();
	}

	/* Axes */
	
	public String getXAxisLabel() {
		return "X Axis Label";
	}
	
	/**
	 * Label of data point pointIndex, for the getPointCount() point labels.
	 */
	public String getXLabel(int pointIndex) {
		return String.valueOf(pointIndex);
	}
	
	public int getXCount() {
		return 11;
	}

	public int getXGridCount(int seriesId, int yCount) {
		return getGridCount(seriesId, yCount);
	}
	
	public float normalizeX(int xIndex) {
		return (getOffsetX(xIndex) - viewport.viewRect.left) / viewport.viewRect.width();
	}
	
	public void normalizePoint(int xIndex, PointF point) {
		point.x = normalizeX(xIndex);
		point.y = normalizeY(xIndex);
	}
	
	public void mapPoint(int xIndex, PointF point) {
		normalizePoint(xIndex, point);

		point.x = viewport.screenRect.left + point.x * (viewport.screenRect.right - viewport.screenRect.left);
		// Unlike the series overload, y grows downward from screenRect.top here.
		point.y = viewport.screenRect.top + point.y * (viewport.screenRect.bottom - viewport.screenRect.top);
	}
	
	public String formatXValue(int value) { // int not float
		// Example: value 5 with 11 points gives "0.5"; String.format uses the default locale, so
		// the decimal separator may be a comma.
		return String.format("%.1f", (float) value / (getXCount() - 1));
	}

	public float labelSpacing(int seriesId, int yCount, int xIndex) {
		return 10;
	}
	
	public void computeFullRange(IntRange r) {
		// No points gives -1..-1; five points give 0..4.
		r.end = getPointCount() - 1;
		r.start = r.end >= 0 ? 0 : -1;
	}

	/**
	 * Visibility
	 */
	
	public void computeXRange(IntRange r) {
		float step = viewport.dataRect.width() / (getXCount() - 1);
		// ceil and floor keep only ticks fully inside the view: data 0..1 with 11 ticks has step
		// 0.1, so a view of 0.25..0.72 yields 3..7.
		r.start = (int) Math.ceil((viewport.viewRect.left - viewport.dataRect.left) / step);
		r.end = (int) Math.floor((viewport.viewRect.right - viewport.dataRect.left) / step);
		
		// A view lying between two ticks, such as 0.21..0.29, gives start 3 and end 2, reported as
		// -1,-1.
		if (r.start > r.end) {
			r.start = -1;
			r.end = -1;
		}
	}
	
	/**
	 * Same as computeXRange() but uses getXTickCount() instead of getXCount().
	 */
	
	public void computeXRangeRelative(IntRange r) {
		float step = viewport.dataRect.width() / (getXTickCount() - 1);
		r.start = (int) Math.ceil((viewport.viewRect.left - viewport.dataRect.left) / step);
		r.end = (int) Math.floor((viewport.viewRect.right - viewport.dataRect.left) / step);
		
		if (r.start > r.end) {
			r.start = -1;
			r.end = -1;
		}
	}
	
	public int getXTickCount() {
		return getXCount();
	}
	
	/* Y-Axes */
	
	public String getYAxisLabel() {
		return "Y Axis Label";
	}
	
	public int getYTickCount() {
		return getYCountAt(0);
	}
	
	public float getViewportY(int yIndex) {
		return (getYFraction(yIndex) - viewport.viewRect.top) / viewport.viewRect.height();
	}
	
	public float getYFraction(int yIndex) {
		return getYStep(0, yIndex);
	}

	public int getYCountAt(int seriesId) {
		return 11;
	}
	
	public float normalizeY(int yIndex) {
		return (getOffsetY(yIndex) - viewport.viewRect.top) / viewport.viewRect.height();
	}
	
	public String formatYLabel(int seriesId, int value) {
		return String.format("%.1f", (float) value / (getYCountAt(seriesId) - 1));
	}
	
	public void computeYRange(IntRange r) {
		// Same rounding as computeXRange, over the data height and getYTickCount() ticks.
		float step = viewport.dataRect.height() / (getYTickCount() - 1);

		r.start = (int) Math.ceil((viewport.viewRect.top - viewport.dataRect.top) / step);
		r.end = (int) Math.floor((viewport.viewRect.bottom - viewport.dataRect.top) / step);
		
		if (r.start > r.end) {
			r.start = -1;
			r.end = -1;
		}
	}
	
	public float getOffsetY(int yIndex) {
		return 0;
	}
	
	public float getYStep(int seriesId, int yIndex) {
		return (float) yIndex / (getYCountAt(seriesId) - 1);
	}
	
	public float normalizeY(int seriesId, int yIndex) {
		return (getYStep(seriesId, yIndex) - viewport.viewRect.top) / viewport.viewRect.height();
	}
	
	/* Series data */
	
	public int getGroupCount() {
		return 1;
	}
	
	public String getSeriesLabel(int seriesId) {
		return String.valueOf(seriesId);
	}
	
	public int getYSeriesCount() {
		return 1;
	}
	
	/**
	 * Number of series drawn; getYSeriesCount is the number of y label columns.
	 */
	public int getSeriesCount() {
		return 1;
	}
	
	public boolean isSeriesVisible(int seriesId) {
		return false;
	}
	
	public int getSeriesPerGroup(int seriesId) {
		return 1;
	}
	
	public int getSeriesLength(int seriesId) {
		return 0;
	}
	
	public int getSeriesColor(int seriesId, int groupId) {
		return 0xFFFF7F00;
	}

	public int getSeriesOffset(int groupId) {
		return 0;
	}
	
	public int getPointCount() {
		return 0;
	}
	
	/* Drawing hooks (optional) */
	
	public void onDrawTickLine(int index, Paint p) {}
	
	public void onDrawTickLabel(int index, Paint p) {}
	
	public boolean onCustomDraw(int index, GraphStyle style, Context ctx) {
		return false;
	}
	
	public void computeVisibleY(int groupId, IntRange r) {
		// Same as computeYRange, but the tick count comes from the given group's y count.
		float step = viewport.dataRect.height() / (getYCountAt(groupId) - 1);
	
		r.start = (int) Math.ceil((viewport.viewRect.top - viewport.dataRect.top) / step);
		r.end = (int) Math.floor((viewport.viewRect.bottom - viewport.dataRect.top) / step);
		
		if (r.start > r.end) {
			r.start = -1;
			r.end = -1;
		}
	}
	
	public void computeVisibleX(int seriesId, int yCount, IntRange r) {
		int maxIndex = getGridCount(seriesId, yCount) - 1;
		
		if (maxIndex >= 0) {
			float step = viewport.dataRect.width() / maxIndex;
			// floor and ceil here, the reverse of computeXRange, widen the range to include partly
			// visible grid points; only end is clamped, to the last index.
			r.start = (int) Math.floor((viewport.viewRect.left - viewport.dataRect.left) / step);
			r.end = (int) Math.ceil((viewport.viewRect.right - viewport.dataRect.left) / step);
			
			if (r.end > maxIndex)
				r.end = maxIndex;
		} else {
			r.start = r.end = -1;
		}
	}
	
	public void computeBar(int seriesId, int yCount, int xIndex, int numGroups, GraphStyle style, RectF bar) {
		// With no groups the bar rectangle is left unchanged.
		if (numGroups > 0) {
			// Equals screenRect.bottom, the baseline bars grow up from.
			float baseY = viewport.screenRect.top + viewport.screenRect.height(); // always at 0
			PointF pt = new PointF();
			normalizePoint(seriesId, yCount, xIndex, pt);
			pt.x = viewport.screenRect.left + pt.x * viewport.screenRect.width();
			pt.y = baseY - pt.y * viewport.screenRect.height();
			
			float barWidth;
			
			if (style.barWidthRatio >= 0) { // use ratio
				// Example: screen width 400, ratio 0.6 and 2 groups give bars 120 pixels wide; a
				// negative ratio selects the label-spacing width below.
				barWidth = viewport.screenRect.width() * style.barWidthRatio / numGroups;
			} else { // auto
				barWidth = viewport.screenRect.width() * getRelativeBarWidth(seriesId, yCount, xIndex);
			}
			
			// Floor plus 0.5 puts the edges on pixel centres, so strokes along them stay sharp.
			bar.left = (float) Math.floor(pt.x - barWidth / 2) + 0.5f;
			bar.right = bar.left + barWidth;
			bar.top = (float) Math.floor(pt.y) + 0.5f;
			// The bar runs from its top down to the baseline, or has zero height when its top lies
			// at or below it.
			bar.bottom = bar.top + (baseY > bar.top ? baseY - bar.top : 0);
		}
	}
	
	/* Listeners & notifications */

	public void notifyRangeChanged() {
		// ScrollBounds range changes arrive here and are sent as both scroll and scale.
		notifyListeners(ViewportListener.ViewportChangeAll);
	}

	public void notifyViewportChanged() {
		notifyListeners(ViewportListener.ViewportChangeScroll);
	}

	public void notifyScaleChanged() {
		notifyListeners(ViewportListener.ViewportChangeScale);
	}
	
	public void notifyListeners(int changes) {
		listeners.dispatch(changes);
	}
	
	public static interface ViewportListener {
		static final int ViewportChangeScroll = 0x1;
		static final int ViewportChangeScale = 0x2;
		/**
		 * ViewportChangeAll has both bits set, so a listener tests each kind of change with a
		 * bitwise and.
		 */
		static final int ViewportChangeAll = 0x3;
		
		void onViewportChanged(int changes);
	}

	@SuppressWarnings("serial")
	public class ViewportListeners extends ListenerList<ViewportListener> {
		protected void dispatch(int changes) {
			// Listeners run on the calling thread while the lock on listeners is held.
			synchronized (listeners) {
				for (ViewportListener l : listeners)
					l.onViewportChanged(changes);
			}
		}
	}

}
