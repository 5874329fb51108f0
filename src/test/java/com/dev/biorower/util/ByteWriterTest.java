/*
 * Writes one value of each type into a ByteBuffer and reads them back in the same order with
 * ByteUtils. The read position must end where the write position ended, so each reader consumes
 * exactly what its writer produced.
 */
package com.dev.biorower.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** What ByteWriter writes, ByteUtils reads back the same, little-endian, for each type. */
public class ByteWriterTest {
	@Test
	public void eachTypeReadsBackWhatWasWritten() {
		ByteBuffer out = new ByteBuffer(64);
		ByteWriter.writeByte(out, (byte) -7);
		ByteWriter.writeBoolean(out, true);
		ByteWriter.writeShort(out, 65535);
		// Values past the signed Java range, 65535 as a short and 4000000000 as an int, come back
		// unsigned.
		ByteWriter.writeInt(out, 4000000000L);
		ByteWriter.writeFloat(out, -1.25f);
		ByteWriter.writeLong(out, -2L);
		// The pairing is crossed: writeLong is read with readLongLE and writeLongDirect with
		// readLong.
		ByteWriter.writeLongDirect(out, 0x0102030405060708L);
		ByteWriter.writeString(out, "Oar");
		ByteWriter.writeString(out, "");
		int written = out.position;
		// Strings count as encodedLength bytes, so the total does not depend on how their length
		// is encoded.
		assertEquals(1 + 1 + 2 + 4 + 4 + 8 + 8 + ByteWriter.encodedLength("Oar") + ByteWriter.encodedLength(""), written);

		ByteBuffer in = new ByteBuffer(out.bytes);
		assertEquals(-7, ByteUtils.readByte(in));
		assertTrue(ByteUtils.readBoolean(in));
		assertEquals(65535, ByteUtils.readShort(in));
		assertEquals(4000000000L, ByteUtils.readInt(in));
		assertEquals(-1.25f, ByteUtils.readFloat(in), 0f);
		assertEquals(-2L, ByteUtils.readLongLE(in));
		assertEquals(0x0102030405060708L, ByteUtils.readLong(in));
		assertEquals("Oar", ByteUtils.readString(in));
		assertEquals("", ByteUtils.readString(in));
		assertEquals(written, in.position);
	}

	@Test
	public void positionalWritesAreLittleEndianAndLeaveNoCursor() {
		byte[] bytes = new byte[12];
		ByteWriter.writeIntAt(bytes, 0, 0x11223344L);
		// Low byte first: 0x44 is at index 0.
		assertEquals(0x44, bytes[0]);
		assertEquals(0x11223344L, ByteUtils.readIntAt(bytes, 0));
		// writeLongAt returns the offset after its 8 bytes, 4 + 8 = 12.
		assertEquals(12, ByteWriter.writeLongAt(bytes, 4, 1234567890123L));
		assertEquals(1234567890123L, ByteUtils.readLong8At(bytes, 4));
	}
}
