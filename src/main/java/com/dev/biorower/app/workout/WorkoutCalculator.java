/*
 * Turns each stroke's sampled force and angle curves into per-stroke figures and folds them into
 * running session and split summaries. processSample derives time, rate, force, angle span, power,
 * calories, speed, distance and pace for a TrackPoint using the helper methods, then updates
 * session.summary and session.currentSplit.summary. Running sums live in fields: reset clears
 * session and split sums, while resetTotals clears only the split ones. Until markFinished runs,
 * firstPass makes the split mirror the session; afterwards the split keeps its own sums, and
 * advanceLap feeds the newest unprocessed split stroke into processSample.
 */
package com.dev.biorower.app.workout;

import com.dev.biorower.app.AppUtils;
import com.dev.biorower.app.PulseAnalyzer;

public class WorkoutCalculator {

    /**
     * Session whose summary and currentSplit summary processSample writes into.
     */
    public Session session;

    /**
     * Curve analyser; computeAverage resets it for each stroke, and its startIndex and endIndex
     * bound the range used for work and left-signal accumulation.
     */
    public PulseAnalyzer sampleStats;

    /**
     * True until markFinished; while true, the split summary and left-signal averages are copied
     * from the session ones instead of being accumulated separately.
     */
    public boolean firstPass;
    /**
     * Scale passed to accumulateSlopeWork as its factor argument.
     */
    public double thresholdFactor;

    /**
     * Session stroke count captured by markFinished; advanceLap adds it to the split's stroke
     * count to give the session total.
     */
    public int roundCount;
    /**
     * Index in currentSplit.strokes of the stroke last processed by advanceLap; -1 after reset.
     */
    public int selectedIndex;

    /**
     * Split distance in metres; it and the other split sums are cleared by resetTotals.
     */
    public float distanceSum;
    /**
     * Time-weighted heart-rate sum and the time it covers, giving the session average; only
     * samples passing the range check count.
     */
    public float heartRateSum;
    public float heartRateTime;
    /**
     * Session sums of force×time and power×time; dividing them by totalTime gives time-weighted
     * averages.
     */
    public float workSum;
    public float powerSum;
    /**
     * Session sum of per-stroke angle spans, divided by stroke count to give angleAvg.
     */
    public float elevationTotal;
    /**
     * Split elapsed time, advanced only after firstPass is cleared.
     */
    public float elapsedTime;
    public float totalTime;

    /**
     * Split counterparts of the heart-rate, force, power and angle sums, cleared by resetTotals.
     */
    public float heartRateWeighted;
    public float heartRateDuration;
    public float workSumLap;
    public float powerSumLap;
    public float elevationLap;
    /**
     * Session distance in metres; summary.distance holds it divided by 1000.
     */
    public float totalDistance;

    public WorkoutCalculator(final Session session) {
        this.session = session;

        this.thresholdFactor = 0.85;

        this.firstPass = true;

        this.sampleStats = new PulseAnalyzer();

        // Zeroes every sum and sets selectedIndex to -1; firstPass stays true.
        this.reset();
    }

    /**
     * Returns the value processSample stores as trackPoint.calories, linear in power and in
     * duration. E.g. power 100 over 2 s: (100·4·0.8604 + 300)·2/3600 = 644.16·2/3600 ≈ 0.358.
     */
    public float estimateSpeed(float power, float duration) {
        return (power * 4.0F * 0.8604F + 300.0F) * duration / 3600.0F;
    }

    /**
     * Sums force times each rising angle step, in radians, from startIndex to endIndex, then
     * scales by factor/time; flat or falling steps add nothing. Returns 0 unless time is positive
     * and 0 ≤ startIndex < endIndex < forces.length. E.g. one step of force 100 rising 2 degrees,
     * factor 0.85, time 2: 100·2·0.01745 ≈ 3.49, times 0.425 ≈ 1.48.
     */
    public float accumulateSlopeWork(float time, float[] forces, short[] angles, int startIndex, int endIndex, float factor) {
        float work = 0.0F;
        if ((time > 0.0F) && (startIndex >= 0) && (startIndex < forces.length) && (endIndex > 0) && (endIndex < forces.length) && (endIndex > startIndex)) {
            short previousAngle = angles[startIndex];
            for (int i = startIndex; i <= endIndex; i++) {
                short angle = angles[i + 1];
                if (angle > previousAngle) {
                    // angle step converted from degrees to radians
                    work += forces[i] * (angle - previousAngle) * 0.017453292F;
                }
                // Updated on every step, including drops, so each step compares neighbouring
                // samples.
                previousAngle = angle;
            }
            work *= factor / time;
        }
        return work;
    }

    /**
     * Resets sampleStats first so the average and the indices it holds come from this curve alone.
     */
    public float computeAverage(float[] forceCurve) {
        sampleStats.reset();
        return sampleStats.averageLevel(forceCurve);
    }

    /**
     * Returns the first index of the largest angle above -90, or -1 when the array is empty or no
     * angle exceeds -90; ties keep the earlier index because only a strictly greater value
     * replaces the current maximum.
     */
    public int indexOfMaxValue(short[] angles) {
        int maxIndex = -1;
        int maxValue = -90;
        for (int k = 0; k < angles.length; k++) {
            int newValue = maxValue;
            int newIndex = maxIndex;
            if (maxValue < angles[k]) {
                newIndex = k;
                newValue = angles[k];
            }
            maxValue = newValue;
            maxIndex = newIndex;
        }
        return maxIndex;
    }

    /**
     * Returns the smallest of the first count angles that lies below 60, or -128 when none does;
     * found records whether any angle passed. E.g. [10, -20, 70] with count 3 gives -20, and [70,
     * 80] gives -128.
     */
    public int findMinimum(short[] angles, int count) {
        int found = 0;
        int lowest = 60;
        for (int k = 0; k < count; k++) {
            if (lowest > angles[k]) {
                lowest = angles[k];
                found |= 1;
            }
        }
        int minimum = (found == 0) ? -128 : lowest;

        return minimum;
    }

    /**
     * Clears only the split accumulators; session sums and totalTime are kept, so markFinished can
     * start a fresh split mid-session.
     */
    public void resetTotals() {
        elapsedTime = 0.0F;
        distanceSum = 0.0F;
        heartRateWeighted = 0.0F;
        heartRateDuration = 0.0F;
        workSumLap = 0.0F;
        powerSumLap = 0.0F;
        elevationLap = 0.0F;
    }

    /**
     * Computes the stroke values of a track point and adds them to the session
     * and split summaries.
     *
     * @param trackPoint to process
     * @param totalStrokes stroke count of the session
     * @param splitStrokes stroke count of the current split
     */
    public void processSample(TrackPoint trackPoint, int totalStrokes, int splitStrokes)
    {
        // The cast requires the track point to carry a SingleSignal.
        SingleSignal signal = (SingleSignal)trackPoint.signalData;

        // Duration from the force sample count at 100 samples per second: 200 samples give 2.0 s
        // and a stroke rate of 60/2 = 30.
        trackPoint.time = (signal.frc.length / 100.0F);

        trackPoint.strokeRate = (trackPoint.time > 0.0F ? 60.0F / trackPoint.time : 0.0F);
        // Must stay before the uses of sampleStats.startIndex and endIndex below, which read
        // sampleStats after this call has reset it and passed it this curve.
        trackPoint.force = computeAverage(signal.frc);

        this.session.frcLeft.accumulate(signal.frc, signal.angle, this.sampleStats.startIndex, this.sampleStats.endIndex);
        // Before markFinished the split's left-signal averages copy the session ones; afterwards
        // they accumulate on their own.
        if (this.firstPass) {
            this.session.currentSplit.leftSignalAvgs.copyFrom(this.session.frcLeft);
        }
        else {
            this.session.currentSplit.leftSignalAvgs.accumulate(signal.frc, signal.angle, this.sampleStats.startIndex, this.sampleStats.endIndex);
        }

        // Angle span is the peak angle minus the lowest angle before the peak; it is 0 when the
        // peak is at index 0 or nothing before it is below 60. E.g. [10, -20, 40]: peak 40 at
        // index 2, low -20, span 60.
        int i = indexOfMaxValue(signal.angle);
        int j = i >= 0 ? findMinimum(signal.angle, i) : -128;
        trackPoint.angle = ((i == -1) || (j == -128) ? 0 : signal.angle[i] - j);
        trackPoint.power = accumulateSlopeWork(trackPoint.time, signal.frc, signal.angle, this.sampleStats.startIndex, this.sampleStats.endIndex, (float)this.thresholdFactor);

        trackPoint.calories = estimateSpeed(trackPoint.power, trackPoint.time);

        // Speed is the cube root of power/2.8, so power 22.4 gives 2.0 and a pace500 of 250; zero
        // power gives zero speed, distance and pace.
        trackPoint.speed = (trackPoint.power > 0.0F ? (float)(1.0D / Math.pow(2.8D / trackPoint.power, 0.3333333333333333D)) : 0.0F); //  1 / (2.8 / power)^(1/3)

        trackPoint.distance = (trackPoint.time * trackPoint.speed);
        trackPoint.pace500 = (trackPoint.speed > 0.0F ? 500.0F / trackPoint.speed : 0.0F);
        trackPoint.pace2k = (trackPoint.speed > 0.0F ? 2000.0F / trackPoint.speed : 0.0F);

        // Stroke counts come from the caller rather than from counting calls here.
        this.session.summary.strokeCount = totalStrokes;

        // accumulate time

        this.totalTime += trackPoint.time;

        this.session.summary.time = this.totalTime;

        // Equals 60·strokeCount/time: 10 strokes in 20 s give 30.
        this.session.summary.strokeRateAvg = (this.session.summary.time > 0.0F ? 60.0F / (this.session.summary.time / this.session.summary.strokeCount) : 0.0F);

        if (this.session.summary.strokeRateMax < trackPoint.strokeRate) {
            this.session.summary.strokeRateMax = trackPoint.strokeRate;
        }

        this.totalDistance += trackPoint.distance;

        trackPoint.distanceTotal = this.totalDistance;

        this.session.summary.distance = (this.totalDistance / 1000.0F);
        this.session.summary.strokeDistAvg = (this.totalDistance / this.session.summary.strokeCount);

        if (this.session.summary.strokeDistMax < trackPoint.distance) {
            this.session.summary.strokeDistMax = trackPoint.distance;
        }

        // Average speed is total distance over total time, not a mean of per-stroke speeds; the
        // average paces below derive from it.
        this.session.summary.speedAvg = (this.session.summary.time > 0.0F ? this.totalDistance / this.session.summary.time : 0.0F);

        if (this.session.summary.speedMax < trackPoint.speed) {
            this.session.summary.speedMax = trackPoint.speed;

            // Max paces change only when a new max speed is set, keeping them in step with
            // speedMax.
            if (this.session.summary.speedMax > 0.0F) {
                this.session.summary.pace500Max = (500.0F / this.session.summary.speedMax);
                this.session.summary.pace2kMax = (2000.0F / this.session.summary.speedMax);
            }
        }
        this.session.summary.pace500Avg = (this.session.summary.speedAvg > 0.0F ? 500.0F / this.session.summary.speedAvg : 0.0F);
        this.session.summary.pace2kAvg = (this.session.summary.speedAvg > 0.0F ? 2000.0F / this.session.summary.speedAvg : 0.0F);

        // Heart rate is time-weighted, and both average and max skip samples the range check
        // rejects.
        if (AppUtils.AppPaths.isValidRange(trackPoint.heartRate)) {
            this.heartRateSum += trackPoint.heartRate * trackPoint.time;
            this.heartRateTime += trackPoint.time;
            this.session.summary.heartRateAvg = (this.heartRateTime > 0.0F ? this.heartRateSum / this.heartRateTime : 0.0F);

            if (this.session.summary.heartRateMax < trackPoint.heartRate) {
                this.session.summary.heartRateMax = trackPoint.heartRate;
            }
        }

        this.session.summary.calories += trackPoint.calories;

        // accumulate work

        this.workSum += trackPoint.force * trackPoint.time;

        // forceAvg is time-weighted: summed force×time divided by total time.
        this.session.summary.forceAvg = (this.totalTime > 0.0F ? this.workSum / this.totalTime : 0.0F);

        if (this.session.summary.forceMax < trackPoint.force) {
            this.session.summary.forceMax = trackPoint.force;
        }

        this.powerSum += trackPoint.power * trackPoint.time;

        this.session.summary.powerAvg = (this.totalTime > 0.0F ? this.powerSum / this.totalTime : 0.0F);

        if (this.session.summary.powerMax < trackPoint.power) {
            this.session.summary.powerMax = trackPoint.power;
        }

        this.elevationTotal += trackPoint.angle;

        // Divides the summed angle spans by the session stroke count.
        this.session.summary.angleAvg = (this.elevationTotal / this.session.summary.strokeCount);

        if (this.session.summary.angleMax < trackPoint.angle) {
            this.session.summary.angleMax = trackPoint.angle;
        }

        // update workout summary accumulation values

        if (this.firstPass) {
            // The whole summary is copied, so the split equals the session until markFinished.
            this.session.currentSplit.summary.copyFrom(this.session.summary);
        }
        else {
            // From here the split figures come from the split sums, with splitStrokes as the
            // split's stroke count; divisions by stroke count require a positive count.
            this.session.currentSplit.summary.strokeCount = splitStrokes;
            this.elapsedTime += trackPoint.time;

            this.session.currentSplit.summary.time = this.elapsedTime;

            this.session.currentSplit.summary.strokeRateAvg = (this.session.currentSplit.summary.time > 0.0F && this.session.currentSplit.summary.strokeCount > 0.0F ? 60.0F / (this.session.currentSplit.summary.time / this.session.currentSplit.summary.strokeCount) : 0.0F);

            if (this.session.currentSplit.summary.strokeRateMax < trackPoint.strokeRate) {
                this.session.currentSplit.summary.strokeRateMax = trackPoint.strokeRate;
            }

            this.distanceSum += trackPoint.distance;
            this.session.currentSplit.summary.distance = (this.distanceSum / 1000.0F);
            this.session.currentSplit.summary.strokeDistAvg = (this.session.currentSplit.summary.strokeCount > 0.0F ? this.distanceSum / this.session.currentSplit.summary.strokeCount : 0.0F);

            if (this.session.currentSplit.summary.strokeDistMax < trackPoint.distance) {
                this.session.currentSplit.summary.strokeDistMax = trackPoint.distance;
            }
            this.session.currentSplit.summary.speedAvg = (this.session.currentSplit.summary.time > 0.0F ? this.distanceSum / this.session.currentSplit.summary.time : 0.0F);

            if (this.session.currentSplit.summary.speedMax < trackPoint.speed) {
                this.session.currentSplit.summary.speedMax = trackPoint.speed;
                if (this.session.currentSplit.summary.speedMax > 0.0F) {
                    this.session.currentSplit.summary.pace500Max = (500.0F / this.session.currentSplit.summary.speedMax);
                    this.session.currentSplit.summary.pace2kMax = (2000.0F / this.session.currentSplit.summary.speedMax);
                }
            }
            this.session.currentSplit.summary.pace500Avg = (this.session.currentSplit.summary.speedAvg > 0.0F ? 500.0F / this.session.currentSplit.summary.speedAvg : 0.0F);
            this.session.currentSplit.summary.pace2kAvg = (this.session.currentSplit.summary.speedAvg > 0.0F ? 2000.0F / this.session.currentSplit.summary.speedAvg : 0.0F);


            if (AppUtils.AppPaths.isValidRange(trackPoint.heartRate)) {
                this.heartRateWeighted += trackPoint.heartRate * trackPoint.time;
                this.heartRateDuration += trackPoint.time;

                this.session.currentSplit.summary.heartRateAvg = (this.heartRateDuration > 0.0F ? this.heartRateWeighted / this.heartRateDuration : 0.0F);

                if (this.session.currentSplit.summary.heartRateMax < trackPoint.heartRate) {
                    this.session.currentSplit.summary.heartRateMax = trackPoint.heartRate;
                }

            }

            this.session.currentSplit.summary.calories += trackPoint.calories;

            // accumulate work

            this.workSumLap += trackPoint.force * trackPoint.time;

            this.session.currentSplit.summary.forceAvg = (this.elapsedTime > 0.0F ? this.workSumLap / this.elapsedTime : 0.0F);

            if (this.session.currentSplit.summary.forceMax < trackPoint.force) {
                this.session.currentSplit.summary.forceMax = trackPoint.force;
            }

            this.powerSumLap += trackPoint.power * trackPoint.time;

            this.session.currentSplit.summary.powerAvg = (this.elapsedTime > 0.0F ? this.powerSumLap / this.elapsedTime : 0.0F);

            if (this.session.currentSplit.summary.powerMax < trackPoint.power) {
                this.session.currentSplit.summary.powerMax = trackPoint.power;
            }

            this.elevationLap += trackPoint.angle;

            this.session.currentSplit.summary.angleAvg = (this.session.currentSplit.summary.strokeCount > 0.0F ? this.elevationLap / this.session.currentSplit.summary.strokeCount : 0.0F);

            if (this.session.currentSplit.summary.angleMax < trackPoint.angle) {
                this.session.currentSplit.summary.angleMax = trackPoint.angle;
            }
        }
    }

    /**
     * Clears session and split sums, sampleStats and roundCount; firstPass is left as it is, so
     * reset alone does not restore the copying mode.
     */
    public void reset() {
        this.sampleStats.reset();
        this.selectedIndex = -1;
        this.totalTime = 0.0F;
        this.totalDistance = 0.0F;
        this.heartRateSum = 0.0F;
        this.heartRateTime = 0.0F;
        this.workSum = 0.0F;
        this.powerSum = 0.0F;
        this.elevationTotal = 0.0F;
        this.roundCount = 0;
        this.resetTotals();
    }

    public void onPause() {

    }

    public void onResume() {

    }

    /**
     * Captures the session stroke count, clears the split sums and switches processSample to a
     * separate split summary; advanceLap then adds roundCount to form session stroke totals.
     */
    public void markFinished() {
        this.roundCount = Math.round(this.session.summary.strokeCount);
        this.resetTotals();
        this.firstPass = false;
    }

    /**
     * Runs only when the split exists, has strokes, its summary counts fewer strokes than the list
     * holds, and the last stroke has signal data, so a stroke already counted is not processed
     * twice. It passes roundCount plus split size as the session count and split size as the split
     * count.
     */
    public void advanceLap() {
        if ((this.session.currentSplit != null) && (this.session.currentSplit.strokes.size() > 0) && (this.session.currentSplit.summary.strokeCount < this.session.currentSplit.strokes.size())) {
            TrackPoint trackPoint = this.session.currentSplit.strokes.get(this.session.currentSplit.strokes.size() - 1);
            if (trackPoint.signalData.hasData()) {
                this.selectedIndex = (this.session.currentSplit.strokes.size() - 1);
                processSample(trackPoint, this.roundCount + this.session.currentSplit.strokes.size(), this.session.currentSplit.strokes.size());
            }
        }
    }

}
