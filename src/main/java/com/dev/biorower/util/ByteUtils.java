/*
 * Decodes little-endian values from byte arrays: the ByteBuffer readers read at position and then
 * advance it by the value's width, while readIntAt and readLong8At read at a given index. Wider
 * readers build on the index readers, and readFloat reuses readInt's bits. No bounds are checked,
 * so reading past the end of the array throws ArrayIndexOutOfBoundsException.
 */
package com.dev.biorower.util;

/**
 * Readers mirroring ByteWriter: little-endian, low byte first. Every ByteBuffer reader advances
 * position; the ...At readers move nothing.
 */
public class ByteUtils {
	public static byte readByte(ByteBuffer buffer) {
		return buffer.bytes[buffer.position++];
	}

	public static boolean readBoolean(ByteBuffer buffer) {
		return buffer.bytes[buffer.position++] != 0;
	}

	/**
	 * Unsigned 16 bits.
	 */
	public static int readShort(ByteBuffer buffer) {
		// Masking each byte with 0xFF stops sign extension, so the bytes FF 01 give 0x01FF = 511
		// rather than a negative value.
		int value = (buffer.bytes[buffer.position] & 0xFF) | ((buffer.bytes[buffer.position + 1] & 0xFF) << 8);
		buffer.position += 2;
		return value;
	}

	/**
	 * Unsigned 32 bits.
	 */
	public static long readInt(ByteBuffer buffer) {
		// Returned as a long so values above 0x7FFFFFFF stay positive.
		long value = readIntAt(buffer.bytes, buffer.position);
		buffer.position += 4;
		return value;
	}

	/**
	 * Mirror of ByteWriter.writeLongDirect.
	 */
	public static long readLong(ByteBuffer buffer) {
		long value = readLong8At(buffer.bytes, buffer.position);
		buffer.position += 8;
		return value;
	}

	/**
	 * Mirror of ByteWriter.writeLong (the same byte order as writeLongDirect).
	 */
	public static long readLongLE(ByteBuffer buffer) {
		return readLong(buffer);
	}

	public static float readFloat(ByteBuffer buffer) {
		// Casting the unsigned long back to int keeps its 32 raw bits, which Float.intBitsToFloat
		// reinterprets as an IEEE 754 float.
		return Float.intBitsToFloat((int) readInt(buffer));
	}

	/**
	 * Mirror of ByteWriter.writeString: a length byte n (UTF-8 length + 1), the UTF-8 bytes and a
	 * zero terminator; advances 1 + n.
	 */
	public static String readString(ByteBuffer buffer) {
		int n = readByte(buffer) & 0xFF;
		// n counts the terminator, so n = 4 means three text bytes and a zero; n = 0 gives an
		// empty string and moves past the length byte only.
		int length = n > 0 ? n - 1 : 0;
		String value = "";
		try {
			value = new String(buffer.bytes, buffer.position, length, "UTF-8");
		} catch(Exception e) {}
		// Advances by the full n, past the terminator, even when decoding failed and value stayed
		// empty.
		buffer.position += n;
		return value;
	}

	/**
	 * Mirror of ByteWriter.writeIntAt: unsigned 32 bits.
	 */
	public static long readIntAt(byte[] buffer, int position) {
		return (buffer[position] & 0xFFL)
			| ((buffer[position + 1] & 0xFFL) << 8)
			| ((buffer[position + 2] & 0xFFL) << 16)
			| ((buffer[position + 3] & 0xFFL) << 24);
	}

	/**
	 * Mirror of ByteWriter.writeLongAt.
	 */
	public static long readLong8At(byte[] buffer, int index) {
		long value = 0;
		for (int i = 7; i >= 0; i--) {
			// Walks from the last byte down, shifting left each time, so buffer[index] ends up as
			// the low byte.
			value = (value << 8) | (buffer[index + i] & 0xFFL);
		}
		return value;
	}
}
