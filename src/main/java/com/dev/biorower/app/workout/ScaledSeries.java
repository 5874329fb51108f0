/*
 * A WorkoutCalculator that doubles the results of computeAverage and accumulateSlopeWork and
 * otherwise behaves as its parent.
 */
package com.dev.biorower.app.workout;

public class ScaledSeries extends WorkoutCalculator {
    public ScaledSeries(Session ws)
    {
        super(ws);
    }

    @Override
    public float computeAverage(float[] values) {
        return super.computeAverage(values)*2f;
    }

    @Override
    public float accumulateSlopeWork(float value, float[] values, short[] samples, int from, int to, float factor) {
        return super.accumulateSlopeWork(value,values,samples,from,to,factor)*2f;
    }
}
