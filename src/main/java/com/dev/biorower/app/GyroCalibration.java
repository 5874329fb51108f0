/*
 * Drives a gyro calibration sequence through calibState. It sends command byte -19 with a one-byte
 * or angle payload to the active device and dispatches event 87 when the state moves.
 * startAngleCalibration moves CALIB_STATE_IDLE to STARTING, nextStep moves STARTING to NEXT, and
 * finishAngle returns STARTING or NEXT to IDLE. reset() or cancel() is the only way out of
 * CALIB_STATE_BEGUN.
 */
package com.dev.biorower.app;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.util.ByteBuffer;
import com.dev.biorower.util.ByteWriter;
import com.dev.biorower.util.IntBitSet;

public class GyroCalibration extends BaseController {
	public int calibState;
	public Boolean calibrating;

	public GyroCalibration(BiorowerApp app) {
		super(app);

		calibState = CALIB_STATE_IDLE;
		calibrating = false;
	}

	@Override
	public void onEvent(IntBitSet flags, Object param) {
		
	}

	public void reset() {
		calibState = CALIB_STATE_IDLE;
		calibrating = false;
	}

	public void cancel() {
		reset();
	}

	public void beginStep(boolean eccentric) {
		if (calibState == CALIB_STATE_IDLE) {
			if (eccentric) {
				calibState = CALIB_STATE_BEGUN;
				// The eccentric branch only changes local state; the other branch sends payload 3
				// and leaves calibState unchanged.
				app.dispatchEvent(new int[] { 87 });
			} else {
				app.service.deviceListener.sendToActive((byte) -19, new byte[] { 3 });
			}
		}
	}

	public void nextStep(boolean eccentric) {
		if (calibState == CALIB_STATE_STARTING) {
			if (eccentric) {//next step
				calibState = CALIB_STATE_NEXT;
				app.dispatchEvent(new int[] { 87 });
			} else {
				// As in beginStep, the non-eccentric path only sends a command (payload 1) and
				// stays in CALIB_STATE_STARTING.
				app.service.deviceListener.sendToActive((byte) -19, new byte[] { 1 });
			}
		}
	}

	public void finishAngle(boolean eccentric) { 
		if (calibState == CALIB_STATE_STARTING || calibState == CALIB_STATE_NEXT) {
	        if (eccentric) {
				// Only the eccentric path sends payload 2; either path ends in CALIB_STATE_IDLE
				// with event 87.
				app.service.deviceListener.sendToActive((byte) -19, new byte[] { 2 });
	        }

	        //switch to idle state
			calibState = CALIB_STATE_IDLE;
			app.dispatchEvent(new int[] { 87 });
		}		
	}

	public void startAngleCalibration(int angle) {
		if (calibState == CALIB_STATE_IDLE) {
			//send angle to start angle calibration
			ByteBuffer b = new ByteBuffer(5);

            // The payload is a zero byte followed by the angle; the same angle is also stored
            // under gyro_coeff_calib_angle.
            ByteWriter.writeByte(b, (byte)0);
            ByteWriter.writeInt(b, angle);

            app.service.deviceListener.sendToActive((byte) -19, b.bytes);

            app.service.settings.putInt("gyro_coeff_calib_angle", angle);
            
            calibState = CALIB_STATE_STARTING;

            app.dispatchEvent(new int[] { 87 });
		}		
	}

	public static final int CALIB_STATE_IDLE = 0;
	public static final int CALIB_STATE_STARTING = 1;
	public static final int CALIB_STATE_NEXT = 2;
	public static final int CALIB_STATE_BEGUN = 3;
}
