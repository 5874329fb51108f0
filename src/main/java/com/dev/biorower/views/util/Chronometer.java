/*
 * Drives a stopwatch display on a Handler's looper: tick reads the time through updateNow, which
 * formats it and calls the onTextChanged and onFrame hooks, then reposts itself every interval
 * while the clock runs. In countdown mode, once less than one interval remains, updateTask runs at
 * the exact end instead, halting the clock and calling onCountdownEnd. Subclasses override format
 * and the hooks. setClock copies another Stopwatch in and either shows a fixed time or starts
 * ticking.
 */
package com.dev.biorower.views.util;

import android.os.Handler;
import android.os.Looper;

import com.dev.biorower.app.Stopwatch;
import com.dev.biorower.util.ParseUtils;

public class Chronometer {
	
	public int decimals;
	public long interval;  // millisec
	public Stopwatch clock;
	public boolean countdown;
	public long limit;  // for countdown
	
	public long now;
	public String display;
	public long wholeSeconds;
	public long remaining;
	
	private Handler handler;
	
	public Chronometer(int decimals, long interval, Looper looper) {
		this.decimals = decimals;
		this.interval = interval;
		this.clock = new Stopwatch();
		this.countdown = false;
		this.limit = 0;
		this.handler = new Handler(looper);
		this.wholeSeconds = 0;
		this.remaining = 0;
		this.now = 0;
		this.display = format(0.0);
	}
	
	public Chronometer(int decimals, Looper looper) {
		this(decimals, 100, looper);
	}
	
	public Chronometer(long interval, Looper looper) {
		this(2, interval, looper);
	}

	public Chronometer(Looper looper) {
		this(2, looper);
	}
	
	/**
	 * Kept as fields so removeCallbacks can cancel the exact instances that were posted.
	 */
	private final Runnable tickTask = new Runnable() {
		public void run() {
			tick();
		}
	};

	private final Runnable updateTask = new Runnable() {
		public void run() {
			now = updateNow();
			halt();
			if (countdown)
				onCountdownEnd();
		}
	};

	private long tick() {
		now = updateNow();

		if (clock.running) {
			handler.removeCallbacks(tickTask); // one refresh chain, however often tick() is called
			if (countdown) {
				// Example: interval 100 and 40 ms remaining schedule updateTask after 40 ms; 0
				// remaining posts it at once.
				if (remaining < interval) {
					// scheduled update
					if (remaining > 0)
						handler.postDelayed(updateTask, remaining);
					else
						handler.post(updateTask);
				} else {
					// usual auto refresh
					handler.postDelayed(tickTask, interval);
				}
			} else {
				// usual auto refresh
				handler.postDelayed(tickTask, interval);
			}
		}

		return now;
	}
	
	/* Override to provide custom display formatting */
	public String format(double seconds) {
		return ParseUtils.formatTime(seconds, (byte)decimals, (byte)2);
	}
	
	public void reset() {
		clock.reset();
		display(0.0);
	}
	
	public void setBaseTime(long now) {
		clock.setStartOffset(now);
		updateNow();
	}
	
	public void setClock(Stopwatch sw) {
		clock.copyFrom(sw);

		long duration = 0;
		
		if (countdown) {
			// The duration is clamped at zero: limit 60000 with 15000 elapsed leaves 45000 ms.
			duration = (clock.lastStartMillis > clock.elapsedMillis) ? (clock.lastStartMillis - clock.elapsedMillis) : 0;
			remaining = (limit > duration) ? (limit - duration) : 0;
		}

		// A stopped or paused clock cancels both tasks and shows the copied time once.
		if (!clock.running || clock.paused) {
			handler.removeCallbacks(tickTask);
			handler.removeCallbacks(updateTask);
			display((clock.lastStartMillis - clock.elapsedMillis) / 1000.0);
		} else {
			if (clock.running)
				tick();
		}
	}
	
	public boolean isRunning() {
		return clock.running;
	}

	protected void display(double sec) {
		wholeSeconds = (int) Math.floor(sec);
		// In countdown the text shows the remaining time, while wholeSeconds still counts elapsed
		// seconds.
		display = format(countdown ? (remaining / 1000.0) : sec);
		onTextChanged(display);
		onFrame();
	}
	
	public long advanceTo(long now) {
		long elapsed = clock.elapsedSince(now);
		tick();
		
		return elapsed;
	}
	
	public void stop() {
		if (clock.pause()) {
			handler.removeCallbacks(tickTask);
			handler.removeCallbacks(updateTask);
		}
	}
	
	public void restart(long base) {
		halt();
		setBaseTime(base);
	}

    public void resume() {
		if (clock.resume())
			tick();
    }
    
    public long getTime() {
    	// Returns clock.elapsedSince(0) after a tick refreshes the display.
    	return advanceTo(0);
    }
	
	public void halt() {
		handler.removeCallbacks(tickTask);
		handler.removeCallbacks(updateTask);
		clock.restart();
	}

	/**
	 * @return time in milliseconds
	 */
	protected long updateNow() {
		// When the clock is not running, lastStartMillis is used as the current time, so the
		// display stays fixed.
		long now = clock.running ? ParseUtils.getElapsedMillis() : clock.lastStartMillis;
			
		// Elapsed time is measured from clock.elapsedMillis.
		long elapsed = now - clock.elapsedMillis;
				
		if (countdown)
			remaining = (limit > elapsed) ? (limit - elapsed) : 0;
		
		display(elapsed / 1000.0);
		
		return now;
	}

	public void onTextChanged(String display) {
	}
	
	public void onFrame() {
	}

	public void onCountdownEnd() {
	}

}
