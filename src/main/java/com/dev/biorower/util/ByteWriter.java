/*
 * Serializes numbers and strings in little-endian order; most writers advance the ByteBuffer's
 * position by the bytes written, while writeLongAt and writeIntAt target a plain array at a given
 * index. Nothing checks capacity, so callers size the array first, for example with encodedLength
 * for strings, or an ArrayIndexOutOfBoundsException follows.
 */
package com.dev.biorower.util;

import android.text.TextUtils;

public class ByteWriter {
	/**
	 * Predicts what writeString emits: the UTF-8 length plus a one-byte prefix and a zero
	 * terminator, so "ab" gives 4 and an empty or null string gives 2.
	 */
	public static int encodedLength(String value) {
		byte[] data = new byte[0];
		try {
			data = value.getBytes("UTF-8");
		} catch(Exception e) {}
		return (TextUtils.isEmpty(value) ? 0 : data.length) + 2;
	}

	/**
	 * Stores the low byte first and returns index + 8, the slot after the last byte, which
	 * writeLong uses as its new position.
	 */
	public static int writeLongAt(byte[] buffer, int index, long value) {
		buffer[index++] = (byte)(value & 0xFF);
		buffer[index++] = (byte)((value >> 8) & 0xFF);
		buffer[index++] = (byte)((value >> 16) & 0xFF);
		buffer[index++] = (byte)((value >> 24) & 0xFF);
		buffer[index++] = (byte)((value >> 32) & 0xFF);
		buffer[index++] = (byte)((value >> 40) & 0xFF);
		buffer[index++] = (byte)((value >> 48) & 0xFF);
		buffer[index++] = (byte)((value >> 56) & 0xFF);
		return index;
	}

	public static void writeByte(ByteBuffer buffer, byte val) {
		buffer.bytes[buffer.position++] = val;
	}

	public static void writeFloat(ByteBuffer buffer, float value) {
		// Raw bits keep NaN payloads unchanged.
		int intBits = Float.floatToRawIntBits(value);
		buffer.bytes[buffer.position++] = (byte)((intBits) & 0xFF);
		buffer.bytes[buffer.position++] = (byte)((intBits >> 8) & 0xFF);
		buffer.bytes[buffer.position++] = (byte)((intBits >> 16) & 0xFF);
		buffer.bytes[buffer.position++] = (byte)((intBits >> 24) & 0xFF);
	}

	public static void writeShort(ByteBuffer buffer, int val) {
		buffer.bytes[buffer.position++] = (byte)((val) & 0xFF);
		buffer.bytes[buffer.position++] = (byte)((val >> 8) & 0xFF);
	}

	public static void writeLong(ByteBuffer buffer, long val) {
		buffer.position = writeLongAt(buffer.bytes, buffer.position, val);
	}

	public static void writeLongDirect(ByteBuffer buffer, long val) {
		buffer.bytes[buffer.position++] = (byte)((val) & 0xFF);
		buffer.bytes[buffer.position++] = (byte)((val >> 8) & 0xFF);
		buffer.bytes[buffer.position++] = (byte)((val >> 16) & 0xFF);
		buffer.bytes[buffer.position++] = (byte)((val >> 24) & 0xFF);
		buffer.bytes[buffer.position++] = (byte)((val >> 32) & 0xFF);
		buffer.bytes[buffer.position++] = (byte)((val >> 40) & 0xFF);
		buffer.bytes[buffer.position++] = (byte)((val >> 48) & 0xFF);
		buffer.bytes[buffer.position++] = (byte)((val >> 56) & 0xFF);
	}

	/**
	 * The layout is a single length byte holding encoded length + 1, then the bytes, then the zero
	 * that writeBytes appends, so "ab" becomes 3, 'a', 'b', 0. A null value ends up as 1, 0
	 * because the NullPointerException from getBytes is caught.
	 */
	public static void writeString(ByteBuffer buffer, String val)	{
		byte[] encoded = new byte[0];
		try {
			encoded = val.getBytes("UTF-8");
		} catch(Exception e) {}
		writeByte(buffer, (byte)(encoded.length + 1));
		writeBytes(buffer, encoded);
	}

	public static void writeBoolean(ByteBuffer buffer, boolean val) {
		buffer.bytes[buffer.position++] = (byte)(val ? 1 : 0);
	}

	public static void writeBytes(ByteBuffer buffer, byte[] val) {
		if(val != null && val.length > 0) {
			System.arraycopy(val, 0, buffer.bytes, buffer.position, val.length);
			buffer.position += val.length;
		}
		// The terminator is written even for a null or empty array.
		buffer.bytes[buffer.position++] = 0;
	}

	public static void writeInt(ByteBuffer buffer, long value) {
		buffer.bytes[buffer.position++] = (byte)((value) & 0xFF);
		buffer.bytes[buffer.position++] = (byte)((value >> 8) & 0xFF);
		buffer.bytes[buffer.position++] = (byte)((value >> 16) & 0xFF);
		buffer.bytes[buffer.position++] = (byte)((value >> 24) & 0xFF);
	}

	/**
	 * Leaves any ByteBuffer position untouched; position here is a local copy.
	 */
	public static void writeIntAt(byte[] buffer, int position, long value) {
		buffer[position++] = (byte)((value) & 0xFF);
		buffer[position++] = (byte)((value >> 8) & 0xFF);
		buffer[position++] = (byte)((value >> 16) & 0xFF);
		buffer[position++] = (byte)((value >> 24) & 0xFF);
	}
}
