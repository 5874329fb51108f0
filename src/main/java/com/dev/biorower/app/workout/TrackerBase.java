/*
 * Holds a ring buffer together with the scan position and the start and end indices of a detected
 * range, where -1 means unset. The constructor calls reset, which subclasses override, so those
 * overrides run before subclass fields are assigned.
 */
package com.dev.biorower.app.workout;

public class TrackerBase {

    public RingBuffer buffer;
    public int position;
    public int startIndex;
    public int endIndex;
    public boolean inPeak;

    public TrackerBase(RingBuffer buffer){
        this.buffer = buffer;
        reset();
    }

    public void reset() {
        buffer.reset();
        position = 0;
        startIndex = -1;
        endIndex = -1;
        inPeak = false;
    }

    // NOTE: -1 = index not set
    public boolean hasStart(){ return startIndex != -1; }
    public boolean hasRange(){ return startIndex != -1 && endIndex != -1; }
}
