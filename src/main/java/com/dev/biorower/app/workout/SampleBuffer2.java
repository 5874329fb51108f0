/*
 * Stores pairs of a force value and a code in parallel arrays sized by RingBuffer's capacity,
 * using RingBuffer's index logic. add writes at end and then advances, which drops the oldest pair
 * once the buffer is full. The offset readers resolve positions relative to a reference index or
 * to start.
 */
package com.dev.biorower.app.workout;

public class SampleBuffer2 extends RingBuffer {
    public float[] values;
    public short[] codes;

    public SampleBuffer2(){
        super(5);
        values= new float[capacity];
        codes = new short[capacity];
        reset();
    }

    @Override
    public void reset() {
        start = 0;
        end = 0;
        peak = 0f;
    }
    public void add(float frc, short code) {
        values[end] = frc;
        // Codes are stored with 0x5A subtracted, so every reader sees the shifted value.
        codes[end] = (short)( code - 0x5A );
        if (peak < frc) { peak = frc; }
        advance();
    }

    // code at offset from refPtr
    public short shortAt(int refPtr, int offset){
        return codes[wrapIndex(refPtr, offset)];
    }

    // value at offset from refPtr
    public float floatAt(int refPtr, int offset){
        return values[wrapIndex(refPtr, offset)];
    }

    // 短めのラッパー
    public short shortFromStart(int offset){
        return shortAt(start, offset);
    }
    public float floatFromStart(int offset){
        return floatAt(start, offset);
    }


}
