/*
 * Keeps the live state of a race between the user and one opponent: the last reported distance,
 * time and speed for each, their extrapolated positions, and a ScaleModel subclass that places
 * them in a visible window. update and applyState take in reports, and a Chronometer on the main
 * looper calls display on each tick; display extrapolates the positions and refreshes the view
 * when they move. The lock object guards the fields these paths share, and configure sets the
 * limit and rank that the view and refresh rely on. The app receives event 145 when positions or
 * finish status change and event 125 after each refresh.
 */
package com.dev.biorower.app;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.R;
import com.dev.biorower.protocol.message.OpponentMessage;
import com.dev.biorower.protocol.message.RankMessage;
import com.dev.biorower.app.workout.ScaleModel;
import com.dev.biorower.views.util.Chronometer;

public class WorkoutState {
    public ScaleModel view;
    public Chronometer timer;
    public double tickValue;
    public int maxValue;
    public int rank;
    public int[] levels;
    public int mode;
    public int counter;
    public double distance;
    public String label;
    public double startTime;
    public double basePos;
    public double speed;
    /**
     * leftPos and endTime are the extrapolated positions of the user and the opponent, capped at
     * maxValue by updatePositions. They are projected from basePos/startTime/speed and from
     * endPos/startTime2/endSpeed, the last reports for each.
     */
    public double leftPos;
    public double remainingTime;
    public int mode2;
    public int pos2;
    public double pos3;
    public String text2;
    public double startTime2;
    public double endPos;
    public double endSpeed;
    public double endTime;
    public Object lock;
    BiorowerApp app;

    public WorkoutState(BiorowerApp app) {
        this.app = app;
        this.lock = new Object();

        timer = new Chronometer(20L, app.getMainLooper()) {
            @Override
            protected void display(double seconds) {

                // tickValue holds the chronometer's current seconds; positions are recomputed
                // against it, and the view is refreshed, unforced, only when one of them moved.
                super.display(seconds);
                tickValue = seconds;
                if (updatePositions())
                    refresh(false);
            }
        };

        view = new ScaleModel() {
            @Override
            public void update(boolean force) {
                synchronized (lock) {
                    // Reads the user's position (leftPos) and the opponent's (endTime), clamped to
                    // maxLimit when it is positive; isIncreasing is true when the user is level or
                    // ahead.
                    double newStart = leftPos;
                    double newEnd = endTime;
                    double clampMax = maxLimit;
                    position = newStart;

                    if (maxLimit > 0) {
                        if (newStart > clampMax) newStart = clampMax;
                        if (newEnd > clampMax) newEnd = clampMax;
                    }

                    isIncreasing = newStart >= newEnd;

                    // With clamping on, the bounds span both positions; with it off, only the
                    // user's position counts and span is 0.
                    if (clampEnabled) {
                        if (isIncreasing) {
                            upperBound = newStart;
                            lowerBound = newEnd;
                            span = newStart - newEnd;
                        } else {
                            upperBound = newEnd;
                            lowerBound = newStart;
                            span = newEnd - newStart;
                        }
                    } else {
                        upperBound = newStart;
                        lowerBound = 0;
                        span = 0;
                    }

                    if (updateStep(force)) {
                        // When updateStep reports a new step, its start becomes the visible width,
                        // capped at maxLimit if one is set; otherwise the previous width is kept.
                        visibleSpan = (maxLimit == 0) ? currentStep.start : (currentStep.start >= maxLimit ? maxLimit : currentStep.start);
                    }
                    clampMax = visibleSpan;

                    // Show the whole range when it fits, otherwise centre the window on it
                    if (span >= clampMax) {
                        // If the two positions are at least one window apart, the window ends at
                        // the upper bound: upper 900 with width 400 gives offset 500. An upper
                        // bound below the width pins the window at 0.
                        double diff = upperBound - clampMax;
                        offsetStart = (diff > 0) ? diff : 0.0;
                    } else {
                        double avg = clampEnabled ? (upperBound + lowerBound) / 2.0 : upperBound;
                        // Otherwise the window is centred on the midpoint, or on the user's
                        // position when clamping is off, and kept inside 0..maxLimit. For bounds
                        // 500 and 300 with width 400, the midpoint is 400 and the offset 200. With
                        // maxLimit 500 that window would end at 600, so the offset becomes 100.
                        double candidate = avg - (clampMax / 2.0);
                        if (candidate < 0)
                            offsetStart = 0.0;
                        else if (maxLimit == 0 || (candidate + clampMax) <= maxLimit)
                            offsetStart = candidate;
                        else
                            offsetStart = maxLimit - clampMax;
                    }

                    visibleMax = offsetStart + clampMax;
                    startFraction = toFraction(newStart);
                    endFraction = toFraction(newEnd);
                    rebuildTicks();
                }
            }

            @Override
            public String getEmptyText() {
                // Shows the localised Rank word followed by the current rank.
                String rankLabel = app.getResources().getString(R.string.Rank);
                return rankLabel + " " + String.valueOf(rank);
            }
        };

        view.rangeText = "";
        // reset calls view.reset, so it must run after view is assigned.
        reset();
    }

    public void reset() {
        // mode and mode2 start at 5. That keeps handleEvent's status 3 and 4 branches inactive and
        // stops extrapolation until applyState sets new modes.
        this.maxValue = 100;
        this.rank = 1;
        this.levels = null;
        this.mode = 5;
        this.counter = 0;
        this.distance = 0;
        this.label = "";
        this.startTime = 0;
        this.basePos = 0;
        this.speed = 0;
        this.leftPos = 0;
        this.remainingTime = 0;
        this.mode2 = 5;
        this.pos2 = 0;
        this.pos3 = 0;
        this.text2 = "";
        this.startTime2 = 0;
        this.endPos = 0;
        this.endSpeed = 0;
        this.endTime = 0;
        this.tickValue = 0;
        this.view.reset();
    }

    /**
     * Records the user's latest report and sets the chronometer to its time, so later ticks
     * extrapolate from it. Once distance reaches maxValue, remainingTime is back-calculated as the
     * time the limit was crossed: distance 1010 at 100 s with speed 5 and maxValue 1000 gives 98.
     * With speed 0 the division gives an infinite or NaN result, which hasRemaining treats as
     * false.
     */
    public void update(double seconds, double distance, double speed) {
        synchronized (lock) {
            if (distance >= maxValue)
                remainingTime = seconds - ((distance - maxValue) / speed);
            startTime = seconds;
            basePos = distance;
            this.speed = speed;
            timer.clock.setElapsedSeconds(startTime);
            if (updatePositions())
                refresh(true);
        }
    }

    /**
     * Sets the distance limit for both this state and the view, and uses stepTable as the view's
     * major ticks. The opponent bounds and auto-updating are turned on only when rank is above 1.
     */
    public void configure(int maxLimit, int rank, int stepSize, int[] stepTable) {
        this.maxValue = maxLimit;
        this.rank = rank;
        this.levels = stepTable;
        this.view.maxLimit = maxValue;
        this.view.majorTicks = stepTable;
        this.view.clampEnabled = (rank > 1);
        this.view.autoUpdate = (rank > 1);
    }

    public void handleEvent(RankMessage msg) {
        // Status 3 and 4 only move mode forward (3 only from below 3, 4 only from below 4), so a
        // repeated message acts once. Either status stops the session with completionState 2 when
        // the controller's state is below 7, then dispatches event 145.
        int status = msg.status;
        if (status == 3) {
            if (mode < 3) {
                mode = 3;
                SessionController2 ctrl = app.service.deviceListener.session;
                if (ctrl.state < 7) {
                    ctrl.completionState = 2;
                    ctrl.stopSession(false, true);
                }
                app.dispatchEvent(new int[]{145});
            }
        } else {
            if (status == 4 && mode < 4) {
                mode = 4;
                SessionController2 ctrl = app.service.deviceListener.session;
                if (ctrl.state < 7) {
                    ctrl.completionState = 2;
                    ctrl.stopSession(false, true);
                }
                app.dispatchEvent(new int[]{145});
            }
        }
    }


    /**
     * Copies the user's status, rank and label and the opponent's full report under the lock. The
     * new modes decide whether updatePositions extrapolates, and the view is refreshed even when
     * no position moved.
     */
    public void applyState(OpponentMessage msg) {
        synchronized (lock) {
            mode = msg.status;
            counter = msg.rank;
            distance = msg.delay;
            label = msg.rankAndDelay;

            int trackState = msg.oppTrack;
            String trackLabel = msg.oppLabel;
            mode2 = msg.oppStatus;
            pos2 = msg.oppRank;
            pos3 = msg.oppDelay;
            text2 = msg.oppRankAndDelay;
            startTime2 = msg.oppTime;
            endPos = msg.oppDistance;
            endSpeed = msg.oppVelocity;

            updatePositions();
            refresh(false);
        }
    }

    /**
     * Recomputes the window first; only when rank is above 1 does it fill the rank captions and
     * end labels. Event 125 is dispatched either way.
     */
    public void refresh(boolean force) {
        view.update(force);

        if (rank > 1) {
            view.isIncreasing = leftPos >= endTime;

            String rankText = app.getResources().getString(R.string.Rank) + " ";

            // Each label's second line goes on the side where that racer is: the user's on the
            // start side when level or ahead, otherwise on the end side, and the opponent's on the
            // other side. A label without exactly two lines, or a racer whose distance is still 0,
            // clears its side.
            double base = basePos;
            ScaleModel v = view;
            if (base > 0) {
                v.valueText = rankText + String.valueOf(counter);
                String[] parts = label.split("\n");
                if (parts.length == 2) {
                    if (view.isIncreasing) view.startText = parts[1];
                    else view.endText = parts[1];
                } else {
                    v = view;
                    if (!v.isIncreasing) v.endText = "";
                    else v.startText = "";
                }
            } else {
                v.valueText = "";
                if (!v.isIncreasing) v.endText = "";
                else v.startText = "";
            }

            base = endPos;
            if (base > 0) {
                view.scaleText = rankText + String.valueOf(pos2);
                String[] parts = text2.split("\n");
                if (parts.length == 2) {
                    if (view.isIncreasing) view.endText = parts[1];
                    else view.startText = parts[1];
                } else {
                    v = view;
                    if (!v.isIncreasing) v.startText = "";
                    else v.endText = "";
                }
            } else {
                v = view;
                v.scaleText = "";
                if (!v.isIncreasing) v.startText = "";
                else v.endText = "";
            }
        }

        app.dispatchEvent(new int[]{125});
    }

    /**
     * True once update has recorded a positive crossing time.
     */
    public boolean hasRemaining() {
        return remainingTime > 0;
    }

    public boolean isTimerRunning() {
        return timer.isRunning();
    }

    public void startTimer() {
        timer.getTime();
    }

    public void stopTimer() {
        timer.halt();
    }

    /**
     * While a racer's mode is 2 and the tick is newer than its report, its position is
     * extrapolated linearly: basePos 200 at 60 s with speed 4.5 gives 209 at tick 62. Otherwise
     * the reported distance is used, and both positions are capped at maxValue.
     */
    public boolean updatePositions() {
        boolean changed;
        synchronized (lock) {
            double prev1 = leftPos;
            double prev2 = endTime;
            double lim = maxValue;

            // While in mode 2 the positions are extrapolated from the last report
            if (mode == 2 && tickValue > startTime) {
                leftPos = basePos + (tickValue - startTime) * speed;
            } else {
                leftPos = basePos;
            }
            if (leftPos > lim) leftPos = lim;

            if (mode2 == 2 && tickValue > startTime2) {
                endTime = endPos + (tickValue - startTime2) * endSpeed;
            } else {
                endTime = endPos;
            }
            if (endTime > lim) endTime = lim;

            changed = leftPos != prev1 || endTime != prev2;
        }
        // Event 145 is dispatched outside the lock, and the return value tells callers whether a
        // refresh is needed.
        if (changed)
            app.dispatchEvent(new int[]{145});

        return changed;
    }
}
