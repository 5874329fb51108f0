/*
 * A Decoder subtype whose filter maps a value and raw bytes to one byte.
 */
package com.dev.biorower.util;

public class ByteFilter extends Decoder {
	public byte filter(int value, byte[] rawData) {
		throw null;
	}

}
