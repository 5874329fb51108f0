/*
 * The announce thread and the TCP reader both end once stop() clears running. The reader also ends
 * at the first malformed frame or when the link closes. raceStep() moves on at most one stage per
 * call, so the caller must keep calling it until stage 4 is reached.
 */
package standin;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the group-activity host: the program on a PC of the same LAN that commands the
 * rowers' phones. It announces itself every second by UDP (cmd 1) to the app's ga_udp_port on
 * 127.0.0.1, connects by TCP to the app's ga_tcp_port, sends its commands as frames
 * [i32 little-endian length][UTF-8 JSON {"app":"biorower group activity","cmd":..,"ver":1,...}]
 * and keeps every frame the app sends back (strokes, summaries, pauses, results). raceStep()
 * plays a whole race as the PC program's operator would.
 */
public class GroupHost {
	public static final String APP = "biorower group activity";
	public final int udpPort, tcpPort;
	public final List<JSONObject> received = new CopyOnWriteArrayList<>();
	private volatile boolean running = true;
	private Socket socket;
	private int stage, framesBefore;
	private long connectedAt, due;

	/** A host for the app's ports; freePort() gives ports nothing else on the machine uses. */
	public GroupHost(int udpPort, int tcpPort) {
		this.udpPort = udpPort;
		this.tcpPort = tcpPort;
	}

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0); DatagramSocket d = new DatagramSocket(s.getLocalPort())) {
			return s.getLocalPort();
		}
	}

	/** The app's group-activity settings that point it at this host (before the service starts). */
	public void applyTo(SharedPreferences prefs) {
		prefs.edit().putInt("ga_udp_port", udpPort).putInt("ga_tcp_port", tcpPort)
				.putString("ga_broadcast_address", "127.0.0.1").commit();
	}

	/** Announces the host (cmd 1) every second until stop(). */
	public void announce() {
		Thread t = new Thread(() -> {
			try (DatagramSocket udp = new DatagramSocket()) {
				byte[] hello = frame(1, "").getBytes(StandardCharsets.UTF_8);
				while (running) {
					udp.send(new DatagramPacket(hello, hello.length, InetAddress.getLoopbackAddress(), udpPort));
					Thread.sleep(1000);
				}
			} catch (IOException | InterruptedException e) {
				// stopped
			}
		}, "group-host-udp");
		t.setDaemon(true);
		t.start();
	}

	/** Connects to the app's TCP server; false while the app does not listen or refuses the link. */
	public synchronized boolean connect() {
		try {
			Socket s = new Socket(InetAddress.getLoopbackAddress(), tcpPort);
			socket = s;
			Thread reader = new Thread(() -> read(s), "group-host-tcp");
			reader.setDaemon(true);
			reader.start();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * One step of a race, for the caller to repeat (announce() first): once the app holds the link,
	 * the host opens the session; once the rower's session screen is shown, it counts down (3 s) and
	 * the race runs for the given seconds; then it ends the session and, 2 s later, stops it.
	 */
	public void raceStep(int seconds, boolean sessionShown) throws IOException {
		long now = System.currentTimeMillis();
		if (stage == 0 && linked(now)) send(51, "\"type\":1");
		else if (stage == 1 && sessionShown) {
			send(52, "\"countdown\":3000");
			due = now + 3000 + 1000L * seconds;
		} else if (stage == 2 && now >= due) {
			send(57, "");
			due = now + 2000;
		} else if (stage == 3 && now >= due) send(58, "");
		else return;
		stage++;
	}

	/** The app holds the link once a frame (its keep-alive at least) came back; else a new connection every 5 s. */
	private synchronized boolean linked(long now) {
		if (socket != null && received.size() > framesBefore) return true;
		if (now - connectedAt > 5000) {
			connectedAt = now;
			framesBefore = received.size();
			connect();
		}
		return false;
	}

	private void read(Socket s) {
		try (DataInputStream in = new DataInputStream(s.getInputStream())) {
			byte[] head = new byte[4];
			while (running) {
				in.readFully(head);
				int length = (head[0] & 0xFF) | (head[1] & 0xFF) << 8 | (head[2] & 0xFF) << 16 | (head[3] & 0xFF) << 24;
				byte[] body = new byte[length];
				in.readFully(body);
				received.add(new JSONObject(new String(body, StandardCharsets.UTF_8)));
			}
		} catch (IOException | JSONException e) {
			// link closed
		}
	}

	/** Sends a command with extra fields written as JSON members, e.g. "\"type\":1". */
	public synchronized void send(int cmd, String fields) throws IOException {
		byte[] body = frame(cmd, fields).getBytes(StandardCharsets.UTF_8);
		OutputStream out = socket.getOutputStream();
		out.write(new byte[]{(byte) body.length, (byte) (body.length >> 8), (byte) (body.length >> 16), (byte) (body.length >> 24)});
		out.write(body);
		out.flush();
	}

	private static String frame(int cmd, String fields) {
		return "{\"app\":\"" + APP + "\",\"cmd\":" + cmd + ",\"ver\":1" + (fields.isEmpty() ? "" : "," + fields) + "}";
	}

	/** The frames the app sent with this cmd. */
	public List<JSONObject> received(int cmd) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject o : received) {
			if (o.optInt("cmd", -1) == cmd) out.add(o);
		}
		return out;
	}

	public synchronized void stop() {
		running = false;
		try {
			if (socket != null) socket.close();
		} catch (IOException e) {
			// closed anyway
		}
	}
}
