/*
 * Fixes WrappingCounter's modulus at 256 for a full-byte counter.
 */
package com.dev.biorower.util;

/**
 * Frame counter of 8 bits.
 */
public class Counter256 extends WrappingCounter {
	public Counter256(int initial) {
		super(initial, 256);
	}
}
