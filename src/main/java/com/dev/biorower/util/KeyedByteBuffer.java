/*
 * Adds a public int key to ByteBuffer for the readers and writers to consult while they process
 * the array.
 */
package com.dev.biorower.util;

/**
 * A ByteBuffer that carries a key, the file format version that gates which fields are present.
 */
public class KeyedByteBuffer extends ByteBuffer {
	public int key;

	public KeyedByteBuffer(int key, byte[] bytes) {
		super(bytes);
		this.key = key;
	}
}
