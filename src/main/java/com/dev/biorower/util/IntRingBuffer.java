/*
 * Same circular logic as FloatRingBuffer for ints: push overwrites the oldest value once full, and
 * get counts from the oldest value.
 */
package com.dev.biorower.util;

/**
 * Sliding window of the last capacity values; get(0) is the oldest stored value.
 */
public class IntRingBuffer {
	protected final int[] values;
	protected int next;
	protected int count;

	public IntRingBuffer(int capacity) {
		values = new int[capacity];
	}

	public void push(int value) {
		values[next] = value;
		next = (next + 1) % values.length;
		if (count < values.length) count++;
	}

	public int get(int i) {
		// With capacity 3 after five pushes, next is 2 and count is 3, so get(0) reads slot 2, the
		// third value pushed.
		return values[(next - count + i + values.length) % values.length];
	}

	/**
	 * Number of stored values (at most the capacity).
	 */
	public int getReadIndex() {
		return count;
	}
}
