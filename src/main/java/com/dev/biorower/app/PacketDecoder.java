/*
 * Reads a 5-bit field made of the low four bits of data[offset] followed by the top bit of
 * data[offset + 1].
 */
package com.dev.biorower.app;

public class PacketDecoder {
    /**
     * For example, bytes 0x12 and 0x80 give (0x24 | 1) & 0x1f = 0x05; offset + 1 must lie inside
     * the array.
     */
    public static byte readPacketBits(byte[] data, int offset) {
        return (byte)(
            (((((int)data[offset] & 0x0ff) << 1) | 
            (((int)data[offset + 1] & 0x0ff) >>> 7)) & 0x01f));
    }
}
