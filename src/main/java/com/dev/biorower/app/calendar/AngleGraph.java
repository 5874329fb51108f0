/*
 * Draws one CurveGraph sample curve on a -90 to 90 vertical range, labelling the Y axis at seven
 * evenly spaced view values.
 */
package com.dev.biorower.app.calendar;

public class AngleGraph extends CurveGraph {
	
	public AngleGraph() {
		super(0, maxValue, -90, 90);
	}
	
	@Override
	public String formatYLabel(int series, int value) {
		int y = (int) getYStep(series, value);
		return String.format("%d", y);
	}
	
	@Override
	public int getYCountAt(int series) {
		return 7;
	}
	
	@Override
	public float getYStep(int series, int index) {
		return viewport.viewRect.top + viewport.viewRect.height() / 6 * index;
	}
}
