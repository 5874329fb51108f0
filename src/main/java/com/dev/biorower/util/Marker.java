/*
 * Contract for writing an object into a KeyedByteBuffer, returning a boolean result.
 */
package com.dev.biorower.util;

/**
 * Writes an object in the binary session format; buffer.key is the data version.
 */
public interface Marker {
	boolean writeBinary(KeyedByteBuffer buffer);
}
