/*
 * Keeps the total and the elapsed time, and recomputes the ticker's remaining time, display string
 * and label text whenever either changes. setTotalTime resets the elapsed time to zero, so the
 * total must be set before the elapsed time.
 */
package com.dev.biorower.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Clock label that counts down a total session time. The clock ticker runs in countdown mode
 * against the total set by setTotalTime; setElapsedMillis moves it to the time rowed so far.
 */
public class CountdownWidget extends TextViewOffsetTopClock {

	public int totalSeconds;
	long elapsedMillis;

	public CountdownWidget(Context context) {
		this(context, null);
	}

	public CountdownWidget(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CountdownWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		clockTicker.countdown = true;
		// Starts with a zero total, so the label shows zero and isFinished stays false until a
		// total is set.
		setTotalTime(0);
	}

	public void setTotalTime(int seconds) {
		totalSeconds = seconds;
		// Converted to milliseconds as a long so large totals do not overflow int.
		clockTicker.limit = seconds * 1000L;
		setElapsedMillis(0);
	}

	public void setElapsedMillis(int millis) {
		elapsedMillis = millis;
		// Clamped at zero so time past the total shows zero, not a negative time; a 60 s total
		// with 45000 ms elapsed leaves 15000 ms, formatted from 15.0 seconds.
		clockTicker.remaining = Math.max(0, clockTicker.limit - millis);
		clockTicker.display = clockTicker.format(clockTicker.remaining / 1000.0);
		setText(clockTicker.display);
		invalidate();
	}

	/**
	 * True once the time rowed reaches the total.
	 */
	public boolean isFinished() {
		// A zero total never finishes, so a widget with no total set never reports completion.
		return totalSeconds > 0 && elapsedMillis >= totalSeconds * 1000L;
	}
}
