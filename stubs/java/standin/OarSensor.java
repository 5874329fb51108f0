/*
 * Each command's answer is built from the public fields, which callers may set directly; the
 * synchronized methods keep answers and stream frames from interleaving. Some answers are fixed
 * here: the battery history always ends with the levels 100, 96 and 91 before the current battery,
 * command 38 always answers 1, and gyro calibration reports done after the third step.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One oar force/angle sensor as the app's commands see it: its stored state (battery, firmware
 * version, gain, zero point, span, config text, calibration coefficients and points, threshold)
 * and the answer to each command. Replies and stream frames are returned as [CMD][payload];
 * OarUnit puts the header byte in front and frames them. Multi-byte values are little-endian,
 * except the force of the data stream (CMD 20), which is big-endian in 1/64 N.
 */
public class OarSensor {
	public static final String DEFAULT_CONFIG = "filter=4\nrate=100\nangle_offset=0\nforce_limit=1500";

	public final String name;
	public volatile int battery = 85;
	/** Minutes between the levels of the battery history (CMD 22). */
	public volatile int batteryIntervalMinutes = 15;
	public volatile int firmware = 2031;
	/** Gain in thousandths (CMD 24): 850 = 0.85. */
	public volatile int scale = 850;
	public volatile int zeroPoint = 8200;
	public volatile float spanLow = 0.12f;
	public volatile float spanHigh = 3.18f;
	public volatile int spanFlag = 1;
	public volatile String config = DEFAULT_CONFIG;
	/** Calibration polynomial a, b, c (CMD 34 / 35) and the time stored with it (ms). */
	public final float[] coeffs = {0f, 1f, 0f};
	public volatile int calibrationMs = 0;
	/** Calibration points {value x 1000, index or -1} (CMD 36 / 37). */
	public final List<int[]> points = new ArrayList<>();
	public volatile float threshold = 0.5f;
	/** This oar's share of the rower's force (1 = all of the peak force). */
	public volatile double forceFactor = 1.0;
	/** True after the calibration handshake (31 {2}): the sensor streams CMD 21 instead of 20. */
	public volatile boolean calibrationMode;
	public volatile boolean zeroed;
	int frames;
	int gyroSteps;
	int angleOffset;
	double lastForce;
	double lastAngle = RowingMotion.CATCH;

	public OarSensor(String name) {
		this.name = name;
	}

	/** Answers one command; p is the payload, len its true length or -1 when zero-padded. */
	synchronized List<byte[]> answer(int cmd, byte[] p, int len) {
		List<byte[]> out = new ArrayList<>();
		switch (cmd) {
			case 11: // zero the oars
				zeroed = true;
				out.add(new Out().u8(12).toByteArray());
				break;
			case 13:
				out.add(new Out().u8(13).u8(battery).toByteArray());
				break;
			case 18:
				out.add(new Out().u8(18).u16(firmware).toByteArray());
				break;
			case 22:
				out.add(table());
				break;
			case 24:
				out.add(new Out().u8(24).i32(scale).toByteArray());
				break;
			case 26:
				out.add(new Out().u8(26).i32(zeroPoint).toByteArray());
				break;
			case 28:
				out.add(new Out().u8(28).f32(spanLow).f32(spanHigh).u8(spanFlag).toByteArray());
				break;
			case 31: // mode handshake: {1, mode} normal, {2} calibration; echoed
				calibrationMode = p[0] == 2;
				out.add(calibrationMode ? new byte[]{31, 2} : new byte[]{31, p[0], p[1]});
				break;
			case 32:
				out.add(new Out().u8(32).text(String.format("%s fw %d battery %d%% gain %d zero %d points %d",
						name, firmware, battery, scale, zeroPoint, points.size())).toByteArray());
				break;
			case 34: {
				Out o = new Out().u8(34).u8(0).f32(coeffs[0]).f32(coeffs[1]).f32(coeffs[2]);
				out.add((firmware >= 2030 ? o.i32(calibrationMs) : o).toByteArray());
				break;
			}
			case 35: { // [0][n floats][ms if fw >= 2030]; padded single packets carry 3 floats
				int extra = firmware >= 2030 ? 4 : 0;
				int n = len < 0 ? 3 : Math.max(0, (len - 1 - extra) / 4);
				for (int i = 0; i < n && i < 3 && 1 + 4 * i + 4 <= p.length; i++) {
					coeffs[i] = Float.intBitsToFloat(i32(p, 1 + 4 * i));
				}
				if (extra > 0 && 1 + 4 * n + 4 <= p.length) {
					calibrationMs = i32(p, 1 + 4 * n);
				}
				out.add(new byte[]{35});
				break;
			}
			case 36: {
				Out o = new Out().u8(36).u16(points.size());
				for (int[] pt : points) {
					o.i32(pt[0]).u16(pt[1] < 0 ? 0xFFFF : pt[1]);
				}
				out.add(o.toByteArray());
				break;
			}
			case 37: {
				points.clear();
				int n = u16(p, 0);
				for (int i = 0, o = 2; i < n && o + 6 <= p.length; i++, o += 6) {
					int index = u16(p, o + 4);
					points.add(new int[]{i32(p, o), index == 0xFFFF ? -1 : index});
				}
				break;
			}
			case 38:
				out.add(new byte[]{38, 1});
				break;
			case -11: // restart with the default config
				config = DEFAULT_CONFIG;
				break;
			case -12: { // new config text
				int n = len < 0 ? p.length : len;
				while (n > 0 && p[n - 1] == 0) {
					n--;
				}
				config = new String(p, 0, n, StandardCharsets.US_ASCII).trim();
				break;
			}
			case -13:
				out.add(new Out().u8(-12).text(config).toByteArray());
				break;
			case -15: // buttons: 0 = take a force sample, others = show the coefficients
				out.add(p[0] == 0 ? sensorValue()
						: new Out().u8(-16).f32(coeffs[0]).f32(coeffs[1]).f32(coeffs[2]).f32(threshold)
								.u16(zeroed ? 1 : 0).toByteArray());
				break;
			case -17:
				out.add(sensorValue());
				break;
			case -18:
				out.add(new Out().u8(-18).f32(threshold).toByteArray());
				break;
			case -19: // gyro calibration: 3 begin, 1 next, 2 finish, 0 + angle = start angle
				if (p[0] == 3) {
					gyroSteps = 0;
					out.add(new byte[]{-19, 3});
				} else if (p[0] == 1) {
					gyroSteps++;
					out.add(new byte[]{-19, 1, (byte) (gyroSteps < 3 ? 1 : 0)});
				} else if (p[0] == 2) {
					out.add(new byte[]{-19, 2});
				} else if (p[0] == 0) {
					angleOffset = i32(p, 1);
				}
				break;
			default: // 9 (close ping), 23 and unknown commands get no reply
				break;
		}
		return out;
	}

	/** Next stream frame from six 10 ms samples of the rower. */
	synchronized byte[] streamFrame(double[] angles, double[] forces) {
		Out o = new Out();
		if (!calibrationMode) {
			o.u8(20);
			for (int i = 0; i < 6; i++) {
				int f = clamp((int) Math.round(forces[i] * forceFactor * 64), 0, 0xFFFF);
				o.u8(f >> 8).u8(f).u8(clamp((int) Math.round(angles[i]), 0, 255));
			}
		} else {
			// CMD 21: three groups of four 10-bit values (force, angle, 512, angle rate + 512)
			o.u8(21);
			for (int i = 0; i < 6; i += 2) {
				int x = clamp((int) Math.round(100 + 2 * forces[i] * forceFactor), 0, 1023);
				int y = clamp((int) Math.round(4 * angles[i]), 0, 1023);
				int z = 512;
				int w = clamp((int) Math.round(20 * (angles[i] - lastAngle)), -512, 511) + 512;
				lastAngle = angles[i];
				o.u8(x >> 2).u8((x & 3) << 6 | y >> 4).u8((y & 0xF) << 4 | z >> 6).u8((z & 0x3F) << 2 | w >> 8).u8(w);
			}
		}
		lastForce = forces[5] * forceFactor;
		return o.toByteArray();
	}

	private byte[] sensorValue() {
		return new Out().u8(-17).f32((float) lastForce).toByteArray();
	}

	/**
	 * CMD 22: the battery history, in the layout the name's type uses: [interval in minutes]
	 * [count][levels in %, oldest first, the last = battery]; type-3/4 names add a u16 parameter
	 * and give each level a current (value = v * 2 - 255 mA).
	 */
	private byte[] table() {
		byte[] levels = {100, 96, 91, (byte) battery};
		int[] currents = {12, 12, 11, 11};
		Out o = new Out().u8(22).u8(batteryIntervalMinutes);
		if (Character.isLetter(name.charAt(10))) {
			o.u16(levels.length).u16(0);
			for (int i = 0; i < levels.length; i++) {
				o.u8(levels[i]).u8((currents[i] + 255) / 2);
			}
		} else {
			(firmware >= 2030 ? o.u16(levels.length) : o.u8(levels.length)).write(levels, 0, levels.length);
		}
		return o.toByteArray();
	}

	void reset() {
		calibrationMode = false;
		gyroSteps = 0;
	}

	static int clamp(int v, int lo, int hi) {
		return Math.max(lo, Math.min(hi, v));
	}

	static int u16(byte[] b, int o) {
		return o + 2 <= b.length ? (b[o] & 0xFF) | (b[o + 1] & 0xFF) << 8 : 0;
	}

	static int i32(byte[] b, int o) {
		return u16(b, o) | u16(b, o + 2) << 16;
	}

	/** Little-endian writer. */
	static class Out extends ByteArrayOutputStream {
		Out u8(int v) {
			write(v);
			return this;
		}

		Out u16(int v) {
			return u8(v).u8(v >> 8);
		}

		Out i32(int v) {
			return u16(v).u16(v >> 16);
		}

		Out f32(float v) {
			return i32(Float.floatToIntBits(v));
		}

		Out text(String s) {
			byte[] b = s.getBytes(StandardCharsets.US_ASCII);
			write(b, 0, b.length);
			return this;
		}
	}
}
