/*
 * Sets a fixed 0..1024 vertical range on the inherited viewport and derives evenly spaced y labels
 * from that range.
 */
package com.dev.biorower.app.graph;

import com.dev.biorower.app.calendar.AngleGraph;

//Curve of the sensor's power samples: the angle graph's time axis over a 0..1024 value range
public class PowerGraph extends AngleGraph {
	
	public PowerGraph() {
		super();
		// Samples run 0..1023, the range CalibrationManager.toPercent reads them in.
		viewport.dataRect.top = viewport.viewRect.top = 0;
		viewport.dataRect.bottom = viewport.viewRect.bottom = 1024;
	}
	
	@Override
	public String formatYLabel(int series, int value) {
		// With a height of 1024 the labels read 255, 511, 767 and 1023.
		int y = (int) getYStep(series, value) - 1;
		return String.format("%d", y);
	}
	
	@Override
	public int getYCountAt(int series) {
		return 5;
	}
	
	@Override
	public float getYStep(int series, int index) {
		// index+1 skips the zero line.
		return viewport.viewRect.height() / 4 * (index + 1);
	}
}
