/*
 * Uses Robolectric's paused main looper to count how often a Chronometer refreshes while a running
 * Stopwatch is set on it fifty times in a row.
 */
package com.dev.biorower.views.util;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.dev.biorower.app.Stopwatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ChronometerTest {
	/** The session rebinds its clocks on every interval and stroke event: one 100 ms refresh stays. */
	@Test
	public void aRunningClockRefreshesOnceAnIntervalHoweverOftenItIsRebound() {
		int[] frames = {0};
		Chronometer clock = new Chronometer(Looper.getMainLooper()) {
			@Override
			public void onFrame() {
				frames[0]++;
			}
		};
		Stopwatch running = new Stopwatch();
		running.elapsed();
		for (int i = 0; i < 50; i++) {
			clock.setClock(running);
			clock.getTime();
		}
		// Frames caused by the rebinding itself are discarded; only the next second of looper time
		// counts.
		frames[0] = 0;
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		// One second at one refresh per 100 ms gives 10, with one either way allowed.
		assertEquals(10, frames[0], 1);
	}
}
