/*
 * Cycles the zoom 0.5, 1, 2, then 0.5 again, and gives its string resource label; any other value
 * goes to 0.5 and is labelled Times2.
 */
package com.dev.biorower.views.graph;

import android.content.Context;

import com.dev.biorower.R;

public class ZoomUtils {

	public static float cycleZoom(float zoom) {		
		// next zoom level
		if (zoom == 0.5f)
			zoom = 1;
		else if (zoom == 1)
			zoom = 2;
		else
			zoom = 0.5f;
		
		return zoom;
	}
	
	public static String getZoomLabel(Context ctx, float zoom) {
		int rid = R.string.Times2;
		
		if (zoom == 0.5f)
			rid = R.string.Times05;
		else if (zoom == 1.0f)
			rid = R.string.Times1;
		
		return ctx.getString(rid);
	}

}
