/*
 * Mutable holder of an array and two indices that ByteUtils readers and the stream fillers change
 * directly; nothing checks bounds.
 */
package com.dev.biorower.util;

/**
 * A cursor over a byte array. position is the read/write index; mark counts the bytes that are
 * pending after position (the stream readers fill the array at position + mark).
 */
public class ByteBuffer {
	public byte[] bytes;
	public int position;
	public int mark;

	public ByteBuffer(int size) {
		this(new byte[size]);
	}

	public ByteBuffer(byte[] bytes) {
		this.bytes = bytes;
		this.position = 0;
		this.mark = 0;
	}
}
