/*
 * Runs one delayed or periodic callback on its own thread: a one-shot task calls onFire after
 * delayMillis, a counted task calls onTick with the remaining count after each delay (count 3
 * gives 2, 1, 0), and a count of zero or less repeats onFinish every period until halted.
 */
package com.dev.biorower.util;

public class ScheduledTask extends PausableThread implements Keyed<Integer> {
	public int taskId;
	protected long delayMillis;
	protected boolean repeating;
	protected final Object waitLock;
	protected int repeatCount;

	private ScheduledTask(int taskId) {
		this.taskId = taskId;
		this.waitLock = new Object();
	}

	public ScheduledTask(int taskId, long delayMillis) {
		this(taskId);
		this.repeating = false;
		this.delayMillis = delayMillis;
	}

	public ScheduledTask(int taskId, long delayMillis, int count) {
		this(taskId);
		this.repeating = true;
		this.delayMillis = delayMillis;
		this.repeatCount = count;
	}

	private void waitDelay() {
		synchronized(waitLock) {
			try {
				// A delay of 0 means Object.wait with no timeout, so the task waits until halt
				// notifies.
				waitLock.wait(delayMillis);
			} catch (Exception e) {}
		}
	}

	public void onTick(int millis) {

	}

	public void onFire() {

	}

	public void onFinish() {

	}

	public void work() {
		if(!running) return;
		if(!repeating) {
			waitDelay();
			if(running) onFire();
		} else {
			boolean forever = repeatCount <= 0;
			while(running && (forever || repeatCount > 0)) {
				waitDelay();
				if(running) {
					if(forever) {
						onFinish();
					} else {
						onTick(--repeatCount);
					}
				}
			}
		}
	}

	public void halt() {
		// Notifying waitLock cuts a pending delay short; the running checks after waitDelay then
		// suppress the callback.
		super.halt();
		synchronized(waitLock) {
			waitLock.notify();
		}
	}

	@Override
	public Integer getKey() {
		return taskId;
	}
}
