package com.dev.biorower.app;

import com.dev.biorower.BiorowerApp;

import java.util.GregorianCalendar;

/**
 * withinRange is true when the anchor falls in viewEnd's year, on or before viewEnd's day. Every
 * change is written through save.
 */
public class ReportRange extends DateRangeNavigator {
	BiorowerApp app;

	public GregorianCalendar anchor;
	public boolean withinRange;

	public ReportRange (BiorowerApp app, GregorianCalendar anchor) {
		this.app = app;
		this.anchor = anchor;
		this.withinRange = true;
	}

	public void updateWithinRange() {
		// Only year and day of year are compared, so time of day is ignored and a different year
		// always gives false.
		withinRange = anchor.get(GregorianCalendar.YEAR) == viewEnd.get(GregorianCalendar.YEAR) &&
        	anchor.get(GregorianCalendar.DAY_OF_YEAR) <= viewEnd.get(GregorianCalendar.DAY_OF_YEAR);
	}

	public void setStartTime(long startTime) {
    	//set reference start time
        viewStart.setTimeInMillis(startTime);
        shiftForward();
        clampToRange();
        
        updateWithinRange();
        
        save();
    }

    public void setRange (int mode) {
    	period = mode;

        // When within range, the view is rebuilt back from the anchor for the new period.
        // Otherwise it is moved forward from the current view.
        if (withinRange) {
        	//reset (anchor and back)
            viewEnd.setTimeInMillis(anchor.getTimeInMillis());
            shiftBackward();
        } else {
        	//center on current range
            shiftForward();
        }
        
        clampToRange();
        updateWithinRange();
    	
    	save();
	}

    /**
     * withinRange is forced true without checking, because viewEnd is set to the anchor.
     */
    public void reset() {
    	//go back to latest period
        withinRange = true;

        viewEnd.setTimeInMillis(anchor.getTimeInMillis());
        
        shiftBackward();

        save();
    }

    public void refresh() {
    	//update it only if the current period is within the last range (otherwise it will shifted by 1 period every time!)
        if (withinRange) {           
	        reset();
        }
    }

    public void load() {
    	throw null;
    }

    public void save() {
    	throw null;
    }
}
