/*
 * Ring buffer of four parallel short arrays with 501 slots each, so it holds at most 500 samples.
 * add writes all four values at end and advances, dropping the oldest sample when full. peak
 * tracks the largest first value. valueAt reads relative to start or to a given index.
 */
package com.dev.biorower.app.workout;

public class SampleWindow {
    // フィールドデータ
    public short[] firstValues; // １個目のフィールド
    public short[] secondValues; // ２個目のフィールド
    public short[] thirdValues; // ３個目のフィールド
    public short[] fourthValues; // ４個目のフィールド

    // Ring Buffer用のデータ
    public int start, end;
    public float peak;

    public SampleWindow(){
        firstValues= new short[501];
        secondValues = new short[501];
        fourthValues = new short[501];
        thirdValues = new short[501];
        reset();
    }

    // Util
    public int distanceTo(int from) {  return distance(from, end); }
    public int distance(int from, int to) {
        // Example of the wrapped case: from 495 to 3 gives 500 - 491 = 9, which covers slots 495
        // to 500 and then 0 to 2.
        if (from <= to) { return to - from; }
        else { return 500 - (from - to - 1); }
    }
    public int size() { return distanceTo(start); }

    public short valueAt(short[] array, int offset){ return valueAt(array, start, offset); }

    public short valueAt(short[] array, int refPtr, int offset){
        return array[wrapIndex(refPtr, offset)];
    }

    public void reset() {
        start = 0;
        end = 0;
        peak = 0f;
    }

    public void add(short value1, short value2, short value3, short value4) {
        firstValues[end] = value1;
        secondValues[end] = value2;
        thirdValues[end] = value3;
        fourthValues[end] = value4;
        if (peak < value1) { peak = value1; }
        advance();
    }

    protected int next(int index) {
        return (index == 500) ? 0 : index + 1;
    }

    public int wrapIndex(int refPtr, int offset) {
        int index = refPtr + offset;
        // Wraps only upward and only once, so offsets must be non-negative and refPtr + offset
        // must be below 1002.
        if ( index >= 501)  index -= 501;

        return index;
    }
    protected void advance() {
        if (end == 500) {
            if (start == 0) { start++; }
            end = 0;
        } else { // end < 500
            if (start == end + 1) { start = next(start); }
            end++;
        }
    }


}
