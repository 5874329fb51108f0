/*
 * Plots a single curve of buffered samples against sample index. getMirroredX reads each value
 * through samples.valueAt from the values array, and getGridCount takes its count from samples.
 * The X axis spans 0 to maxValue with eleven ticks and six labels. The Y axis gets four labels at
 * quarter steps of the view height. Both samples and values start null and must be assigned before
 * drawing.
 */
package com.dev.biorower.app.calendar;

import android.content.Context;
import android.content.res.Resources;

import com.dev.biorower.R;
import com.dev.biorower.app.workout.RingBuffer;
import com.dev.biorower.app.workout.SampleWindow;
import com.dev.biorower.views.graph.GraphAxisModel;
import com.dev.biorower.views.graph.GraphStyle;

//Single curve of buffered samples
public class CurveGraph extends GraphAxisModel {
	
	/**
	 * X axis length in samples, the RingBuffer default size; it also scales the X fractions, the
	 * tick positions and the seconds labels.
	 */
	public static final float maxValue = RingBuffer.defaultSize();

	public SampleWindow samples = null;
	public short[] values = null;
	
	public CurveGraph() {
		this(0, maxValue, 0, 1024);
	}
	
	public CurveGraph(float xmin, float xmax, float ymin, float ymax) {
		super(xmin, xmax, ymin, ymax);
	}

	@Override
	public int getSeriesCount() {
		return 1;
	}
	
	@Override
	public boolean onCustomDraw(int page, GraphStyle style, Context ctx) {
		style.numTicks = 2;
		Resources rc = ctx.getResources();

		style.strokeWidth = 2;

		style.pointColor = rc.getColor(R.color.br_balance_right);
		return true;
	}

	@Override
	public int getGridCount(int series, int group) {
		return samples.size();
	}
	
	@Override
	public float getStepX(int series, int group, int index) {
		return index;
	}
	
	@Override
	public String getXAxisLabel() {
		return "";
	}
	
	@Override
	public int getXCount() {
		return 6;
	}
	
	@Override
	public float getXFraction(int step) {
		return super.getXFraction(step) * maxValue;
	}

	@Override
	public float getXPosition(int step) {
		// Eleven ticks split maxValue into ten equal intervals, so tick k sits at k*maxValue/10.
		return step * maxValue/(getXTickCount()-1);
	}

	@Override
	public int getYCountAt(int series) {
		return 4;
	}
	
	@Override
	public String formatYLabel(int series, int value) {
		// Each label is one below its step: with a view height of 1024, steps 256, 512, 768 and
		// 1024 read 255, 511, 767 and 1023.
		int y = (int)getYStep(series, value)-1;
		return String.format("%d", y);
	}
	
	@Override
	public float getYStep(int series, int index) {
		return viewport.viewRect.height() / 4 * (index + 1);
	}

	@Override
	public float getMirroredX(int series, int group, int index) {
		return samples.valueAt(values, index);
	}
	
	@Override
	public int getXTickCount() {
		return 11;
	}
	
	@Override
	public String getYAxisLabel() {
		return "";
	}
	
	@Override
	public String formatXValue(int i) {
		return i==0 ? "0" : String.format("%ds", (int)(maxValue / 100 * i) / (getXCount()-1));
	}
	
}
