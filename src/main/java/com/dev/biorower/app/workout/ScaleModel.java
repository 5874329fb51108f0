/*
 * Tracks the distance scale × position against a target that is flat up to breakpoint and rises
 * linearly after it, and keeps a distance window, its ticks and formatted labels in step.
 * setParams and setPosition feed update, which orders target and distance into lowerBound and
 * upperBound, chooses a window width from SCALE_STEPS through updateStep's hysteresis, places the
 * window, maps both values to fractions, formats labels and rebuilds ticks. setParams and update
 * hold lock, and the listener is called after the lock is released.
 */
package com.dev.biorower.app.workout;

import com.dev.biorower.util.ParseUtils;
import com.dev.biorower.util.Segment;

import java.util.ArrayList;

public class ScaleModel {
    /**
     * Ordered steps looked up by Segment.find with the span; a step's start is used as the window
     * width and its end as the tick spacing.
     */
    public static final Segment[] SCALE_STEPS;

    static {
        SCALE_STEPS = new Segment[]{new Segment(0, 100, 20), new Segment(100, 200, 50), new Segment(200, 500, 100), new Segment(500, 1000, 200), new Segment(1000, 2000, 500), new Segment(2000, 5000, 1000), new Segment(5000, 10000, 2000), new Segment(10000, 20000, 5000), new Segment(20000, 50000, 10000), new Segment(50000, 100000, 20000), new Segment(100000, 200000, 50000), new Segment(200000, 500000, 100000), new Segment(500000, 1000000, 200000), new Segment(1000000, 2000000, 500000), new Segment(2000000, 5000000, 1000000), new Segment(5000000, Integer.MAX_VALUE, 2000000)};
    }
    public double lowerBound;
    public double upperBound;
    public double distance;
    public double span;
    public double delta;
    public double breakpoint;
    public double baseRate;
    public double slope;
    public double maxValue;
    public boolean isIncreasing;
    public ScaleModel.ChangeListener listener = null;
    public Object lock = new Object();
    public Segment currentStep;
    public int visibleSpan;
    public boolean clampEnabled = true;
    public boolean autoUpdate = true;
    public boolean selectMode;
    public String scaleText;
    public String startText;
    public String endText;
    public String rangeText;
    public String valueText;
    public Segment pendingStep;
    public int pendingCount;
    public int majorTicks[] = null;
    public int minorTicks[] = null;
    public ArrayList<ScaleModel.Tick> ticks = new ArrayList<>();
    public double position;
    public double visibleMax;
    public double offsetStart;
    public double scale = 5.555555555555555;
    /**
     * Computed from scale above, which is already set because field initializers run in textual
     * order.
     */
    public double scaleBase = 500.0D / scale;
    public int maxLimit = 0;
    public double minGap = 15.0D;
    public int hysteresis = 3;
    public double startFraction;
    public double endFraction;

    public ScaleModel() {
        this.reset();
    }

    /**
     * Example: offsetStart 25 and visibleSpan 500 map 275 to 0.5. A zero span never divides,
     * because every value is then at or past one of the two ends.
     */
    public double toFraction(double value) {
        if (value <= this.offsetStart) {
            return 0.0D;
        } else {
            return value >= this.visibleMax ? 1.0D : (value - this.offsetStart) / (double) this.visibleSpan;
        }
    }

    public void reset() {
        this.position = 0.0D;
        this.currentStep = SCALE_STEPS[0];
        this.pendingStep = null;
        this.offsetStart = 0.0D;
        this.visibleSpan = this.currentStep.start;
        this.visibleMax = (double) this.visibleSpan;
        // Ticks are rebuilt from the reset step and window before the remaining fields are
        // cleared.
        this.rebuildTicks();
        this.breakpoint = 0.0D;
        this.baseRate = 0.0D;
        this.slope = 0.0D;
        this.maxValue = 0.0D;
        this.isIncreasing = true;
        this.distance = 0.0D;
        this.span = 0.0D;
        this.delta = 0.0D;
        this.startText = "";
        this.endText = "";
        this.rangeText = "";
        this.scaleText = "";
        this.valueText = "";
        this.startFraction = 0.0D;
        this.endFraction = 0.0D;
        this.pendingCount = 0;
        if (this.listener != null) {
            this.listener.onChanged();
        }

    }

    public void setParams(double breakpoint, double baseRate, double slope, double maxValue) {
        synchronized (this.lock) {
            this.breakpoint = breakpoint;
            this.baseRate = baseRate;
            this.slope = slope;
            this.maxValue = maxValue;
            this.update(true);
        }
    }

    /**
     * Does not call update, so the new values take effect on the next update.
     */
    public void setScale(double scale, double scaleBase, int maxLimit) {
        this.scale = scale;
        this.scaleBase = scaleBase;
        this.maxLimit = maxLimit;
        this.scaleText = ParseUtils.formatTime(this.scaleBase, (byte) 7, (byte) 0);
    }

    public void update(boolean updateLabels) {
        synchronized (this.lock) {
            this.distance = this.scale * this.position;
            double target;
            if (this.position > this.breakpoint) {
                // Example: breakpoint 50, baseRate 300, slope 1 and position 100 give a target of
                // 350; with scale 2 the distance is 200.
                target = this.baseRate + this.slope * (this.position - this.breakpoint);
            } else {
                target = this.baseRate;
            }

            // A maxLimit of 0 or less turns off the cap on both target and distance.
            if (this.maxLimit > 0) {
                if (target > (double) this.maxLimit) {
                    target = (double) this.maxLimit;
                }

                if (this.distance > (double) this.maxLimit) {
                    this.distance = (double) this.maxLimit;
                }
            }

            this.isIncreasing = target >= this.distance;
            if (this.clampEnabled) {
                if (this.isIncreasing) {
                    this.upperBound = target;
                    this.lowerBound = this.distance;
                    this.span = target - this.distance;
                    if (this.scale > 0.0D) {
                        // The rising case divides by scale and the falling case by slope, and a
                        // non-positive divisor gives 0; in the example, a span of 150 gives a
                        // delta of -75.
                        this.delta = -this.span / this.scale;
                    } else {
                        this.delta = 0.0D;
                    }
                } else {
                    this.upperBound = this.distance;
                    this.lowerBound = target;
                    this.span = this.distance - target;
                    if (this.slope > 0.0D) {
                        this.delta = this.span / this.slope;
                    } else {
                        this.delta = 0.0D;
                    }
                }
            } else {
                // Without clamping the span is 0, so the window centres on half the target, and
                // delta keeps its previous value.
                this.upperBound = target;
                this.lowerBound = 0.0D;
                this.span = 0.0D;
            }

            if (this.updateStep(updateLabels)) {
                int newSpan;
                // The window width is the step's start, capped at maxLimit when a limit is set.
                if (this.maxLimit != 0 && this.currentStep.start >= this.maxLimit) {
                    newSpan = this.maxLimit;
                } else {
                    newSpan = this.currentStep.start;
                }

                this.visibleSpan = newSpan;
            }

            // A span at least as wide as the window aligns the window's end to upperBound;
            // otherwise the window centres on the two bounds, clamped to 0 and to maxLimit.
            // Example: bounds 200 and 350 with width 500 give offsetStart 25 and visibleMax 525.
            if (this.span >= (double) this.visibleSpan) {
                double start = this.upperBound - (double) this.visibleSpan;
                if (!(start > 0.0D)) {
                    start = 0.0D;
                }

                this.offsetStart = start;
            } else {
                double start = (this.upperBound + this.lowerBound) / 2.0D - (double) this.visibleSpan / 2.0D;
                if (start < 0.0D) {
                    this.offsetStart = 0.0D;
                } else if (this.maxLimit != 0 && (double) this.visibleSpan + start > (double) this.maxLimit) {
                    this.offsetStart = (double) (this.maxLimit - this.visibleSpan);
                } else {
                    this.offsetStart = start;
                }
            }

            this.visibleMax = this.offsetStart + (double) this.visibleSpan;
            // startFraction locates the target and endFraction the distance, not the upper and
            // lower bounds: in that window 350 and 200 give 0.65 and 0.35.
            this.startFraction = this.toFraction(target);
            this.endFraction = this.toFraction(this.distance);
            if (updateLabels) {
                int upper = (int) Math.floor(this.upperBound);
                int lower = (int) Math.floor(this.lowerBound);
                this.startText = ParseUtils.formatGroupedInteger(upper) + "m";
                this.endText = ParseUtils.formatGroupedInteger(lower) + "m";
                // rangeText is signed by direction, such as +150m, and is empty when both bounds
                // floor to the same metre.
                this.rangeText = upper == lower ? "" : new StringBuilder().append(this.isIncreasing ? "+" : "-").append(upper - lower).append("m").toString();
                ParseUtils.formatSignedHours(this.delta);
                this.valueText = ParseUtils.formatTime(this.maxValue, (byte) 7, (byte) 0);
            }

            this.rebuildTicks();
        }

        if (this.listener != null) {
            this.listener.onChanged();
        }

    }

    public void setPosition(double position) {
        this.position = position;
        // Passing false keeps the current step and labels, so only setParams can change the window
        // width or the text.
        this.update(false);
    }

    /**
     * Growing to a larger step switches at once when value reaches from.start + minGap, and
     * shrinking switches when value falls to to.start - minGap or below. With minGap 15 and
     * from.start 500, a span of 515 switches immediately.
     */
    protected boolean shouldSwitch(Segment from, Segment to, double value) {
        if (from != to) {
            boolean switchNow;
            if (from.start < to.start) {
                switchNow = value >= (double) from.start + this.minGap;
            } else {
                switchNow = value <= (double) to.start - this.minGap;
            }

            if (switchNow) {
                return true;
            }

            return false;
        } else {
            return false;
        }
    }

    public String getEmptyText() {
        return "00:00";
    }

    // A new step is taken at once when the span is far enough past the boundary,
    // otherwise only after it has been requested hysteresis times in a row.
    public boolean updateStep(boolean allowSwitch) {
        // With no current step, the step for the span is taken directly.
        if (this.currentStep == null) {
            this.currentStep = Segment.find(SCALE_STEPS, (int) Math.ceil(this.span));
            return true;
        }

        if (allowSwitch) {
            Segment next = Segment.find(SCALE_STEPS, (int) Math.ceil(this.span));
            if (next != this.currentStep) {
                // The same candidate again counts up; with hysteresis 3 it is taken on its third
                // consecutive request even if shouldSwitch never agrees.
                if (next == this.pendingStep) {
                    ++this.pendingCount;
                    if (this.pendingCount >= this.hysteresis || this.shouldSwitch(this.currentStep, this.pendingStep, this.span)) {
                        this.currentStep = this.pendingStep;
                        this.pendingStep = null;
                        this.pendingCount = 0;
                        return true;
                    }
                } else {
                    if (this.shouldSwitch(this.currentStep, next, this.span)) {
                        this.currentStep = next;
                        this.pendingStep = null;
                        this.pendingCount = 0;
                        return true;
                    }

                    // A new candidate replaces any earlier pending one and restarts the count at
                    // 1.
                    this.pendingStep = next;
                    this.pendingCount = 1;
                }
            } else {
                // Returning to the current step drops the pending candidate.
                this.pendingStep = null;
                this.pendingCount = 0;
            }
        }

        return false;
    }

    public void rebuildTicks() {
        this.ticks.clear();
        int first = (int) Math.floor(this.offsetStart);
        int index;
        // An explicit majorTicks list must be ascending: values below floor(offsetStart) are
        // skipped, and the loop stops at the first value past visibleMax.
        if (this.majorTicks != null) {
            for (index = 0; index < this.majorTicks.length && this.majorTicks[index] < first; ++index) {
            }

            while (index < this.majorTicks.length) {
                int tick = this.majorTicks[index];
                if (!((double) tick <= this.visibleMax)) {
                    break;
                }

                this.ticks.add(new ScaleModel.Tick(tick, this.toFraction((double) tick)));
                ++index;
            }
        } else {
            // Otherwise ticks are multiples of the step's end, which must not be 0. Example:
            // offsetStart 25, spacing 100 and visibleMax 525 give ticks 100 to 500; 0 is skipped
            // because it is not equal to 25.
            int step = this.currentStep.end;
            int tick = first / step * step;
            if (tick == first) {
                this.ticks.add(new ScaleModel.Tick(tick, this.toFraction((double) tick)));
            }

            while ((double) (tick += this.currentStep.end) <= this.visibleMax) {
                this.ticks.add(new ScaleModel.Tick(tick, this.toFraction((double) tick)));
            }
        }

        // minorTicks, also ascending, are merged into the sorted list with the flag true; a value
        // already present has its flag set instead of being added twice.
        if (this.minorTicks != null) {
            for (index = 0; index < this.minorTicks.length && this.minorTicks[index] < first; ++index) {
            }

            while (index < this.minorTicks.length) {
                int tick = this.minorTicks[index];
                if (!((double) tick <= this.visibleMax)) {
                    break;
                }

                int size = this.ticks.size();
                boolean placed = false;
                for (int i = 0; i < size; ++i) {
                    ScaleModel.Tick existing = this.ticks.get(i);
                    if (existing.value == tick) {
                        existing.major = true;
                        placed = true;
                        break;
                    }

                    if (existing.value > tick) {
                        this.ticks.add(i, new ScaleModel.Tick(tick, true, this.toFraction((double) tick)));
                        placed = true;
                        break;
                    }
                }

                if (!placed) {
                    this.ticks.add(new ScaleModel.Tick(tick, true, this.toFraction((double) tick)));
                }

                ++index;
            }
        }

    }

    public interface ChangeListener {
        void onChanged();
    }

    public class Tick {
        public int value;
        public String label;
        public boolean major;
        public double fraction;

        public Tick(int value, double fraction)
        {
            this(value, false, fraction);
        }

        public Tick(int value, boolean major, double fraction)
        {
            this.value = value;
            // The label is formatted once here and is not refreshed if value changes later.
            this.label = ParseUtils.formatDistance(this.value, true);
            this.major = major;
            this.fraction = fraction;
        }
    }

}
