/*
 * Thread base whose subclass work() is expected to poll running and call waitIfPaused, which
 * reports whether it blocked. pause and unpause coordinate through lock, while finish and
 * stopAndWait use the thread's own monitor so a caller can block until work() has returned.
 */
package com.dev.biorower.util;

public abstract class PausableThread extends Thread {

	public boolean running = true;
	public boolean finished = false;
	public boolean paused = false;

	protected final Object lock = new Object();

	public void unpause() {
		synchronized(lock) {
			if(paused) {
				paused = false;
				lock.notify();
			}
		}
	}

	public abstract void work();

	public synchronized void finish() {
		finished = true;
		notify();
	}

	public void pause() {
		synchronized(lock) {
			paused = true;
		}
	}

	public void halt() {
		running = false;
		unpause();
	}

	public synchronized void stopAndWait() {
		if(finished) return;
		halt();
		// Waiting on the worker thread itself would never be notified, so that caller returns at
		// once.
		if(Thread.currentThread() != this) {
			try {
				wait();
			} catch(Exception e) {}
		}
	}

	protected boolean waitIfPaused() {
		boolean same = false;
		synchronized(lock) {
			if(paused) {
				same = true;
				do {
					try {
						lock.wait();
					} catch(Exception e) {}
				} while (paused);
			}
		}
		return same;
	}

	public void run() {
		work();
		finish();
	}
}
