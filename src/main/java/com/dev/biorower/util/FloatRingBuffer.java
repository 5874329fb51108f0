/*
 * Fixed-size circular store: push overwrites the oldest value once the array is full, and get maps
 * a logical index onto the array.
 */
package com.dev.biorower.util;

/**
 * Sliding window of the last capacity values; get(0) is the oldest stored value.
 */
public class FloatRingBuffer {
	protected final float[] values;
	protected int next;
	protected int count;

	public FloatRingBuffer(int capacity) {
		values = new float[capacity];
	}

	public void push(float value) {
		values[next] = value;
		// next is where the next value goes; once count reaches capacity it also points at the
		// oldest value.
		next = (next + 1) % values.length;
		if (count < values.length) count++;
	}

	public float get(int i) {
		// next - count is the oldest slot, and adding values.length keeps the dividend
		// non-negative: with capacity 4, next 1 and count 4, get(0) reads slot 1.
		return values[(next - count + i + values.length) % values.length];
	}

	/**
	 * Number of stored values (at most the capacity).
	 */
	public int getReadIndex() {
		return count;
	}

	public void clear() {
		// Only the indices are reset; old values stay in the array.
		next = 0;
		count = 0;
	}
}
