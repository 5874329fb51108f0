/*
 * Mutable pair of inclusive bounds; length counts both ends, so 3..5 has length 3.
 */
package com.dev.biorower.util;

/**
 * An inclusive range of indices; start == -1 means empty.
 */
public class IntRange {
	public int start;
	public int end;

	public IntRange(int start, int end) {
		this.start = start;
		this.end = end;
	}

	public int length() {
		return end - start + 1;
	}
}
