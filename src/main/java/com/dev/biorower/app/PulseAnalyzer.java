/*
 * Finds the active span of a sampled signal with fixed thresholds and averages the samples inside
 * it.
 */
package com.dev.biorower.app;

public class PulseAnalyzer {
	public int startIndex, endIndex;
	public float average;
	
	public PulseAnalyzer() {
		reset();
	}
	
	public void reset() {
		startIndex = -1;
		endIndex = -1;
		average = 0;
	}
	
	/**
	 * Start is the first run of three samples at least 20. The end search begins three past the
	 * first such run at least 50, or three past start if there is none. End is the first run of
	 * three below 20, else the array length.
	 */
	public boolean detectRange(float[] data) {
		if(data.length > 0) {
			
			startIndex = -1;
			for(int i = 0; i < data.length - 2; i++) {
				if(data[i] >= 20 && data[i+1] >= 20 && data[i+2] >= 20) {
					startIndex = i;
					break;
				}
			}
			
			if(startIndex != -1) {
				int peakIndex = -1;
				for(int i = startIndex+3; i < data.length - 2; i++) {
					if(data[i] >= 50 && data[i+1] >= 50 && data[i+2] >= 50) {
						peakIndex = i;
						break;
					}
				}
				endIndex = data.length;
				if(peakIndex == -1)
					peakIndex = startIndex;
				for(int i = peakIndex+3; i < data.length - 2; i++) {
					if(data[i] < 20 && data[i+1] < 20 && data[i+2] < 20) {
						endIndex = i;
						break;
					}
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Example: 0,25,30,40,60,70,80,10,5,2 gives start 1, peak 4 and end 7, so the average is
	 * 305/6, about 50.8. With no span found it returns 0.
	 */
	public float averageLevel(float[] data) {
		average = 0;
		if(detectRange(data)) {
			for(int i = startIndex; i < endIndex; i++)
				average += data[i];
			average = average / (float)(endIndex - startIndex);
		}
		
		return average;
	}
}
