/*
 * Base for the sample buffers: type is 0 for the stereo subclass and 1 for the mono one. The base
 * accumulate and isConsistent throw NullPointerException, so subclasses must override them.
 */
package com.dev.biorower.app.workout;

public class SampleBuffer {
    public float maxValue = 0.0f;
    public int type;

    public SampleBuffer(int i) {
        this.type = i;
    }

    public void reset() {
        this.maxValue = 0.0f;
    }

    public void accumulate(TrackPointList trackPointList) {
        throw null;
    }

    public boolean isConsistent() {
        throw null;
    }

}
