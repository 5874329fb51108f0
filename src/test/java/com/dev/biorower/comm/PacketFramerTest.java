/*
 * Two loopback setups check framing end to end. An in-memory Air transmitter hands each packet
 * straight to a receiving FramedConnection. Real localhost sockets carry the NetworkConnection and
 * FramedReader cases. In the Air case every frame has been delivered before sendFrame returns. The
 * socket cases are awaited through a blocking queue or by polling with a time limit.
 */
package com.dev.biorower.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dev.biorower.connection.ConnectionKey;
import com.dev.biorower.connection.FramedConnection;
import com.dev.biorower.connection.NetworkConnection;
import com.dev.biorower.protocol.message.Message;
import com.dev.biorower.protocol.message.RankMessage;
import com.dev.biorower.util.ByteBuffer;
import com.dev.biorower.util.ByteWriter;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Device frames: what a FramedConnection writes (one packet up to 18 payload bytes, else 0xF2
 * packets of at most 20 bytes through PacketFramer) is read back by a FramedConnection from the
 * notifications as the GATT link delivers them (8-byte timestamp + packet). Group messages: what
 * a NetworkConnection writes over a BasicLink socket arrives whole through FramedReader.
 */
public class PacketFramerTest {
	/** The air between two device ends: each packet arrives as one timestamped notification. */
	static class Air implements Transmitter {
		/**
		 * Receiving end; it must be set before the first send, because sendPacket calls it
		 * directly.
		 */
		FramedConnection to;
		/**
		 * Each send increments this before writing it, so the first packet carries 1001 and
		 * air.time always equals the latest packet's timestamp.
		 */
		long time = 1000;
		final List<byte[]> packets = new ArrayList<>();
		public void setListener(Listener listener) {}
		public boolean connect() { return true; }
		public boolean disconnect() { return true; }
		public boolean sendPacket(byte[] data, boolean callbackRequested, Object token) {
			packets.add(data);
			byte[] chunk = new byte[8 + data.length];
			ByteWriter.writeLongAt(chunk, 0, ++time);
			System.arraycopy(data, 0, chunk, 8, data.length);
			// Delivery is synchronous: the receiver has processed the chunk before sendPacket
			// returns true.
			to.onBytesReceived(chunk, 0, chunk.length);
			return true;
		}
	}

	static class Frames implements FramedConnection.FrameListener {
		final List<Object[]> got = new ArrayList<>();
		public void onConnected(FramedConnection c) {}
		/**
		 * Keeps command, payload, header and time of every frame, in arrival order, for the
		 * assertions.
		 */
		public void onFrame(FramedConnection c, byte cmd, byte[] payload, int header, long time) {
			got.add(new Object[]{cmd, payload, header, time});
		}
		public void onMessage(FramedConnection c, Object tag) {}
		public void onDisconnected(FramedConnection c) {}
		public void onClosed(FramedConnection c) {}
	}

	static byte[] bytes(int n) {
		byte[] b = new byte[n];
		// Byte i is i*7+1, so a dropped, repeated or misplaced byte changes the compared payload.
		for (int i = 0; i < n; i++) b[i] = (byte) (i * 7 + 1);
		return b;
	}

	@Test
	public void deviceFramesReadBackSingleAndMultiPacket() {
		Air air = new Air();
		Frames frames = new Frames();
		FramedConnection sender = new FramedConnection(new ConnectionKey(null, 1), air, null, 0);
		// The sender has only a transmitter and the receiver only a listener, so data flows one
		// way.
		air.to = new FramedConnection(new ConnectionKey(null, 2), null, frames, 0);

		int[] sizes = {0, 3, 18, 19, 31, 32, 50, 300};
		// The counts sit on the edges: 18 bytes still fit one packet, 19 need two, 31 still fit
		// two, 32 need three, and 300 need 18.
		int[] packets = {1, 1, 1, 2, 2, 3, 4, 18};
		for (int i = 0; i < sizes.length; i++) {
			air.packets.clear();
			// Command 20+i tags each frame; size 0 is sent as a null payload and must come back as
			// null, not as an empty array.
			assertTrue(sender.sendFrame((byte) (20 + i), sizes[i] == 0 ? null : bytes(sizes[i]), false, null));
			assertEquals("packets for " + sizes[i], packets[i], air.packets.size());
			for (byte[] p : air.packets) assertTrue(p.length <= 20);
			Object[] f = frames.got.get(i);
			assertEquals((byte) (20 + i), f[0]);
			if (sizes[i] == 0) assertNull(f[1]);
			else assertArrayEquals("payload of " + sizes[i], bytes(sizes[i]), (byte[]) f[1]);
			assertEquals(0, f[2]);
			// A multi-packet frame takes the timestamp of its last packet, which is air.time after
			// the send.
			assertEquals(air.time, f[3]);
		}
		// No extra or split frames were delivered.
		assertEquals(sizes.length, frames.got.size());
	}

	@Test
	public void groupMessagesArriveWholeOverTheSocket() throws Exception {
		LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
		NetworkConnection.NetListener listener = new NetworkConnection.NetListener() {
			public void onConnected(NetworkConnection c) {}
			public void onData(NetworkConnection c, byte[] data, long time) { received.add(data); }
			public void onMessage(NetworkConnection c, Object tag) {}
		};
		try (ServerSocket server = new ServerSocket(0)) {
			Socket client = new Socket("127.0.0.1", server.getLocalPort());
			NetworkConnection app = new NetworkConnection(null, new BasicLink(new SocketConnection(server.accept()), null), listener);
			// The accepted socket becomes the app end and the client socket the host end. Both
			// ends share one listener, so received collects data from either direction.
			NetworkConnection host = new NetworkConnection(null, new BasicLink(new SocketConnection(client), null), listener);
			assertTrue(app.connect() && host.connect());

			RankMessage rank = new RankMessage(3);
			rank.rankAndDelay = "x".repeat(5000); // longer than one socket read
			app.send(rank.toBytes());
			app.send(new Message(50).toBytes());

			RankMessage got = new RankMessage();
			// Messages must arrive in send order, each array holding exactly one whole message.
			byte[] first = received.poll(10, TimeUnit.SECONDS);
			assertTrue(got.tryParse(first, 0, first.length));
			assertEquals(3, got.status);
			assertArrayEquals(rank.toBytes(), first);
			byte[] second = received.poll(10, TimeUnit.SECONDS);
			assertEquals(50, Message.parse(second, 0, second.length).cmd);
			app.disconnect();
			host.disconnect();
		}
	}

	/** Frames that run past the end of the reader's buffer arrive whole and in order, the link kept. */
	@Test
	public void framesAcrossTheBufferEndArriveWhole() throws Exception {
		List<Integer> got = Collections.synchronizedList(new ArrayList<>());
		boolean[] restarted = {false};
		try (ServerSocket server = new ServerSocket(0); Socket client = new Socket("127.0.0.1", server.getLocalPort());
				Socket accepted = server.accept()) {
			// Frames are 14 bytes long, so the fifth one, bytes 56 to 69, already crosses the end
			// of the 64-byte buffer.
			byte[] stream = new byte[20 * 14]; // 4-byte length 10, then 10 bytes of the frame's number
			for (int i = 0; i < 20; i++) {
				stream[i * 14] = 10;
				for (int j = 4; j < 14; j++) stream[i * 14 + j] = (byte) i;
			}
			// The whole stream is written before the reader is built.
			client.getOutputStream().write(stream);
			client.getOutputStream().flush();
			FramedReader reader = new FramedReader(new SocketConnection(accepted), new ByteBuffer(64)) {
				// Keeps the frame's number from its last byte, or -1 for a frame of the wrong
				// length.
				public void handleFrame(byte[] data, int off, int len) { got.add(len == 10 ? (int) data[off + 9] : -1); }
				// Only records the call, so any framing error shows up as restarted[0] instead of
				// a reconnect.
				public void restart() { restarted[0] = true; }
			};
			// Waits up to about 5 s for all 20 frames, stopping early on a restart.
			for (int i = 0; i < 500 && got.size() < 20 && !restarted[0]; i++) Thread.sleep(10);
			// Halted inside the try block, before the sockets are closed.
			reader.halt();
		}
		assertFalse(restarted[0]);
		assertEquals(20, got.size());
		for (int i = 0; i < 20; i++) assertEquals(Integer.valueOf(i), got.get(i));
	}
}
