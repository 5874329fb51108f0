/*
 * Adds a fallback boundary to PulseTracker. setWindow records a candidate offset and a window of
 * buffer positions starting 30 past it and spanning halfWindow. If the edge scan finds nothing
 * while the buffer end lies inside that window, the candidate becomes the start or, once a start
 * exists, the end.
 */
package com.dev.biorower.app.workout;

public class WindowedPulseTracker extends PulseTracker {

    public int startOffset;
    public int endOffset;
    public int windowStart;
    public int windowEnd;
    public static final int halfWindow = RingBuffer.defaultSize() /2 ;

    public WindowedPulseTracker(int bufferSize) { super(bufferSize); }

    @Override
    public void reset() {
        super.reset();
        windowStart = -1;
        windowEnd = -1;
    }

    // add window functionality to pulse counter
    public void setWindow(int from, int to) {
        startOffset = from;
        if (startIndex == -1) {
            endOffset = -1;
            // Example: from 480 with capacity 501 gives windowStart 510 % 501 = 9, and with
            // halfWindow 250 the window end is 259.
            windowStart = samples.modCapacity(startOffset + 30);
        } else {
            endOffset = to;
            windowStart = samples.modCapacity(endOffset + 30);
        }
        windowEnd = samples.modCapacity(windowStart + halfWindow);
    }

    @Override
    public boolean updateBoundaries() {
        boolean found = super.updateBoundaries();
        if (!found && endIndex == -1 && windowStart != -1) {
            boolean within = false;
            // A window whose start is above its end has wrapped, so the test uses "or" to cover
            // both pieces.
            if (windowStart < windowEnd) {
                if (windowStart <= samples.end &&
                        samples.end <= windowEnd) { within = true; }
            } else {
                if (windowStart <= samples.end ||
                        samples.end <= windowEnd) { within = true; }
            }
            if (within) {
                if (startIndex == -1) {
                    startIndex = startOffset;
                } else {
                    endIndex = endOffset;
                }
                found = true;
            }
        }
        // Any boundary, found by the scan or by the window, clears the window so that it is used
        // at most once.
        if (found && windowStart != -1) {
            windowStart = -1;
            windowEnd = -1;
        }
        return found;
    }

    @Override
    public void beginAtEnd(){
        super.beginAtEnd();
        windowStart = -1;
        windowEnd = -1;
    }


}
