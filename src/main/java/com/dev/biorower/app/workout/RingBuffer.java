package com.dev.biorower.app.workout;

/**
 * Base ring buffer indexing helper.
 */
public class RingBuffer {
    public int start, end;
    public float peak;

    // last valid index; always 1 less than the "raw" array length.
    public int lastIndex = times100(5);  // returns 500
    /**
     * Holds 501 slots but at most 500 samples: one slot stays free so that start == end can mean
     * empty.
     */
    public int capacity = lastIndex + 1;  // one more than you expect to store. So, to have storage for 5 floats, the capacity is 6

    // the argument is not used; the sizes are fixed
    public RingBuffer(int capacity){
        // This runs the subclass's reset() before the subclass constructor body, so an override
        // must not rely on subclass fields being set yet.
        reset();
    }

    public static int times100(int m){
        return m * 100;
    }
    public static int defaultSize(){
        return times100(5);
    }

    public int wrapIndex(int offset) {
        return wrapIndex(start, offset);
    }

    /**
     * Only one wrap is applied, so offset must lie within -capacity..capacity-1. Example: refPtr
     * 498, offset 5 gives 503 - 501 = 2.
     */
    public int wrapIndex(int refPtr, int offset) {
        int index = refPtr + offset;
        if (offset >= 0) {
            if ( index >= capacity)  index -= capacity;
        } else {
            if ( index < 0)  index += capacity;
        }
        return index;
    }

    public boolean isEmpty() {  return start == end;  }

    protected int next(int index) {
        return (index == lastIndex) ? 0 : index + 1;
    }

    public boolean isFull() {
        if (start < end) {
            return (start == 0 && end == lastIndex);
        } else {
            return (start == end + 1);
        }
    }

    /**
     * end always points at the next free slot. When the buffer is full, start moves forward too,
     * which drops the oldest sample.
     */
    protected void advance() {
        if (end == lastIndex) {
            if (start == 0) { start++; }
            end = 0;
        } else { // end < lastIndex
            if (start == end + 1) { start = next(start); }
            end++;
        }
    }



    // distances
    public int size() { return distanceTo(start);  }
    /**
     * The result counts from inclusive to exclusive. Example: from 499, to 2 gives 500 - 496 = 4
     * (slots 499, 500, 0, 1).
     */
    public int distance(int from, int to) {
        if (from <= to) { return to - from; }
        else { return lastIndex - (from - to - 1); }
    }
    public int distanceTo(int from) {  return distance(from, end); }

    public void reset() {
        // subclasses provide the reset
        throw null;
    }

    // wraps a value into the buffer's index range
    public int modCapacity(int value){ return value % capacity; }

    // 配列から指定された範囲の要素をコピーする
    public void copyRange(Object src, Object dst, int from, int to) {
        // to is exclusive. In the wrapped case the tail from..capacity-1 is copied first, then
        // 0..to-1. Example: from 499, to 2 gives count1 2 and count2 2.
        if (from <= to) {  // 1つの範囲
            System.arraycopy(src,
                    from,
                    dst,
                    0,
                    to - from);
        }else{  // 2つの範囲
            int count1 = capacity - from;
            int count2 = to;
            System.arraycopy(src,
                    from,
                    dst,
                    0,
                    count1);
            System.arraycopy(src,
                    0,
                    dst,
                    count1,
                    count2);
        }
    }

    public int wrappedDiff(int a, int b) { // arguments are indices
        int dist = b - a;
        if ( dist > capacity/2){ dist -= capacity; }
        else if ( dist <= -capacity/2){ dist += capacity; }
        return dist;
    }


}
