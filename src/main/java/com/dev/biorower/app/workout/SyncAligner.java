/*
 * Collects 50 timestamped values from each of two sides and derives one sync offset from them.
 * resetCounts must run before addRecord, because both counts start at -1. addRecord stores side 0
 * as lead and any other side as lag, and computeSync runs only on the call that fills the second
 * array. computeSync takes pairwise lag-minus-lead differences, and averageOffset reduces them to
 * syncOffset, which updateHold scales into holdOffset.
 */
package com.dev.biorower.app.workout;

public class SyncAligner {

    private static final int SAMPLE_COUNT = 50;

    public static class Sample {
        public int value;
        public long timestamp;
        public Sample(int value, long timestamp) {
            this.value = value;
            this.timestamp = timestamp;
        }
    }

    public int syncOffset = 0;
    public int holdOffset = 0;
    public Sample[] leadSamples = new Sample[SAMPLE_COUNT];
    public Sample[] lagSamples = new Sample[SAMPLE_COUNT];
    public int leadCount = -1;
    public int lagCount = -1;

    protected int averageOffset(int[] diffValue, int[] diffTimestamp){
        // scale for averaging and rounding to nearest integer
        int value_sum=0;
        int timestamp_sum=0;
        for (int x = 0; x < SAMPLE_COUNT; x++){
            value_sum = value_sum + diffValue[x];
            timestamp_sum = timestamp_sum + diffTimestamp[x];
        }

        // Example: a value sum of 100 gives a mean of 2. A timestamp sum of 6000 gives 6000/50/60
        // = 2, so the offset is 0.
        int value_mean = Math.round((float)value_sum /(float) SAMPLE_COUNT);
        // the timestamp mean is additionally divided by 60
        int timestamp_mean = Math.round((float)timestamp_sum / (float)SAMPLE_COUNT/60.0f);

        return value_mean - timestamp_mean;
    }

    public void reset(){};
    public void onStep(int diff){}
    public void onSync(int sync){
        if (isFull()) {  }
    }
    public void onPair(int leadValue,long leadTime,int lagValue,long lagTime){
        if (isFull()) {  }
    }
    public void onFinish(){}


    public void updateHold(int leftValue,int rightValue){
        if (isFull()) {
            // Example: syncOffset 3 with right 10 and left 8 gives 6 * (3 - 2) = 6. Before both
            // arrays are full, holdOffset is left unchanged.
            holdOffset = 6 * (syncOffset - (rightValue - leftValue));
        }
    }

    public boolean addRecord(int value, long timestamp, int side) {
        if (side == 0) {
            // Records that arrive after a side already holds 50 samples are dropped and return
            // false.
            if (leadCount >= SAMPLE_COUNT) { // exit if full
                return false;
            }
            leadSamples[leadCount++] = new Sample(value, timestamp);
            if (!isFull()) { return false; }
        } else {
            if (lagCount >= SAMPLE_COUNT) { // exit if full
                return false;}
            lagSamples[lagCount++] = new Sample(value, timestamp);
            if (!isFull()) { return false;}
        }
        computeSync();
        return true;
    }

    protected void computeSync(){
        int[] diffValue = new int[SAMPLE_COUNT];
        int[] diffTimestamp = new int[SAMPLE_COUNT];
        int x;
        String debugText = "Signal sync:\n";
        for (x=0; x<SAMPLE_COUNT; x++) { debugText += String.valueOf(leadSamples[x].value)+", "; }
        debugText += "\n";
        for (x=0; x<SAMPLE_COUNT; x++) { debugText += String.valueOf(lagSamples[x].value)+", "; }
        debugText += "\n" + "[ ";
        for (x=0; x< SAMPLE_COUNT; x++){
            // Pairs samples by arrival order: the nth lead sample is matched with the nth lag
            // sample.
            diffValue[x] = lagSamples[x].value-leadSamples[x].value;
            diffTimestamp[x] = (int)(lagSamples[x].timestamp - leadSamples[x].timestamp);
            debugText += String.valueOf(diffValue[x])+" - "+String.valueOf(lagSamples[x].timestamp - leadSamples[x].timestamp)+", ";
        }
        syncOffset = averageOffset(diffValue, diffTimestamp);
    }

    public boolean hasPartialData(){
        // Returns true once both counts have been reset and at least one side still has fewer than
        // 50 samples.
        return (leadCount >= 0 && lagCount >= 0 && (leadCount < SAMPLE_COUNT || lagCount < SAMPLE_COUNT));
    }

    public boolean isFull(){ return leadCount == SAMPLE_COUNT && lagCount == SAMPLE_COUNT; }
    public void clearHold(){ holdOffset=0; }
    public void resetCounts(){
        leadCount = 0;
        lagCount = 0;
    }


}
