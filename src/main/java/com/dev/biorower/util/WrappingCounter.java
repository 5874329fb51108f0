/*
 * Builds a running count from a raw counter that wraps at modulus, remembering the last raw
 * reading so each step can be measured.
 */
package com.dev.biorower.util;

/**
 * Unwraps a device frame counter that wraps at modulus into a running count. value -1 means
 * nothing has been seen yet.
 */
public abstract class WrappingCounter {
	public int value;
	protected final int modulus;
	protected int lastRaw;

	protected WrappingCounter(int initial, int modulus) {
		this.modulus = modulus;
		reset(initial);
	}

	public void reset(int v) {
		value = v;
		lastRaw = -1;
	}

	/**
	 * The first counter seen starts the count (from value when it is set); later ones add the
	 * forward distance from the previous raw counter.
	 */
	public void update(int raw) {
		// Folds any int, including negatives, into 0..modulus-1; with a modulus of 128, -1 becomes
		// 127.
		raw = ((raw % modulus) + modulus) % modulus;
		if (lastRaw < 0) {
			// A preset value of 0 or more is kept as the starting count; -1 takes the first raw
			// reading as the count.
			value = value < 0 ? raw : value;
		} else {
			// Adds the forward distance modulo modulus: with 256, raw 2 after 250 adds 8. A
			// repeated reading adds 0, and a step of a full modulus or more cannot be told apart
			// from a shorter one.
			value += (raw - lastRaw + modulus) % modulus;
		}
		lastRaw = raw;
	}
}
