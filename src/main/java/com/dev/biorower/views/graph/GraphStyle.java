/*
 * Mutable drawing settings; a negative barWidthRatio makes computeBar size bars from label
 * spacing.
 */
package com.dev.biorower.views.graph;

public class GraphStyle {
	public int numTicks = 6;
	public float strokeWidth = 2.0f;
	public float pointRadius = 8.0f;
	public boolean drawPoints = false;
	public int pointColor = 0xFFFF0000;
	public int fillColor = 0x88FF0000;
	public int textColor = 0xFFFFFFFF;
	public float barWidthRatio = 0.6f;
}
