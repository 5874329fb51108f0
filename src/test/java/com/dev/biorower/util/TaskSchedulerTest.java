/*
 * Runs a real TaskScheduler against wall-clock sleeps and records listener calls as strings. Every
 * expected event falls at least 60 ms before the check that looks for it.
 */
package com.dev.biorower.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class TaskSchedulerTest {
	static class Recorder implements TaskScheduler.Listener {
		/**
		 * Synchronized because callbacks arrive on another thread while the test thread sleeps.
		 */
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		public void onTimeout(int taskId) { events.add("timeout " + taskId); }
		public void onTick(int taskId, int millis) { events.add("tick " + taskId + " " + millis); }
		public void onFinish(int taskId) { events.add("finish " + taskId); }
	}

	@Test
	public void tasksFireInDelayOrderAndCancelledOnesNever() throws Exception {
		TaskScheduler scheduler = new TaskScheduler();
		Recorder recorder = new Recorder();
		scheduler.listeners.add(recorder);
		scheduler.schedule(2, 300);
		scheduler.schedule(1, 100);
		// Scheduled out of order to show that firing follows delay, not call order.
		scheduler.schedule(3, 200);
		assertTrue(scheduler.cancel(3));
		// A second cancel reports false because the task is already gone.
		assertFalse(scheduler.cancel(3));
		Thread.sleep(600);
		assertEquals(List.of("timeout 1", "timeout 2"), recorder.events);
	}

	@Test
	public void reschedulingReplacesAndRepeatingCountsDown() throws Exception {
		TaskScheduler scheduler = new TaskScheduler();
		Recorder recorder = new Recorder();
		scheduler.listeners.add(recorder);
		scheduler.schedule(5, 100);
		// Rescheduling id 5 replaces its 100 ms timeout, so it fires once, at 250 ms.
		scheduler.schedule(5, 250);
		scheduler.scheduleRepeating(6, 40, 3);
		Thread.sleep(180);
		// Ticks at 40, 80 and 120 ms count down 2, 1, 0. The final size of 4 shows the repeating
		// task adds no timeout or finish.
		assertEquals(List.of("tick 6 2", "tick 6 1", "tick 6 0"), recorder.events);
		Thread.sleep(250);
		assertEquals("timeout 5", recorder.events.get(3));
		assertEquals(4, recorder.events.size());
	}
}
