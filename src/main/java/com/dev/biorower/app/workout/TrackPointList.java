/*
 * Track point list whose add also keeps maxValue, the largest signal frcMax seen; addUnchecked
 * skips that update.
 */
package com.dev.biorower.app.workout;

import java.util.ArrayList;

public class TrackPointList extends ArrayList<TrackPoint> 
{
	public float maxValue;

	public TrackPointList()
	{
		maxValue = 0;
	}
	
	public void updateMax(float val)
	{
		if (maxValue < val)
			maxValue = val;
	}


	@Override
	public boolean add(TrackPoint object) {
		boolean result = super.add(object);
	    if (result)
	    {
		    // maxValue starts at 0, so it never goes negative; adding points with frcMax 3.5 and
		    // then 2.0 leaves 3.5.
		    if (maxValue < object.signalData.frcMax)
		    	maxValue = object.signalData.frcMax;
	    }
		return result;
	}

	public boolean addUnchecked(TrackPoint object) {
		return super.add(object);
	}

}
