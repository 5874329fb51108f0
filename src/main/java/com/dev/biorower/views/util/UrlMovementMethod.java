/*
 * Handles link taps in a TextView: on finger lift it turns the touch point into layout coordinates
 * by removing padding and adding scroll, finds the character offset under it and passes the first
 * URLSpan there to openUrl. The up event is consumed whether or not a link was hit; every other
 * action goes to LinkMovementMethod.
 */
package com.dev.biorower.views.util;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class UrlMovementMethod extends LinkMovementMethod {

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		int action = event.getAction();
		
		if (action == MotionEvent.ACTION_UP) {
			int x = (int) event.getX(), y = (int) event.getY();
			x -= widget.getTotalPaddingLeft();
			y -= widget.getTotalPaddingTop();

			x += widget.getScrollX();
			y += widget.getScrollY();

			Layout layout = widget.getLayout();
			int line = layout.getLineForVertical(y);
			int off = layout.getOffsetForHorizontal(line, x);
			URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);

			if (link.length != 0)
				openUrl(link[0].getURL());
			return true;
		} else {
			return super.onTouchEvent(widget, buffer, event);
		}
	}
	
	public void openUrl(String url) {
		throw null;
	}

}
