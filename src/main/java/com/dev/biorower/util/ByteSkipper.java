/*
 * Moves the shared ByteBuffer cursor forward one byte and leaves its contents alone.
 */
package com.dev.biorower.util;

public class ByteSkipper {
	public static void skip(ByteBuffer buffer) {
		buffer.position++;
	}
}
