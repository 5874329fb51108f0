/*
 * Finds the start and end of a pulse in a stream of force values and codes held in a
 * SampleBuffer2. Callers push samples with addSample and then call updateBoundaries, which runs
 * scanForEdge over the codes that arrived since position. The scan smooths successive code
 * differences and tracks whether the smoothed value stays above or below a threshold. A rise sets
 * startIndex, and a later edge at least 100 samples away sets endIndex. The finished range is
 * copied out by fillRange, codesInRange or valuesInRange, and beginAtEnd turns the old end into
 * the next start.
 */
package com.dev.biorower.app.workout;

import android.util.Pair;

import com.dev.biorower.util.FloatRingBuffer;
import com.dev.biorower.util.IntRingBuffer;

public class PulseTracker extends TrackerBase {

    // Counter config
    public SampleBuffer2 samples;
    /**
     * Holds the smoothed code difference for each processed sample. The edge logic reads these
     * values back from the newest entry.
     */
    FloatRingBuffer averages;
    IntRingBuffer diffWindow; // Contains the last 6 count differences
    /**
     * A value of -1 means there is no previous code, so the first difference after reset counts as
     * 0.
     */
    public int lastCode;
    /**
     * Holds the largest force passed to addSample since the last reset.
     */
    public float peakValue;
    /**
     * Set to true by reset and by a reported flat run, and set to false when a rise is found. The
     * flat-run check runs only while it is false.
     */
    public boolean scanPending;

    public PulseTracker(int rawBufferSize){
        this(new SampleBuffer2(), rawBufferSize );
    }

    public PulseTracker( RingBuffer buffer, int rawBufferSize ){
        super(buffer);
        // The buffer must be a SampleBuffer2, otherwise this cast throws ClassCastException.
        this.samples = (SampleBuffer2)buffer;
        diffWindow = new IntRingBuffer(6);
        averages = new FloatRingBuffer(30);
        // The TrackerBase constructor already calls reset, but at that point averages was still
        // null. This call runs reset with every field in place.
        reset();
    }

    // copies the current range into the given SingleSignal; the second value is the distance from the range end to the buffer end
    public Pair<Boolean, Integer> fillRange(Object target, boolean flag) {
        int length;
        int remaining;
        // The target must be a SingleSignal. The first value is always true. The second value counts
        // the samples received after endIndex, and is 0 when no range is set.
        if (hasRange() && (length = rangeLength()) > 0) {
            // Example: with endIndex 10 and samples.end 40, remaining is 30 samples.
            SingleSignal data = (SingleSignal) target;
            data.frc = new float[length];
            data.angle = new short[length];
            samples.copyRange(samples.values, data.frc, startIndex, endIndex);
            samples.copyRange(samples.codes, data.angle, startIndex, endIndex);
            remaining = samples.distance(endIndex, samples.end);
        } else {
            remaining = 0;
        }
        return new Pair<>(true, remaining);
    }

    @Override
    public void reset() {
        super.reset();
        position = 0;
        lastCode = -1;
        // The null check is needed because the TrackerBase constructor runs this override before
        // averages is assigned.
        if (averages != null) { averages.clear(); }
        inPeak = false;
        scanPending = true;
        startIndex = -1;
        endIndex = -1;
        peakValue = 0;
    }

    public void addSample(float frcValue, short code) {
        // When the buffer is full, add moves samples.start forward. If position was sitting on
        // start, it follows start so that it does not point at the slot being overwritten.
        boolean atStart = (position == samples.start);
        samples.add(frcValue, code);
        if (peakValue < frcValue) { peakValue = frcValue;}
        if (atStart) { position = samples.start; }
    }
    public short codeAt(int offset){ return samples.shortAt(startIndex, offset); }
    public float floatAt(int offset){ return samples.floatAt(startIndex, offset); }

    // ====================== start logic
    public boolean updateBoundaries(){
        if (startIndex == -1) { // looking for start
            startIndex = scanForEdge();
            if (startIndex != -1) {
                return true;
            }
        } else if (endIndex == -1) { // looking for end
            int index = scanForEdge();
            // An edge that is closer than 100 samples to the start is dropped and returns false.
            // The scan state it changed, such as inPeak, stays changed.
            if (index != -1 && samples.distance(startIndex, index) >= 100) { // we need at least 100 samples for a range
                endIndex = index;
                return true;
            }
        }
        return false;
    }
    public int scanForEdge() {
        int count = pendingCount();
        for (int x = 0; x < count; x++) {
            short code = samples.shortAt(position, x);
            // Each new code adds its difference from the previous code to the six-entry window.
            // The mean of the stored differences is then pushed to averages.
            int diff = (lastCode != -1) ? (code - lastCode) : 0;
            lastCode = code;
            diffWindow.push(diff);
            int col = diffWindow.getReadIndex();
            int sum = 0;
            for (int i = 0; i < col; i++) {
                sum += diffWindow.get(i);
            }
            averages.push((col > 0) ? (sum / (float) col) : 0f);
        }
        // Marks every sample up to the buffer end as processed, so the next call only sees newer
        // samples.
        position = samples.end;

        int col = averages.getReadIndex();
        // No edge can be reported until at least 12 smoothed values exist.
        if (col >= 12) {
            int count1 = 0;
            int count2 = 0;
            if (inPeak) {
                int i = col - 1;
                while ( i >= 0 && count1 < 12 ){
                    if (averages.get(i) >= 0.05) { break; } // all samples below threshhold?
                    count1++;
                    i--;
                }
                // Leaving a peak needs the 12 newest averages to fall below 0.05. It only clears
                // inPeak and still returns -1.
                if ( count1 >= 12) { inPeak = false; }
            } else {
                int i = col - 1;
                while ( i >= 0 && count1 < 12 ){
                    if (averages.get(i) < 0.05) { break; }
                    count1++;
                    i--;
                }
                if (count1 >= 12) { // all samples above threshhold?
                    inPeak = true;
                    int index = col - 1 - count1;
                    // From the end of the 12 high averages, the scan walks further back over
                    // positive averages. Then, through the codes, it walks back while each earlier
                    // code is lower. Example: 12 high values plus 3 more positive ones give count1
                    // 15, and two further descending codes give 17. The start is then the offset
                    // size-18 from samples.start.
                    while (index >= 0 && !(averages.get(index) <= 0)) {
                        index--;
                        count1++;
                    }
                    // mark this edge as the beginning.
                    // 最適な値を決定。具体的には低いcode値より更に低いcode値からの遷移を単調増加で検出し始める
                    int distance = samples.size();
                    short lowCode = samples.shortFromStart(distance - count1);
                    int j = distance - 1 - count1;
                    while (j >= 0) {
                        short code = samples.shortFromStart(j);
                        if (lowCode > code){
                            lowCode = code;
                            j--;
                            count1++;
                        } else { break; }
                    }

                    int index1 = samples.wrapIndex(distance - 1 - count1);
                    scanPending = false;
                    return index1;
                } else if (!scanPending) {
                    // check whether the last 150 codes stayed within a range of 5
                    int distance = samples.size();
                    // Once more than 150 samples are held, if the 151 newest codes span at most 5
                    // (for example codes 10 to 15), the point 151 samples before the newest is
                    // reported as an edge. A code 16 in that run would break the span.
                    if (distance > 150) {
                        int x = distance - 1;
                        short lowCode = samples.shortFromStart(x);
                        short highCode = lowCode;
                        x--;
                        count2 = 0;
                        while (x >= 0 && count2 < 150){
                            short code = samples.shortFromStart(x);
                            if (lowCode > code) {
                                lowCode = code;
                            } else if (highCode < code) {
                                highCode = code;
                            }
                            if ( highCode-lowCode >5 ) {
                                count2 = -1;
                                break;
                            }
                            count2++;
                            x--;
                        }
                        if (count2 > -1) {
                            int index2 = samples.wrapIndex(distance - 1 - 150);
                            scanPending = true;
                            return index2;
                        }
                    }
                }
            }
        }
        return -1;
    }
    // ==================== end logic

    public int pendingCount() {  return samples.distanceTo(position); }

    // 階調値データの範囲を切り出す
    public short[] codesInRange() {
        if (hasRange() ) {
            int length = rangeLength();
            if ( length > 0) {
                short[] list = new short[length];
                samples.copyRange(samples.codes, list, startIndex, endIndex);
                return list;
            }
        }
        return null;
    }

    // 範囲の大きさを返す
    public int rangeLength() {
        // An open range, with no end set, is measured up to the buffer end. In the wrapped case
        // with lastIndex 500, startIndex 490 and end 10, the result is 500 - 479 = 21 slots: 490
        // to 500, then 0 to 9.
        int range = 0;
        if (startIndex != -1) {
            int end = (endIndex != -1) ? endIndex : samples.end;
            range = (startIndex <= end)
                    ? end - startIndex
                    : samples.lastIndex - (startIndex - end - 1);
        }
        return range;
    }

    // プッシュされた強度データを切り出す
    public float[] valuesInRange() {
        if (hasRange()) {
            int len = rangeLength();
            if ( len > 0) {
                float[] list = new float[len];
                samples.copyRange(samples.values, list, startIndex, endIndex);
                return list;
            }
        }
        return null;
    }

    // empty 判定
    public boolean isBufferEmpty(){ return samples.isEmpty(); }
    public boolean isSixSamples(){ return samples.size() == 6; }

    public void beginAtEnd(){
        // With no end set, the next range starts at the current buffer end.
        startIndex = (endIndex == -1) ? samples.end : endIndex;
        endIndex = -1;
    }

}
