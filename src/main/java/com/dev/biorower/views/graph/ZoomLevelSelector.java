/*
 * Chooses a zoom level for a zoom factor: resolveLevel rounds the factor to an index, picks the
 * first level whose maxValue covers it and rounds the index up to a multiple of that level's step.
 * selectLevel stores the result in currentX and currentLevel, and applyLevel derives the level
 * size and grid steps; refresh runs both in that order. levels must be set before any resolve.
 */
package com.dev.biorower.views.graph;

import android.util.Pair;

public class ZoomLevelSelector {
	
	public ZoomLevel[] levels;
	
	public ZoomLevel currentLevel;
	public int currentX;
	public int levelWidth, levelHeight;
	public int gridStepX, gridStepY;
	
	public ZoomLevelSelector() {
		this.levels = null;
		this.currentLevel = null;
		this.currentX = 0;
		this.levelWidth = 0;
		this.levelHeight = 0;
		this.gridStepX = 0;
		this.gridStepY = 0;
	}

	public ZoomLevelSelector(ZoomLevel[] levels) {
		this.levels = levels;
		// The array needs at least one level.
		currentLevel = this.levels[0];
		this.currentX = 0;
		this.levelWidth = 0;
		this.levelHeight = 0;
		this.gridStepX = 0;
		this.gridStepY = 0;
	}
	
	public Pair<Integer, ZoomLevel> resolveLevel(float zoomFactor) {
		int index = Math.round(zoomFactor);
		ZoomLevel level = findLevelForIndex(index);
		int side = level.step;
		
		// round up (eg 0-19 -> 20)
		side *= index != 0 ? (index / side) : 1;
		
		if (side < index)
			side += level.step;
		
		return new Pair<Integer, ZoomLevel>(side, level);
	}
	
	public ZoomLevel findLevelForIndex(int index) {
		ZoomLevel level = null;
		
		int i = 0;
		// If the index exceeds every maxValue the loop ends on the last level.
		while (i < levels.length) {
			level = levels[i];
			
			if (index <= level.maxValue)
				break;
			
			i++;
		}
		
		if (level == null)
			level = levels[levels.length - 1];
		
		return level;
	}

	public void applyLevel(int currentXLabel, ZoomLevel level) {
		levelWidth = level.width;
		levelHeight = level.height;
		// Example: label 40 and width 15 give 40 / 15 + 1 = 3.
		gridStepX = (currentXLabel / levelWidth) + 1;
		gridStepY = (currentXLabel / levelHeight) + 1;
	}

	public void refresh(float zoomPerPixel) {
		selectLevel(zoomPerPixel);
		applyLevel(currentX, currentLevel);
	}

	public void applyZoom(float zoomPerPixel) {
		Pair<Integer, ZoomLevel> res = resolveLevel(zoomPerPixel);
		applyLevel(res.first, res.second);
	}

	public void selectLevel(float zoomFactor) {
		Pair<Integer, ZoomLevel> res = resolveLevel(zoomFactor);
		currentX = res.first;
		currentLevel = res.second;
	}


}
