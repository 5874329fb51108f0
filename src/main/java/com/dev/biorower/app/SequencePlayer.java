/*
 * Plays a workout's interval list item by item, with optional rest countdowns between items,
 * driving a Chronometer and a ScaleModel progress scale. resume() loads the first item into state
 * 1, start() plays it, and finishCycle() moves on to a rest period, the next item or the end.
 * finishCycle() is reached when a countdown ends, a distance target reaches zero, or a rest is
 * skipped. update() feeds in live values, and state changes are announced with event 130.
 * Intervals repeat workout.repeat times, or without end when repeat is 0.
 */
package com.dev.biorower.app;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.app.workout.ScaleModel;
import com.dev.biorower.app.workout.SessionFile;
import com.dev.biorower.app.workout.WorkoutStep;
import com.dev.biorower.util.IntBitSet;
import com.dev.biorower.views.util.Chronometer;

public class SequencePlayer extends BaseController implements ScaleModel.ChangeListener {
    public static final int MODE_NONE = 0;
    public static final int MODE_WORKOUT = 1;
    public static final int MODE_ITEM = 2;
    public static final int MODE_DELAY = 3;

    public static final int STATE_INIT = 0;
    public static final int STATE_PLAYING = 2;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_END = 4;

    public Chronometer handler;
    /**
     * MODE_ITEM while an interval runs, MODE_DELAY during the rest countdown after it, and
     * MODE_WORKOUT after resume() has loaded an item but play has not started.
     */
    public int mode;
    /**
     * Position across all repetitions, starting from -1 so that the first advance() gives 0;
     * cycleIndex is that position modulo the number of intervals.
     */
    public int index;
    public int cycleIndex;
    public int state;
    public int delay;
    public int itemType;
    public SessionFile sequence;
    public ScaleModel timer;
    public WorkoutStep currentItem;
    public WorkoutStep nextItem;

    /**
     * Target value of the current item; together with itemType 2 it enables the progress scale.
     */
    public float duration;
    /**
     * Remaining distance for a distance item, counting down from the item's value to 0.
     */
    public float progress;

    public SequencePlayer(BiorowerApp app) {
        super(app);
        timer = new ScaleModel();
        timer.listener = this;
        handler = new Chronometer(app.getMainLooper()) {
            @Override
            protected void display(double secs) {
                // The scale follows the clock only during an item whose target type is 2 with a
                // positive target.
                if (state == STATE_PLAYING && mode == MODE_ITEM
                            && itemType == 2 && duration > 0.0f)
                    timer.setPosition(secs);
            }

            @Override
            public void onCountdownEnd() {
                // A countdown end means a timed item or a rest is over, and finishCycle() decides
                // what comes next.
                finishCycle();
            }
        };
        init();
    }

    @Override
    public void onChanged() {
        app.dispatchEvent(new int[] { 125 });
    }

    public synchronized void update(float current, float distance, float rate, float time) {
        if (state == STATE_PLAYING) {
            handler.clock.setElapsedSeconds(current);
            if (duration > 0.0f && itemType == 2)
                timer.setParams(current, distance, rate, time);
            // For a type 2 item, the remaining distance is the item value minus the distance
            // rowed, floored at 0: a value of 500 with 320 rowed gives 180, and 510 rowed gives 0,
            // which ends the item.
            if (mode == MODE_ITEM && currentItem.type == 2) {
                float x = currentItem.value - distance;
                progress = x < 0.0f ? 0.0f : x;
                if (progress == 0.0f)
                    finishCycle();
            }
        }
    }

    @Override
    public void onEvent(IntBitSet events, Object o) {

    }

    public boolean advance(boolean autoStart) {
        // A running countdown is halted so it cannot fire finishCycle() for the old item.
        if (handler.countdown)
            handler.halt();
        int cycleCount = sequence.workout.intervals.size();
        boolean isInfinite = sequence.workout.repeat == 0;
        // With 3 intervals and repeat 2 there are 6 items, indexes 0 to 5: from index 4 the call
        // moves to 5, and from 5 it returns false. With repeat 0 there is no limit, but the
        // interval list must be non-empty or the modulo below divides by zero.
        boolean valid = isInfinite || index < cycleCount
                * sequence.workout.repeat - 1;
        if (valid) {
            index++;
            cycleIndex = index % cycleCount;
            currentItem = sequence.workout.intervals.get(cycleIndex);
            // nextItem is null only when the new index is the last one of a finite workout.
            nextItem = isInfinite || index + 1 < cycleCount
                        * sequence.workout.repeat
                    ? sequence.workout.intervals.get((index + 1) % cycleCount)
                    : null;

            handler.clock.reset();
            int start = 0;
            switch (currentItem.type) {
                case 1:
                    handler.countdown = true;
                    // Whole seconds only: a value of 7.9 gives a 7000 ms countdown.
                    handler.limit = (int)Math.floor(currentItem.value) * 1000;
                    break;
                case 2:
                    // Falls through into default, so distance items run an open clock with no
                    // countdown.
                    start = Math.round(progress = currentItem.value);
                default:
                    handler.countdown = false;
                    break;
            }
            itemType = currentItem.targetType;
            duration = currentItem.targetValue;
            delay = currentItem.rest;
            timer.reset();
            if (duration > 0.0f && itemType == 2)
                timer.setScale(500.0 / duration, duration, start);
            if (autoStart) {
                mode = MODE_ITEM;
                handler.getTime();
            } else {
                // Without autoStart the clock is not started; start() begins it later.
                mode = MODE_WORKOUT;
            }
            return true;
        }
        return false;
    }

    public void init() {
        reset();
        sequence = null;
    }

    public  synchronized void reset() {
        state = STATE_INIT;
        mode = MODE_NONE;
        // Index -1 lets the next advance() land on item 0.
        index = -1;
        cycleIndex = -1;
        currentItem = null;
        nextItem = null;

        progress = 0.0f;
        itemType = 1;
        duration = 0.0f;
        delay = 0;

        handler.halt();
        handler.reset();
        timer.reset();
    }

    public boolean isLast() {
        // Infinite workouts are never on their last item; otherwise the last index is repeat times
        // the interval count, minus 1.
        return sequence.workout.repeat != 0 && index ==
                sequence.workout.repeat * sequence.workout.intervals.size() - 1;
    }

    public boolean canPlay() {
        switch (state) {
            case STATE_INIT:
                // Before loading, only the first interval is checked; during a rest the check
                // looks at the item that follows.
                return sequence != null
                        && sequence.workout != null
                        && sequence.workout.intervals.size() > 0
                        && sequence.workout.intervals.get(0).hasDistanceTarget();
            case STATE_PLAYING:
            case STATE_PAUSED:
                return mode == MODE_DELAY
                    ? nextItem != null && nextItem.hasDistanceTarget()
                    : currentItem != null && currentItem.hasDistanceTarget();
            // State 1 has no named constant; resume() sets it once the first item is loaded.
            case 1:
            case STATE_END:
                return currentItem != null && currentItem.hasDistanceTarget();
            default:
                return false;
        }
    }

    public void finishCycle() {
        // The device listener is locked before this player, so session calls and state changes
        // happen as one step.
        synchronized (app.service.deviceListener) {
            synchronized (this) {
                if (state == STATE_PLAYING) {
                    switch (mode) {
                        case MODE_ITEM:
                            // The last item stops the session, even when a rest is configured.
                            if (isLast()) {
                                state = STATE_END;
                                mode = MODE_NONE;
                                app.service.deviceListener.session.stopSession(false, true);
                                app.dispatchEvent(new int[] { 130 });
                            } else if (delay > 0) {
                                handler.halt();
                                handler.clock.reset();
                                handler.countdown = true;
                                // Rest seconds become milliseconds: a rest of 15 gives 15000, and
                                // the session is suspended until the countdown ends.
                                handler.limit = delay * 1000;
                                mode = MODE_DELAY;
                                timer.reset();
                                handler.getTime();
                                app.service.deviceListener.session.suspendSession();
                                app.dispatchEvent(new int[] { 130 });
                            } else {
                                advance(true);
                                app.service.deviceListener.session.updateTimerState(handler.clock);
                                app.dispatchEvent(new int[] { 130, 126 });
                            }
                            break;
                        case MODE_DELAY:
                            // After a rest the next item starts at once and the suspended session
                            // continues.
                            advance(true);
                            app.service.deviceListener.session.unsuspendSession();
                            app.service.deviceListener.session.updateTimerState(handler.clock);
                            app.dispatchEvent(new int[] { 130, 126 });
                            break;
                    }
                }
            }
        }
    }

    public synchronized void pause() {
        // Only a running item can be paused; a rest countdown cannot.
        if (state == STATE_PLAYING && mode == MODE_ITEM) {
            handler.stop();
            state = STATE_PAUSED;
            app.dispatchEvent(new int[] { 130 });
        }
    }

    public void resume() {
        if (state == STATE_INIT) {
            // The return value is ignored, so an empty finite workout still moves to state 1 with
            // no current item.
            advance(false);
            state = 1;
            app.dispatchEvent(new int[] { 130 });
        }
    }

    public synchronized void resumeIfWaiting() {
        // Skips the rest: the countdown is halted so it cannot fire a second time, then
        // finishCycle() starts the next item.
        if (state == STATE_PLAYING && mode == MODE_DELAY) {
            handler.halt();
            finishCycle();
        }
    }

    public void start() {
        boolean pause = state == STATE_PAUSED;
        if (state == 1 || pause) {
            state = STATE_PLAYING;
            mode = MODE_ITEM;
            // After a pause the clock continues from where it stopped; from state 1 it starts
            // fresh.
            if (pause)
                handler.resume();
            else
                handler.getTime();
            app.dispatchEvent(new int[] { 130 });
        }
    }

    public synchronized void stop() {
        if (state == STATE_PLAYING || state == STATE_PAUSED) {
            // Only the clock and state change here; the session is not stopped.
            handler.halt();
            state = STATE_END;
            app.dispatchEvent(new int[] { 130 });
        }
    }

    public boolean toggleSelected() {
        // Flips sequence.isValid, but only when the calibration store reports success: a valid
        // sequence becomes invalid if isStored() returns true, and an invalid one becomes valid if
        // saveSetting() returns true. The return value tells whether the flip happened.
        boolean success = false;
        if (sequence != null) {
            if (sequence.isValid) {
                if (app.service.deviceListener.calibrationFiles.isStored(sequence.fileName)) {
                    sequence.isValid = false;
                    success = true;
                }
            } else {
                if (app.service.deviceListener.calibrationFiles.saveSetting(
                        sequence.fileName, sequence.isOpen)) {
                    sequence.isValid = true;
                    success = true;
                }
            }
        }
        return success;
    }
}
