/*
 * Plain row of a zoom table with public mutable ints and no logic.
 */
package com.dev.biorower.views.graph;

/**
 * One row of a zoom table: the level covers indexes up to maxValue, rounds them up to a multiple
 * of step, and spaces the x labels and grid lines by width and height.
 */
public class ZoomLevel {

	/**
	 * The lowest index the level covers (the previous level's maxValue).
	 */
	public int minValue;
	public int maxValue;
	public int step;
	public int width;
	public int height;

	public ZoomLevel(int minValue, int maxValue, int step, int width, int height) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.step = step;
		this.width = width;
		this.height = height;
	}
}
