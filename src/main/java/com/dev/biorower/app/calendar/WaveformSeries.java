/*
 * Draws each stroke's trace: point i3 of sample i2 takes its x from the SingleSignal angle array
 * and its mirrored value from frc, so signalData must be a SingleSignal and frc must be at least
 * as long as angle.
 */
package com.dev.biorower.app.calendar;

import com.dev.biorower.app.workout.SingleSignal;
import com.dev.biorower.app.workout.TrackPoint;

public class WaveformSeries extends TraceGraph {
    public WaveformSeries(boolean z, String str, String str2) {
        super(z, str, str2);
    }

    @Override
    public int getGridCount(int i, int i2) {
        // With no samples, or no angle array, the stroke has no points.
        if (this.samples != null) {
            short[] sArr = ((SingleSignal) ((TrackPoint) this.samples.get(i2)).signalData).angle;
            if (sArr != null) {
                return sArr.length;
            }
        }
        return 0;
    }

    @Override
    public float getStepX(int i, int i2, int i3) {
        return this.samples != null ? (float) ((SingleSignal) ((TrackPoint) this.samples.get(i2)).signalData).angle[i3] : (short) 0;
    }

    @Override
    public float getMirroredX(int i, int i2, int i3) {
        return this.samples != null ? ((SingleSignal) ((TrackPoint) this.samples.get(i2)).signalData).frc[i3] : 0.0f;
    }
}
