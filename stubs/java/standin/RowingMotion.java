package standin;

/**
 * The rower the stand-in sensors measure: a drive/recovery cycle sampled at 100 Hz.
 *
 * Angles are oar angles in degrees + 90, as the sensors send them (catch -55 deg = 35, finish
 * +35 deg = 125). During the drive the angle sweeps from catch to finish with a half-sine force
 * curve; during the recovery it sweeps back with no force. A stroke rate of 0 lets the current
 * stroke finish and then rests at the catch. The heart rate follows the effort with a lag of
 * about 20 s.
 */
public class RowingMotion {
	public static final int CATCH = 35;
	public static final int FINISH = 125;

	/** Strokes per minute; 0 = resting. */
	public volatile double strokeRate = 0;
	/** Peak handle force of a stroke in newtons. */
	public volatile double peakForce = 300;

	double phase;          // 0..1 within the stroke, 0 = catch
	double period = 2.5;   // seconds of the stroke in progress
	double heartRate = 70;
	public double angle = CATCH;
	public double force;

	/** Advances by one 10 ms sample and updates angle and force. */
	public synchronized void step() {
		double rate = strokeRate;
		if (phase == 0 && rate > 0) {
			period = 60.0 / rate;
		}
		if (phase > 0 || rate > 0) {
			phase += 0.01 / period;
			if (phase >= 1) {
				phase = 0;
			}
		}
		double drive = Math.min(0.9, 0.45 * period) / period;
		double sweep = FINISH - CATCH;
		if (phase < drive) {
			double u = phase / drive;
			angle = CATCH + sweep * (1 - Math.cos(Math.PI * u)) / 2;
			force = peakForce * Math.sin(Math.PI * u);
		} else {
			double u = (phase - drive) / (1 - drive);
			angle = FINISH - sweep * (1 - Math.cos(Math.PI * u)) / 2;
			force = 0;
		}
		double target = rate > 0 ? 95 + 1.5 * rate + 0.08 * peakForce : 70;
		heartRate += (target - heartRate) * 0.0005;
	}

	public synchronized int heartRate() {
		return (int) Math.round(heartRate);
	}
}
