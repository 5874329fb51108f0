/*
 * Like the mono buffer, but for DualSignal strokes. Left and right force samples go to
 * primaryFloats and secondaryFloats, left and right angle samples to primaryShorts and
 * secondaryShorts, and maxValue keeps the largest frcMax. The lists grow across calls until reset.
 */
package com.dev.biorower.app.workout;

import java.util.ArrayList;

public class StereoSampleBuffer extends SampleBuffer {
    public ArrayList<Float> primaryFloats = new ArrayList<>(1048576);
    public ArrayList<Float> secondaryFloats = new ArrayList<>(1048576);
    public ArrayList<Short> primaryShorts = new ArrayList<>(1048576);
    public ArrayList<Short> secondaryShorts = new ArrayList<>(1048576);

    public StereoSampleBuffer() {
        super(0);
    }

    @Override
    public void reset() {
        super.reset();
        this.primaryFloats.clear();
        this.secondaryFloats.clear();
        this.primaryShorts.clear();
        this.secondaryShorts.clear();
    }

    @Override
    public void accumulate(TrackPointList trackPointList) {
        // maxValue restarts on each call while the lists keep earlier samples, so it covers only
        // this call's strokes.
        this.maxValue = 0.0f;
        int size = trackPointList.size();
        for (int i = 0; i < size; i++) {
            DualSignal dualSignal = (DualSignal) ((TrackPoint) trackPointList.get(i)).signalData;
            // All four arrays must be present; the first stroke missing any of them ends the pass,
            // keeping what earlier strokes added.
            if (dualSignal.frcLeft != null && dualSignal.frcRight != null && dualSignal.angleLeft != null && dualSignal.angleRight != null) {
                for (int i2 = 0; i2 < dualSignal.frcLeft.length; i2++) {
                    this.primaryFloats.add(Float.valueOf(dualSignal.frcLeft[i2]));
                }
                for (int i3 = 0; i3 < dualSignal.frcRight.length; i3++) {
                    this.secondaryFloats.add(Float.valueOf(dualSignal.frcRight[i3]));
                }
                float f = this.maxValue;
                float f2 = dualSignal.frcMax;
                if (f < f2) {
                    this.maxValue = f2;
                }
                for (int i4 = 0; i4 < dualSignal.angleLeft.length; i4++) {
                    this.primaryShorts.add(Short.valueOf(dualSignal.angleLeft[i4]));
                }
                for (int i5 = 0; i5 < dualSignal.angleRight.length; i5++) {
                    this.secondaryShorts.add(Short.valueOf(dualSignal.angleRight[i5]));
                }
            } else {
                return;
            }
        }
    }

    @Override
    public boolean isConsistent() {
        // Each side's force and angle counts must match, but left and right need not match each
        // other; for example 100 samples on the left and 98 on the right still pass.
        return this.primaryFloats.size() == this.primaryShorts.size() && this.secondaryFloats.size() == this.secondaryShorts.size();
    }
}
