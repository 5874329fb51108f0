/*
 * Turns each stroke of a two-sided rowing signal into per-stroke metrics and folds them into
 * running workout and split summaries. processSample first derives duration, force, angle and
 * power for the left and right channels separately. It then combines them into totals, balances,
 * speed and pace. Next it updates the session summary from the whole-session accumulators declared
 * here and the inherited ones. On the first pass the current split's summary and signal averages
 * are copied from the session; otherwise the split is built from its own lap accumulators.
 * resetTotals clears the lap accumulators and reset clears the whole-session ones, each after
 * calling the superclass.
 */
package com.dev.biorower.app.workout;

import com.dev.biorower.app.AppUtils;

public class DualWorkoutCalculator extends WorkoutCalculator {
    /**
     * Whole-session accumulators. Work and power sums are time-weighted (value × side duration),
     * while balance and angle sums are plain per-stroke sums. Primary and secondary are the left
     * and right channels, each with its own start offset and end time.
     */
    public float frcLeftWork, frcRightWork, frcBalanceSum,
            powerLeftSum, powerRightSum, powerBalanceSum,
            leftOffset, rightOffset, primaryTime, secondaryTime,
                    primaryEnd, secondaryEnd;
            /**
             * Threshold passed to accumulateSlopeWork for the right channel only; the left channel
             * uses the inherited thresholdFactor.
             */
            public double rightThresholdFactor = 0.85;
            /**
             * Lap counterparts of the fields above, feeding the current split's summary when
             * firstPass is false.
             */
            public float frcLeftWorkLap, frcRightWorkLap, frcBalanceSumLap,
            powerLeftSumLap, powerRightSumLap, powerBalanceSumLap,
            leftOffsetLap, rightOffsetLap, primaryTimeLap, secondaryTimeLap,
                    primaryEndLap, secondaryEndLap;

            public float angleLeftSum, angleRightSum, angleLeftSumLap, angleRightSumLap;

            public DualWorkoutCalculator(Session session) {
                    super(session);
                }
            @Override
            public void resetTotals() {
                    super.resetTotals();

                    // Only the lap fields declared here are zeroed, so the whole-session sums in
                    // this class keep growing across splits.
                    frcLeftWorkLap = 0;
                    frcRightWorkLap = 0;
                    frcBalanceSumLap = 0;
                    powerLeftSumLap = 0;
                    powerRightSumLap = 0;
                    powerBalanceSumLap = 0;
                    leftOffsetLap = 0;
                    rightOffsetLap = 0;
                    primaryTimeLap = 0;
                    secondaryTimeLap = 0;
                    primaryEndLap = 0;
                    secondaryEndLap = 0;
                    angleLeftSumLap = 0;
                    angleRightSumLap = 0;
                }

            @Override
            public void processSample(TrackPoint subject, int total, int count) {
                    ExtendedMetrics point = (ExtendedMetrics) subject;
                    DualSignal signal = (DualSignal) point.signalData;
                    float duration, durationLeft, durationRight;
                    int offset;

                    // Signals are sampled at 100 per second, so sample count / 100 gives seconds.
                    // For example, 250 left and 270 right samples give 2.5 s and 2.7 s, a stroke
                    // duration of 2.6 s and a stroke rate of 60 / 2.6 ≈ 23.1 per minute.
                    durationLeft = signal.frcLeft.length / 100F;
                    durationRight = signal.frcRight.length / 100F;
                    duration = (durationLeft + durationRight) / 2;
                    point.time = duration;
                    point.strokeRate = duration > 0 ? 60 / duration : 0;

                    point.frcLeft = computeAverage(signal.frcLeft);
                    // The raw curve is added to the session's running signal average over the
                    // sampleStats index window. On the first pass the split simply mirrors the
                    // session average instead of accumulating separately.
                    session.frcLeft.accumulate(signal.frcLeft, signal.angleLeft, sampleStats.startIndex, sampleStats.endIndex);
                    if (firstPass) session.currentSplit.leftSignalAvgs.copyFrom(session.frcLeft);
                    else session.currentSplit.leftSignalAvgs.accumulate(signal.frcLeft, signal.angleLeft, sampleStats.startIndex, sampleStats.endIndex);
                    // The angle is the peak sample minus what findMinimum returns from that peak
                    // onward. -128 is the sentinel for no peak, and either sentinel makes the
                    // angle 0.
                    offset = indexOfMaxValue(signal.angleLeft);
                    int leftMinIdx = offset >= 0 ? findMinimum(signal.angleLeft, offset) : -128;
                    point.angleLeft = (offset != -1 && leftMinIdx != -128)
                            ? signal.angleLeft[offset] - leftMinIdx : 0;
                    // Per-side power comes from accumulateSlopeWork over the same window, each
                    // side with its own threshold factor.
                    point.powerLeft = accumulateSlopeWork(durationLeft, signal.frcLeft, signal.angleLeft, sampleStats.startIndex, sampleStats.endIndex, (float) thresholdFactor);

                    point.frcRight = computeAverage(signal.frcRight);
                    session.frcRight.accumulate(signal.frcRight, signal.angleRight, sampleStats.startIndex, sampleStats.endIndex);
                    if (firstPass) session.currentSplit.rightSignalAvgs.copyFrom(session.frcRight);
                    else session.currentSplit.rightSignalAvgs.accumulate(signal.frcRight, signal.angleRight, sampleStats.startIndex, sampleStats.endIndex);
                    offset = indexOfMaxValue(signal.angleRight);
                    int rightMinIdx = offset >= 0 ? findMinimum(signal.angleRight, offset) : -128;
                    point.angleRight = (offset != -1 && rightMinIdx != -128)
                            ? signal.angleRight[offset] - rightMinIdx : 0;
                    point.powerRight = accumulateSlopeWork(durationRight, signal.frcRight, signal.angleRight, sampleStats.startIndex, sampleStats.endIndex, (float) rightThresholdFactor);

                    // Combined force and power are sums of both sides, while the angle is their
                    // mean. Balance is the left share in percent: 300 left and 200 right give
                    // force 500 and balance 60, and a zero total gives 0 instead of dividing by
                    // zero.
                    point.angle = (point.angleLeft + point.angleRight) / 2;
                    point.force = (point.frcLeft + point.frcRight);
                    point.power = (point.powerLeft + point.powerRight);
                    point.frcBalance = point.force > 0 ? (point.frcLeft / point.force * 100) : 0;
                    point.powerBalance = point.power > 0 ? (point.powerLeft / point.power * 100) : 0;
                    // Calories add the estimateSpeed result of each side, each computed with that
                    // side's own duration.
                    point.calories = estimateSpeed(point.powerLeft, durationLeft)
                            + estimateSpeed(point.powerRight, durationRight);
                    // Inverts power = 2.80 × speed³. For example, 280 W gives (280 / 2.80)^(1/3) ≈
                    // 4.64 m/s, so a 2.6 s stroke covers about 12.1 m and pace500 is 500 / 4.64 ≈
                    // 108 s.
                    point.speed = point.power > 0
                            ? (float) (1 / Math.pow(2.80 / point.power, 1.0 / 3)) : 0;
                    point.distance = point.speed * point.time;
                    point.pace500 = point.speed > 0 ? (500 / point.speed) : 0;
                    point.pace2k = point.speed > 0 ? (2000 / point.speed) : 0;

                    // Accumulate summary data
                    ExtendedSummary summary = (ExtendedSummary) session.summary;
                    // The whole-session stroke count comes from the caller's running total, so
                    // every per-stroke average below divides by the number of strokes so far,
                    // including this one.
                    summary.strokeCount = total;
                    // On the very first stroke the absolute signal offset, in hundredths of a
                    // second, becomes a start delay for one side. A negative offset delays the
                    // left side and any other value the right, e.g. offset -30 sets leftOffset to
                    // 0.3 s.
                    if (total == 1) {
                            duration = Math.abs(signal.offset) / 100F;

                            if (signal.offset < 0) leftOffset = duration;
                            else rightOffset = duration;
                        }
                    primaryTime += durationLeft;
                    secondaryTime += durationRight;
                    totalTime += point.time;
                    // Each side's end time is its summed durations plus its start delay. The
                    // summary time is the later of the two, so a side that started late extends
                    // the workout.
                    primaryEnd = (primaryTime + leftOffset);
                    secondaryEnd = (secondaryTime + rightOffset);

                    summary.time = primaryEnd >= secondaryEnd ? primaryEnd : secondaryEnd;
                    // Average rate is 60 over the mean stroke duration: 10 strokes in 26 s give 60
                    // / 2.6 ≈ 23.1.
                    summary.strokeRateAvg = summary.time > 0 ? 60 / (summary.time / summary.strokeCount) : 0;
                    if (summary.strokeRateMax < point.strokeRate) summary.strokeRateMax = point.strokeRate;

                    totalDistance += point.distance;
                    point.distanceTotal = totalDistance;
                    summary.distance = totalDistance / 1000;
                    summary.strokeDistAvg = totalDistance / summary.strokeCount;
                    if (summary.strokeDistMax < point.distance) summary.strokeDistMax = point.distance;

                    summary.speedAvg = summary.time > 0 ? totalDistance / summary.time : 0;
                    // Max pace fields are recomputed only when a new top speed appears, so they
                    // hold the fastest pace, i.e. the fewest seconds per 500 m or 2 km.
                    if (summary.speedMax < point.speed) {
                            summary.speedMax = point.speed;

                            if (summary.speedMax > 0) {
                                    summary.pace500Max = 500 / summary.speedMax;
                                    summary.pace2kMax = 2000 / summary.speedMax;
                                }
                        }

                    summary.pace500Avg = summary.speedAvg > 0 ? 500 / summary.speedAvg : 0;
                    summary.pace2kAvg = summary.speedAvg > 0 ? 2000 / summary.speedAvg : 0;

                    // Heart rate is weighted by stroke duration and skipped when outside the range
                    // accepted by isValidRange, so such readings affect neither the average nor
                    // the max.
                    if (AppUtils.AppPaths.isValidRange(point.heartRate)) {

                            heartRateSum += (point.heartRate * point.time);
                            heartRateTime += point.time;
                            summary.heartRateAvg = heartRateTime > 0 ? heartRateSum / heartRateTime : 0;
                            if (summary.heartRateMax < point.heartRate)
                                    summary.heartRateMax = point.heartRate;
                        }

                    summary.calories += point.calories;

                    // Side averages are time-weighted over that side's own time, while forceAvg
                    // below divides both sides' work by the overall summary time, which includes
                    // the start delay.
                    frcLeftWork += (point.frcLeft * durationLeft);
                    frcRightWork += (point.frcRight * durationRight);
                    summary.frcLeftAvg = primaryTime > 0 ? frcLeftWork / primaryTime : 0;
                    summary.frcRightAvg = secondaryTime > 0 ? frcRightWork / secondaryTime : 0;
                    if (summary.frcLeftMax < point.frcLeft) summary.frcLeftMax = point.frcLeft;
                    if (summary.frcRightMax < point.frcRight) summary.frcRightMax = point.frcRight;

                    summary.forceAvg = summary.time > 0 ? (frcLeftWork + frcRightWork) / summary.time : 0;
                    if (summary.forceMax < point.force) summary.forceMax = point.force;

                    // Balance averages are plain per-stroke means, not weighted by duration.
                    frcBalanceSum += point.frcBalance;
                    summary.frcBalAvg = frcBalanceSum / summary.strokeCount;
                    if (summary.frcBalMax < point.frcBalance) summary.frcBalMax = point.frcBalance;

                    powerLeftSum += (point.powerLeft * durationLeft);
                    powerRightSum += (point.powerRight * durationRight);
                    summary.pwrLeftAvg = primaryTime > 0 ? powerLeftSum / primaryTime : 0;
                    summary.pwrRightAvg = secondaryTime > 0 ? powerRightSum / secondaryTime : 0;
                    if (summary.pwrLeftMax < point.powerLeft) summary.pwrLeftMax = point.powerLeft;
                    if (summary.pwrRightMax < point.powerRight) summary.pwrRightMax = point.powerRight;

                    summary.powerAvg = summary.time > 0 ? (powerLeftSum + powerRightSum) / summary.time : 0;
                    if (summary.powerMax < point.power) summary.powerMax = point.power;

                    powerBalanceSum += (point.powerBalance * 1);
                    summary.pwrBalAvg = powerBalanceSum / summary.strokeCount;
                    if (summary.pwrBalMax < point.powerBalance) summary.pwrBalMax = point.powerBalance;

                    angleLeftSum += point.angleLeft;
                    summary.angLeftAvg = angleLeftSum / summary.strokeCount;
                    if (summary.angLeftMax < point.angleLeft) summary.angLeftMax = point.angleLeft;
                    angleRightSum += point.angleRight;
                    summary.angRightAvg = angleRightSum / summary.strokeCount;
                    if (summary.angRightMax < point.angleRight) summary.angRightMax = point.angleRight;

                    // The inherited elevationTotal holds the running sum of combined angles used
                    // for angleAvg.
                    elevationTotal += point.angle;

                    summary.angleAvg = elevationTotal / summary.strokeCount;
                    if (summary.angleMax < point.angle) summary.angleMax = point.angle;

                    // On the first pass the split summary is a copy of the session summary, so
                    // split and session agree. Otherwise the split is rebuilt from its own lap
                    // fields, with count as its stroke count.
                    if (firstPass) session.currentSplit.summary.copyFrom(session.summary);
                    else {
                            summary = (ExtendedSummary) session.currentSplit.summary;
                            summary.strokeCount = count;
                            // Lap start delays are set only when this is the session's first
                            // stroke (total == 1). A split that starts later keeps whatever lap
                            // delays it had, which is 0 after resetTotals.
                            if (total == 1) {
                                    duration = Math.abs(signal.offset) / 100F;

                                    if (signal.offset < 0) leftOffsetLap = duration;
                                    else rightOffsetLap = duration;
                                }
                            primaryTimeLap += durationLeft;
                            secondaryTimeLap += durationRight;
                            // The split uses the inherited elapsedTime, distanceSum,
                            // heartRateWeighted, heartRateDuration and elevationLap counters in
                            // place of the session ones.
                            elapsedTime += point.time;
                            primaryEndLap = (primaryTimeLap + leftOffsetLap);
                            secondaryEndLap = (secondaryTimeLap + rightOffsetLap);

                            summary.time = primaryEndLap >= secondaryEndLap ? primaryEndLap : secondaryEndLap;
                            // Returns 0 when the split has no time or no strokes yet.
                            summary.strokeRateAvg = (summary.time > 0 && summary.strokeCount > 0)
                                    ? 60 / (summary.time / summary.strokeCount) : 0;
                            if (summary.strokeRateMax < point.strokeRate) summary.strokeRateMax = point.strokeRate;

                            distanceSum += point.distance;
                            summary.distance = distanceSum / 1000;
                            summary.strokeDistAvg = summary.strokeCount > 0 ? distanceSum / summary.strokeCount : 0;
                            if (summary.strokeDistMax < point.distance)
                                    summary.strokeDistMax = point.distance;

                            summary.speedAvg = summary.time > 0 ? distanceSum / summary.time : 0;
                            if (summary.speedMax < point.speed) {
                                    summary.speedMax = point.speed;

                                    if (summary.speedMax > 0) {
                                            summary.pace500Max = 500 / summary.speedMax;
                                            summary.pace2kMax = 2000 / summary.speedMax;
                                        }
                                }

                            summary.pace500Avg = summary.speedAvg > 0 ? 500 / summary.speedAvg : 0;
                            summary.pace2kAvg = summary.speedAvg > 0 ? 2000 / summary.speedAvg : 0;

                            if (AppUtils.AppPaths.isValidRange(point.heartRate)) {
                                    heartRateWeighted += (point.heartRate * point.time);  // Time-weighted
                                    heartRateDuration += point.time;
                                    summary.heartRateAvg = heartRateDuration > 0 ? heartRateWeighted / heartRateDuration : 0;
                                    if (summary.heartRateMax < point.heartRate)
                                            summary.heartRateMax = point.heartRate;
                                }

                            summary.calories += point.calories;

                            frcLeftWorkLap += (point.frcLeft * durationLeft);
                            frcRightWorkLap += (point.frcRight * durationRight);
                            summary.frcLeftAvg = primaryTimeLap > 0 ? frcLeftWorkLap / primaryTimeLap : 0;
                            summary.frcRightAvg = secondaryTimeLap > 0 ? frcRightWorkLap / secondaryTimeLap : 0;
                            if (summary.frcLeftMax < point.frcLeft) summary.frcLeftMax = point.frcLeft;
                            if (summary.frcRightMax < point.frcRight) summary.frcRightMax = point.frcRight;

                            summary.forceAvg = summary.time > 0 ? (frcLeftWorkLap + frcRightWorkLap) / summary.time : 0;
                            if (summary.forceMax < point.force) summary.forceMax = point.force;

                            frcBalanceSumLap += point.frcBalance;
                            summary.frcBalAvg = frcBalanceSumLap / summary.strokeCount;
                            if (summary.frcBalMax < point.frcBalance) summary.frcBalMax = point.frcBalance;

                            powerLeftSumLap += (point.powerLeft * durationLeft);
                            powerRightSumLap += (point.powerRight * durationRight);
                            summary.pwrLeftAvg = primaryTimeLap > 0 ? powerLeftSumLap / primaryTimeLap : 0;
                            summary.pwrRightAvg = secondaryTimeLap > 0 ? powerRightSumLap / secondaryTimeLap : 0;
                            if (summary.pwrLeftMax < point.powerLeft) summary.pwrLeftMax = point.powerLeft;
                            if (summary.pwrRightMax < point.powerRight)
                                    summary.pwrRightMax = point.powerRight;

                            summary.powerAvg = summary.time > 0 ? (powerLeftSumLap + powerRightSumLap) / summary.time : 0;
                            if (summary.powerMax < point.power) summary.powerMax = point.power;

                            powerBalanceSumLap += point.powerBalance;
                            summary.pwrBalAvg = powerBalanceSumLap / summary.strokeCount;
                            if (summary.pwrBalMax < point.powerBalance)
                                    summary.pwrBalMax = point.powerBalance;

                            angleLeftSumLap += point.angleLeft;
                            summary.angLeftAvg = angleLeftSumLap / summary.strokeCount;
                            if (summary.angLeftMax < point.angleLeft) summary.angLeftMax = point.angleLeft;
                            angleRightSumLap += point.angleRight;
                            summary.angRightAvg = angleRightSumLap / summary.strokeCount;
                            if (summary.angRightMax < point.angleRight)
                                    summary.angRightMax = point.angleRight;

                            elevationLap += point.angle;

                            summary.angleAvg = elevationLap / summary.strokeCount;
                            if (summary.angleMax < point.angle) summary.angleMax = point.angle;
                        }
                }

            @Override
            public void reset() {
                    super.reset();

                    // Clears the whole-session accumulators declared here; the lap ones are
                    // cleared by resetTotals.
                    leftOffset = 0;
                    rightOffset = 0;
                    primaryEnd = 0;
                    secondaryEnd = 0;
                    primaryTime = 0;
                    secondaryTime = 0;
                    frcLeftWork = 0;
                    frcRightWork = 0;
                    frcBalanceSum = 0;
                    powerLeftSum = 0;
                    powerRightSum = 0;
                    powerBalanceSum = 0;
                    angleLeftSum = 0;
                    angleRightSum = 0;
                }
        }
