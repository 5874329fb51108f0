/*
 * Flattens stroke signals into two parallel lists, force samples as floats and angle samples as
 * shorts, and keeps the largest frcMax in maxValue. Every track point's signalData must be a
 * SingleSignal, or the cast throws. accumulate appends to what is already held, so reset must run
 * between independent passes.
 */
package com.dev.biorower.app.workout;

import java.util.ArrayList;

public class MonoSampleBuffer extends SampleBuffer {
    public ArrayList<Float> floats = new ArrayList<>(1048576);
    public ArrayList<Short> shorts = new ArrayList<>(1048576);

    public MonoSampleBuffer() {
        super(1);
    }

    @Override
    public void reset() {
        super.reset();
        this.floats.clear();
        this.shorts.clear();
    }

    @Override
    public void accumulate(TrackPointList trackPointList) {
        // maxValue restarts on each call while the lists keep earlier samples, so it covers only
        // this call's strokes.
        this.maxValue = 0.0f;
        int size = trackPointList.size();
        for (int i = 0; i < size; i++) {
            SingleSignal singleSignal = (SingleSignal) ((TrackPoint) trackPointList.get(i)).signalData;
            if (singleSignal.frc != null) {
                for (int i2 = 0; i2 < singleSignal.frc.length; i2++) {
                    this.floats.add(Float.valueOf(singleSignal.frc[i2]));
                }
                float f = this.maxValue;
                float f2 = singleSignal.frcMax;
                if (f < f2) {
                    this.maxValue = f2;
                }
                for (int i3 = 0; i3 < singleSignal.angle.length; i3++) {
                    this.shorts.add(Short.valueOf(singleSignal.angle[i3]));
                }
            } else {
                // A stroke without force data ends the pass; strokes before it stay in the lists,
                // and later ones are skipped.
                return;
            }
        }
    }

    @Override
    public boolean isConsistent() {
        return this.floats.size() == this.shorts.size();
    }

    public int getSampleCount() {
        return this.floats.size();
    }
}
