/*
 * Adds marker series to the CurveGraph curve: horizontal lines for the max, min and average oar
 * positions. Each marker is drawn as a two-point line across the full X range, at its position
 * value. A position below zero hides its marker; reset sets all three to -1, and setPositions
 * fills them in. Series 1 also carries text labels at the marker heights on the second Y axis.
 * Series 4 falls through to the base curve.
 */
package com.dev.biorower.app.calendar;

import android.content.Context;
import android.content.res.Resources;

import com.dev.biorower.R;
import com.dev.biorower.views.graph.GraphStyle;

//Max, min and average oar position markers
public class OarPositionGraph extends CurveGraph {
	
	/**
	 * A value of -1, set by reset, means the position is unset and its marker is hidden.
	 */
	public int maxPos;
	public int minPos;
	public int avgPos;
	
	public OarPositionGraph(Context context) {
		super();
		// The labels are static and shared, so only the first instance reads them from resources,
		// while avgLabel is still empty.
		if (avgLabel.isEmpty()) {
			Resources rc = context.getResources();
			maxLabel = rc.getString(R.string.OarPosMaxML );
			minLabel = rc.getString(R.string.OarPosMinML);
			avgLabel = rc.getString(R.string.OarPosAvgML);
		}
		reset();
	}

	@Override
	public int getSeriesCount() {
		return 5;
	}
	
	@Override
	public boolean onCustomDraw(int page, GraphStyle style, Context ctx) {
		style.numTicks = 2;

		style.strokeWidth = 2;
		switch (page) {
			case 0:
				style.pointColor = ctx.getResources().getColor(R.color.be_red_t);
				break; 
			case 1:
				style.pointColor = ctx.getResources().getColor(R.color.be_red_t);
				break; 
			case 2:
				// The average band is drawn thick: its width is one fifth of the max-to-average
				// gap, e.g. max 300 and avg 200 give 20; with no average it is 1.
				style.strokeWidth = avgPos >= 0
									? Math.abs(maxPos - avgPos) * 0.2f
									: 1;
				style.pointColor = ctx.getResources().getColor(R.color.be_green_t);
				break; 
			case 3:
				style.pointColor = ctx.getResources().getColor(R.color.be_green_dark);
				style.strokeWidth = 1;
				break;
			default:
				super.onCustomDraw(page, style, ctx);
				break;
		}

		return true;
	}

	@Override
	public int getGridCount(int series, int group) {
		switch (series) {
			case 0: return maxPos >= 0 ? 2 : 0;
			case 1: return minPos >= 0 ? 2 : 0;
			case 2: return avgPos >= 0 ? 2 : 0;
			case 3: return avgPos >= 0 ? 2 : 0;
			default: return super.getGridCount(series, group);
		}
	}
	
	@Override
	public float getStepX(int series, int group, int index) {
		switch (series) {
			// Each marker's two points lie at x 0 and x maxValue, spanning the chart.
			case 0: return index != 0 ? maxValue : 0;
			case 1: return index != 0 ? maxValue : 0;
			case 2: return index != 0 ? maxValue : 0;
			case 3: return index != 0 ? maxValue : 0;
			default: return super.getStepX(series, group, index);
		}
	}
	
	public static String maxLabel = "", minLabel = "", avgLabel = "";
	
	@Override
	public String formatYLabel(int series, int value) {
		switch (series) {
			case 1: {
				switch (value) {
					case 1: return minLabel;
					case 2: return avgLabel;
					// Index 0 labels the max line, or the min line when max is unset, matching
					// getYStep below.
					default: return maxPos >= 0 ? maxLabel : minLabel;
				} }
			default: return super.formatYLabel(series, value);
		}
	}
	
	@Override
	public float getYStep(int series, int index) {
		switch (series) {
			case 1: {
				switch (index) {
					case 1: return minPos;
					case 2: return avgPos;
					default: return maxPos >= 0 ? maxPos : minPos;
				} }
			default: return super.getYStep(series, index);
		}
	}
	
	@Override
	public float getMirroredX(int series, int group, int index) {
		switch (series) {
			case 0: return maxPos;
			case 1: return minPos;
			case 2: return avgPos;
			case 3: return avgPos;
			default: return super.getMirroredX(series, group, index);
		}
	}
	
   @Override
   public int getYCountAt(int series) {
 	  // Series 1 shows three labels when an average exists, one when only max or min is set, and
 	  // none otherwise.
 	  return series != 1 ? super.getYCountAt(series) : 
 		  (avgPos >= 0 ? 3 : (maxPos >= 0 || minPos >= 0 ? 1 : 0));
   }

	@Override
	public int getYSeriesCount() {
		return 2;
	}
	
	@Override
	public int getStyleIndex(int group) {
		//the same style for min and avg value points
		if (group==1)
			return 2;
		return super.getStyleIndex(group);
	}
	
	/**
	 * Pass a negative value to hide a marker.
	 */
	public void setPositions(int maxPos, int minPos, int avgPos) {
		this.maxPos = maxPos;
		this.minPos = minPos;
		this.avgPos = avgPos;
	}
	
	public void reset() {
		this.maxPos = -1;
		this.minPos = -1;
		this.avgPos = -1;
	}
}
