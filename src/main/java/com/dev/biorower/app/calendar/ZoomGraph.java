/*
 * Plots several value fields of a track point list against sample index, one series per entry, in
 * a zoomable X window. Each entry's value is normalised by its ValueFormat minimum and range into
 * the data height, then multiplied by scale. X tick spacing comes from a ZoomLevelSelector
 * refreshed with the sample count. zoomTo sets the visible window, and fullView tracks whether
 * that window follows the end of the data. setEntries must supply entries before drawing, since
 * several Y axis methods index entries directly.
 */
package com.dev.biorower.app.calendar;

import android.content.Context;
import android.graphics.Color;

import com.dev.biorower.app.workout.TrackPointList;
import com.dev.biorower.form.items.Module;
import com.dev.biorower.form.items.PlainModule;
import com.dev.biorower.form.items.ValueFormat;
import com.dev.biorower.util.IntRange;
import com.dev.biorower.views.graph.GraphAxisModel;
import com.dev.biorower.views.graph.GraphStyle;
import com.dev.biorower.views.graph.ZoomLevel;
import com.dev.biorower.views.graph.ZoomLevelSelector;

public class ZoomGraph extends GraphAxisModel {
	
	/**
	 * Rows are handed to the ZoomLevelSelector; each row's first two numbers continue from the
	 * previous row's, covering 0 up to Integer.MAX_VALUE.
	 */
	public static final ZoomLevel[] zoomLevels = new ZoomLevel[]{ 
	    new ZoomLevel(   0,   10,    10,   1,    1),
	    new ZoomLevel(  10,   20,    20,   2,    2),
	    new ZoomLevel(  20,   50,    50,   5,    5),
	    new ZoomLevel(  50,  100,   100,   5,    5),
	    new ZoomLevel( 100,  200,   200,  20,   20),
	    new ZoomLevel( 200,  500,   500,  50,   25),
	    new ZoomLevel( 500, 1000,  1000, 100,   50),
	    new ZoomLevel(1000, 2000,  2000, 200,  200),
	    new ZoomLevel(2000, 5000,  5000, 500,  250),
	    new ZoomLevel(5000, 10000, 10000, 1000, 500),
	    new ZoomLevel(10000, 20000, 10000,  2000,  2000),
	    new ZoomLevel(20000, 50000, 10000,  5000,  2500),
	    new ZoomLevel(50000, Integer.MAX_VALUE, 10000, 10000,  5000),
	};
	
	public TrackPointList series = null;
	
	public PlainModule[] entries = new PlainModule[0];
	
	/**
	 * Only the first entryCount entries are plotted; a count of 0 makes the series count and the
	 * grid count zero.
	 */
	public int entryCount = 0;
	
	public ZoomGraph() {
		super(0, 0, 0, 100);
		setSeries((TrackPointList)null);
	}

	@Override
	public int getSeriesCount() {
		return entryCount;
	}
	
	@Override
	public int getYSeriesCount() {
		return entryCount;
	}
	
	@Override
	public boolean onCustomDraw(int page, GraphStyle style, Context ctx) {
		style.numTicks = 2;
		// Each series takes its line colour from its entry's index field, or white when there are
		// no entries.
		style.pointColor = entryCount>0 ? 
								          entries[page].index :
				                          Color.WHITE;
		style.strokeWidth = 3;
		return true;
	}

	@Override
	public int getGridCount(int series, int group) {
		return this.series==null || entryCount<=0 ? 
				                       0 : 
				                       this.series.size();
	}
	
	/**
	 * Refreshes the zoom with the count, then sets the data width to the zoom level's currentX
	 * rather than to the raw count.
	 */
	protected void setSampleCount(int value) {
		zoom.refresh(value);
  		viewport.dataRect.left = 0;
  		viewport.dataRect.right = zoom.currentX;
	}

	/**
	 * Refreshes the zoom ticks for the window size but keeps the data width at the full point
	 * count.
	 */
	protected void setZoomRange(int value, int numPoints) {
		zoom.refresh(value);
  		viewport.dataRect.left = 0;
  		viewport.dataRect.right = numPoints;
	}
	
	public float scale = 1;
	/**
	 * A redraw is requested only when the scale actually changes.
	 */
	public void setScale(float value) {
		if (scale != value) {
			scale = value;
			notifyScaleChanged();
		}
	}
	
	@Override
	public float getStepX(int series, int group, int index) {
		return index + 1;
	}
	
	@Override
	public String getXAxisLabel() {
		return "";
	}
	
	@Override
	public int getXCount() {
		return zoom.gridStepX;
	}
	
	@Override
	public String formatYLabel(int series, int group) {
		final PlainModule entry = entries[series];
		final ValueFormat fmt = entry.valueFormat;
		// Label value = minValue + range/scale/(groupSize-1)*(group+1); with minimum 0, range 100,
		// scale 1 and groupSize 5, label 0 reads 25 and label 3 reads 100.
		return fmt.format( fmt.minValue + fmt.range / scale / (fmt.groupSize-1) * (group+1) );
	}
	
	@Override
	public float getYFraction(int series) {
		// Uses the first entry's offset, which is also the Y tick count, to space the ticks evenly
		// up to the data bottom.
		return viewport.dataRect.bottom / (entries[0].valueFormat.offset-1) * series;
	}
	
	@Override
	public float getYStep(int series, int index) {
		// Pixel height of a Y label index, with the same spacing as formatYLabel: bottom 100 and
		// groupSize 5 give 25, 50, 75, 100.
		return viewport.dataRect.bottom / (entries[series].valueFormat.groupSize-1) * (index+1);
	}

	@Override
	public int getYCountAt(int series) {
		return entries[series].valueFormat.groupSize-1;
	}

	@Override
	public float getMirroredX(int series, int group, int index) {
		float x = 0;
		if (entryCount>0) {
			Module entry = entries[series];
			float value = this.series.get(index).getFieldById(entry.key);
			// Normalises to 0..dataRect.bottom and then scales: minimum 0, range 200, bottom 100,
			// value 50 and scale 2 give 50.
			x = (value - entry.valueFormat.minValue) * viewport.dataRect.bottom/entry.valueFormat.range * scale;
		}
		return x;
	}
	
	ZoomLevelSelector zoom = new ZoomLevelSelector(zoomLevels);
	
	@Override
	public int getYTickCount() {
		return entries[0].valueFormat.offset;
	}
	
	@Override
	public String getYAxisLabel() {
		return "";
	}
	
	boolean fitAll = false;
	public boolean fullView = false;
	/**
	 * A count of 0 fits all the data. A count within the data sizes the window to that many
	 * samples. A larger count falls back to showing everything from the start.
	 */
	public void zoomTo(int sampleCount) {
		if (sampleCount==0) {
			fitAll = true;
			fullView = true;
			updateCount();
			//set window to entire data (move to display from the beginning) irrespective previous location
			syncWindow();
		} else {
			fitAll = false;
			int count = this.series!=null ? this.series.size() : 0;
			if (sampleCount<=count) {
				setZoomRange(sampleCount, count);
				//Keep the window at the end of data when following it or when it would run past the end,
				//else resize it from its left edge.
				if (fullView || (viewport.viewRect.left + sampleCount >= viewport.dataRect.right) ) {
		  			viewport.viewRect.right = viewport.dataRect.right;
		  			viewport.viewRect.left = viewport.viewRect.right - sampleCount;
				}
				else {
		  			viewport.viewRect.right = viewport.viewRect.left + sampleCount;
		  			// Returning here skips setting fullView, which is already false on this path.
		  			return;
				}
			} else {
				setSampleCount(sampleCount);
				//set window to entire data (move to display from the beginning) irrespective previous location
				syncWindow();
			}
			// Every other path leaves the window ending at the data's right edge.
			fullView = true;
		}
	}
	
	public void syncWindow() {
		viewport.viewRect.left = viewport.dataRect.left;
		viewport.viewRect.right = viewport.dataRect.right;
	}
	
	public void updateCount() {
		setSampleCount(series!=null ? series.size() : 0);
	}
	
	public void setSeries(TrackPointList series) {
		this.series = series;
		updateCount();
	}

	public void setEntries(PlainModule[] entries, int count) {
		this.entries = entries;
		this.entryCount = count;
	}
	
	@Override
	public void notifyRangeChanged() {
		super.notifyRangeChanged();
		// The view counts as following the data when its right edge lies within a twentieth of its
		// width of the data end; a width of 200 allows a 10-sample gap.
		fullView = Math.abs(viewport.viewRect.right - viewport.dataRect.right) <= (viewport.viewRect.width()/20);
	}
	
	@Override
	public boolean isSeriesVisible(int series) {
		// True only for series 1, and only when exactly three entries are plotted.
		return getYSeriesCount()==3 && series==1;
	}

	@Override
	public void computeVisibleX(int series, int i, IntRange rc) {
		int max = getGridCount(series, i) - 1;
		if (max >= 0) {
	  		// Starts one sample before the first visible index, so the line enters from the left
	  		// edge: left 10.5 gives floor 10, then 9.
	  		rc.start = (int)Math.floor(viewport.viewRect.left - viewport.dataRect.left);
	  		if (rc.start>0)
	  			rc.start--;
	  		rc.end = (int)Math.ceil(viewport.viewRect.right - viewport.dataRect.left) - 1;
	  		// The end is clamped to the last sample; with no samples both ends become -1.
	  		if (rc.end<=max)
	  			return;
		} else {
			max = -1;
			rc.start = -1;
		}
		rc.end = max;
  	}

	@Override
	public void computeXRange(IntRange rc) {
		if (zoom.currentLevel!=null) {
	  		// Indices of the X grid lines inside the view, in levelWidth units: a view of 25..95
	  		// with width 20 gives 2..4. An empty range, or no zoom level, gives -1..-1.
	  		rc.start = (int)Math.ceil((viewport.viewRect.left - viewport.dataRect.left) / zoom.levelWidth);
	  		rc.end = (int)Math.floor((viewport.viewRect.right - viewport.dataRect.left) / zoom.levelWidth);
	  		if (rc.start <= rc.end)
	  			return;
		}
  		rc.start = -1;
  		rc.end = -1;
  	}

	@Override
	public void computeXRangeRelative(IntRange rc) {
		if (zoom.currentLevel!=null) {
	  		// Same as computeXRange but counted in levelHeight units, matching getXPosition.
	  		rc.start = (int)Math.ceil((viewport.viewRect.left - viewport.dataRect.left) / zoom.levelHeight);
	  		rc.end = (int)Math.floor((viewport.viewRect.right - viewport.dataRect.left) / zoom.levelHeight);
	  		if (rc.start <= rc.end)
	  			return;
		}
  		rc.start = -1;
  		rc.end = -1;
  	}

	@Override
	public String formatXValue(int i) {
		return String.format("%d", zoom.levelWidth * i);
	}

	@Override
	public float getXFraction(int step) {
		return zoom.levelWidth * step;
	}
	
	@Override
	public float getXPosition(int step) {
		return zoom.levelHeight * step;
	}

	@Override
	public void computeVisibleY(int series, IntRange rc) {
	  	// Y label indices inside the view, in steps of the data height divided by (groupSize-1),
	  	// with one removed at the top. With data and view 0..100 and groupSize 5, this gives 0..3,
	  	// matching getYStep's labels at 25 to 100. An empty range gives -1..-1.
	  	float height = viewport.dataRect.height()/(this.entries[series].valueFormat.groupSize-1);
  		rc.start = (int)Math.ceil((viewport.viewRect.top - viewport.dataRect.top) / height);
  		rc.end = (int)Math.floor((viewport.viewRect.bottom - viewport.dataRect.top) / height) - 1;
  		if (rc.start <= rc.end)
  			return;
  		rc.start = -1;
  		rc.end = -1;
	}

}
