package com.dev.biorower.comm;

import com.dev.biorower.connection.ProxyConnection;

/**
 * Splits a payload into frames of at most 20 bytes, and rebuilds one payload from received frames.
 */
public class PacketFramer {
	public int sequence;
	public boolean complete;
	public int header;
	public byte command;
	public byte[] payload;

	public PacketFramer() {
		sequence = -1;	// Always incremented by one
		header = 0;
		command = 0;
		payload = new byte[0];
		complete = false;
	}

	/***********************************************************************************/
	public static boolean sendFrames(byte command, byte[] payload, boolean callbackRequested, Object packetData, Transmitter transmitter) {
		return PacketFramer.sendFrames(command, payload, callbackRequested, packetData, transmitter, false);
	}

	public static boolean sendFrames(byte command, byte[] payload, boolean callbackRequested, Object packetData, Transmitter transmitter, boolean isWEB) {
		// Null payloads, or those of 18 bytes or fewer, are not framed; the method returns false
		// without sending.
		if ((payload != null) && (payload.length > 18)) {
			// Send the first frame: marker byte, 0xF2, sequence 0, the payload size
			// (16 bits, low byte first), the command and the first 14 payload bytes.
			byte packet[] = new byte[20];     // 20 is maximum supported
			packet[0] = isWEB ? ProxyConnection.proxyMarker : 0;
			packet[1] = (byte) 0xF2;
			packet[2] = 0;
			packet[3] = (byte) (payload.length & 0xFF);
			// The size field is 16 bits, so payloads must be at most 65535 bytes.
			packet[4] = (byte) ((payload.length & 0xFF00) >> 8);
			packet[5] = command;
			System.arraycopy(payload, 0, packet, 6, 14);
			if (transmitter.sendPacket(packet, false, null)) {
				int offset;
				int position = 14;
				int frames = (payload.length - 14) % 17;
				// Number of frames after the first is ceil((length - 14) / 17). Example: 50 bytes
				// leave 36, giving 3 frames: two of 17 bytes and a last one of 2.
				frames = (payload.length - 14) / 17 + (frames == 0 ? 0 : 1);
				// Send the next frames, consisting of the sequence byte and up to 17 payload
				// bytes.
				for (int i = 0; i < frames - 1; i++) {
					packet = new byte[20];    // 20 is maximum supported
					packet[1] = (byte) 0xF2;
					// The sequence is one byte, so only payloads up to 14 + 17 * 255 = 4349 bytes
					// keep distinct sequence numbers.
					packet[2] = (byte) (i + 1);
					System.arraycopy(payload, position, packet, 3, 17);
					position += 17;
					if (!transmitter.sendPacket(packet, false, null)) return false;
				}
				// Send the final frame, consisting of the sequence byte and the remaining
				// payload bytes.  Callback is requested only for the final write in
				// the sequence.
				offset = payload.length - position;
				if (offset == 0) offset = 17;
				packet = new byte[3 + offset];    // 20 is maximum supported
				packet[1] = (byte) 0xF2;
				packet[2] = (byte) frames;
				System.arraycopy(payload, position, packet, 3, offset);
				return transmitter.sendPacket(packet, callbackRequested, packetData);
			}
		}
		return false;
	}

	/***********************************************************************************/

	public boolean isComplete() {
		return complete;
	}

	/**
	 * Feed frames in order, starting at sequence 0. Any other sequence, or too little data,
	 * returns false. One instance rebuilds one message, since sequence is never reset.
	 */
	public boolean parseFrame(byte[] data, int offset) {
		if ((data.length <= offset + 3) || ((data[offset + 2] & 0xFF) != sequence + 1))
			return false;

		sequence = data[offset + 2] & 0xFF;

		if (sequence == 0) {
			if (data.length <= offset + 14) return false;
			header = data[offset] & 0xFF;
			command = data[offset + 5];
			payload = new byte[((data[offset + 4] & 0xFF) << 8) | (data[offset + 3] & 0xFF)];
		}

		// An empty payload is accepted but never marks the message complete.
		if (payload.length <= 0) return true;

		// Payload index for this frame's data. Example: sequence 2 starts at 14 + 17 = 31.
		int index = sequence > 0 ? 14 + ((sequence - 1) * 17) : 0;
		int remaining = payload.length - index;
		if (remaining <= 0) return false;

		// Copies 14 bytes from frame 0 and 17 from each later frame, or fewer for the last one.
		int length = remaining > (sequence > 0 ? 17 : 14) ? (sequence > 0 ? 17 : 14) : remaining;
		offset += sequence == 0 ? 6 : 3;
		if (data.length < offset + length) return false;

		System.arraycopy(data, offset, payload, index, length);

		if (length == remaining)
			complete = true;

		return true;
	}
}
