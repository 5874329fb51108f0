/*
 * Plots one side's stroke trace, force against oar angle, for every track point in samples, with
 * each track point as its own group. Angles come from the DualSignal angle arrays as X, and forces
 * from its force arrays as the plotted value. The left flag chooses between the left and right
 * arrays. The X axis spans -90 to 60, and setYMax rounds the force axis up. The title and subtitle
 * become the axis labels.
 */
package com.dev.biorower.app.calendar;

import android.content.Context;
import android.content.res.Resources;

import com.dev.biorower.R;
import com.dev.biorower.app.workout.DualSignal;
import com.dev.biorower.app.workout.TrackPointList;
import com.dev.biorower.views.graph.GraphAxisModel;
import com.dev.biorower.views.graph.GraphStyle;

//Left - Right balance and stroke angles
public class TraceGraph extends GraphAxisModel {
	
	public TraceGraph(boolean left, String title, String subtitle) {
		super(-90, 60, 0, 1000);
		this.left = left;
		this.title = title;
		this.subtitle = subtitle;
		samples = null;
		yMax = 0;
	}

	//Balance sample data of left and right side or null.
	public TrackPointList samples;
	
	//True if Left side data is plotted or false if Right side data is plotted
	public boolean left;
	
	//Title to be drawn above chart data
	public String title, subtitle;
	
	//Scale
	int yMax;
	
	/* Rounds the peak value up to a multiple of 250 */
	public void setYMax(float max) {
		// Example: a peak of 1001 rounds to 1001, truncates to 1000, and, being below the limit,
		// becomes 1250; a peak of 0 gives 250.
		int limit = Math.round(max);
		yMax = limit==0 ? 250 : (limit/250)*250;
		if (yMax<limit)
			yMax += 250;
		viewport.dataRect.bottom = yMax;
		viewport.viewRect.bottom = yMax;
	}
	
	@Override
	public boolean onCustomDraw(int page, GraphStyle style, Context ctx) {
		style.numTicks = 2;
		Resources rc = ctx.getResources();
		
        if (left) {
    		style.pointColor = rc.getColor(R.color.br_balance_left);
    		style.fillColor = rc.getColor(R.color.br_balance_left_t);
        } else {
    		style.pointColor = rc.getColor(R.color.br_balance_right);
    		style.fillColor = rc.getColor(R.color.br_balance_right_t);
        }

		style.strokeWidth = 3;

		return true;
	}

	@Override
	public int getGridCount(int series, int group) {
		int count = 0;
		if (samples!=null) {
			// The group index selects a track point, whose signalData must hold a DualSignal. The
			// point count is the angle array length, so the force array must be at least as long.
			DualSignal data = (DualSignal)samples.get(group).signalData;
			short[] values = left ? data.angleLeft : data.angleRight;
			if (values!=null)
				count = values.length;
		}
		return count;
	}
	
	@Override
	public float getStepX(int series, int group, int index) {
		float x = 0;
		if (samples!=null) {
			DualSignal data = (DualSignal)samples.get(group).signalData;
			x = left ? data.angleLeft[index] : data.angleRight[index];
		}
		return x;
	}
	
	@Override
	public String getXAxisLabel() {
		return title;
	}
	
	@Override
	public int getXCount() {
		return 6;
	}
	
	@Override
	public float getXFraction(int step) {
		// Six labels step by a fifth of the view width from -90: with a width of 150 they read
		// -90, -60, -30, 0, 30, 60.
		return viewport.viewRect.width() / 5 * step + -90;
	}
	
	@Override
	public int getYCountAt(int series) {
		// A top of 1000 gets five labels at quarter steps; any other top gets six at fifths, e.g.
		// 1250 reads 0, 250, ..., 1250 and 750 reads 0, 150, ..., 750.
		return yMax==1000? 5 : 6;
	}
	
	@Override
	public String formatYLabel(int series, int value) {
		int y = (int) getYStep(series, value);
		return String.format("%d", y);
	}
	
	@Override
	public float getYStep(int series, int index) {
		return viewport.viewRect.height() / (getYCountAt(series)-1) * index;
	}

	@Override
	public float getMirroredX(int series, int group, int index) {
		float x = 0;
		if (samples!=null) {
			DualSignal data = (DualSignal)samples.get(group).signalData;
			x = left ? data.frcLeft[index] : data.frcRight[index];
		}
		return x;
	}
	
	@Override
	public int getSeriesCount() {
		return 1;
	}
	
	@Override
	public String getYAxisLabel() {
		return subtitle;
	}

	@Override
	public int getSeriesPerGroup(int group) {
		// The group count equals the track point count; with no samples nothing is drawn.
		return samples!=null ? samples.size() : 0;
	}

	@Override
	public String formatXValue(int i) {
		return String.format("%d", (int) getXFraction(i));
	}
}
