/*
 * Runs id-keyed timers, each on its own ScheduledTask thread, and relays their callbacks to
 * registered listeners. Scheduling an id first cancels any task with that id, and a finished task
 * stays in tasks until cancelled or replaced. Listeners are called on the task's thread while the
 * lock on the listener collection is held.
 */
package com.dev.biorower.util;

import java.util.Iterator;

public class TaskScheduler {
	public interface Listener {
		void onTimeout(int taskId);

		/**
		 * millis receives the remaining repeat count that ScheduledTask passes to onTick.
		 */
		void onTick(int taskId, int millis);

		void onFinish(int taskId);
	}

	public class TaskListenerList extends ListenerList<Listener> {
		protected void notifyTimeout(int taskId) {
			synchronized(listeners) {
				Iterator<Listener> it = listeners.iterator();
				while (it.hasNext()) it.next().onTimeout(taskId);
			}
		}

		protected void notifyTick(int taskId, int millis) {
			synchronized(listeners) {
				Iterator<Listener> it = listeners.iterator();
				while (it.hasNext()) it.next().onTick(taskId, millis);
			}
		}

		protected void notifyFinish(int taskId) {
			synchronized(listeners) {
				Iterator<Listener> it = listeners.iterator();
				while (it.hasNext()) it.next().onFinish(taskId);
			}
		}
	}

	protected KeyedList<Integer, ScheduledTask> tasks = new KeyedList<Integer, ScheduledTask>();
	public TaskListenerList listeners = new TaskListenerList();

	public void schedule(final int taskId, long delayMillis) {
		cancel(taskId);
		ScheduledTask task = new ScheduledTask(taskId, delayMillis) {
			public void onFire() {
				listeners.notifyTimeout(taskId);
			}

			public synchronized void finish() {
				super.finish();
			}
		};
		tasks.add(task);
		task.start();
	}

	public void scheduleRepeating(final int taskId, long delayMillis, int count) {
		cancel(taskId);
		ScheduledTask task = new ScheduledTask(taskId, delayMillis, count) {
			public void onTick(int millis) {
				listeners.notifyTick(taskId, millis);
			}

			public void onFinish() {
				listeners.notifyFinish(taskId);
			}

			public synchronized void finish() {
				super.finish();
			}
		};
		tasks.add(task);
		task.start();
	}

	/**
	 * Halts without joining the thread, so a callback already running may still complete after
	 * this returns true.
	 */
	public boolean cancel(int taskId) {
		ScheduledTask task = tasks.getByKey(taskId);
		if(task != null) {
			task.halt();
			tasks.remove(task);
			return true;
		}
		return false;
	}

	public void scheduleForever(int taskId, long delayMillis) {
		// A count of -1 selects the forever path, which reports each period through onFinish
		// rather than onTick.
		scheduleRepeating(taskId, delayMillis, -1);
	}
}
