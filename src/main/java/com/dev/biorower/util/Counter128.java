/*
 * Fixes WrappingCounter's modulus at 128, so raw readings are taken modulo 128.
 */
package com.dev.biorower.util;

/**
 * Frame counter of 7 bits (relay links use the top bit of the header byte as a marker).
 */
public class Counter128 extends WrappingCounter {
	public Counter128(int initial) {
		super(initial, 128);
	}
}
