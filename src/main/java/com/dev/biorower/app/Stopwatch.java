/*
 * Keeps a reference instant in elapsedMillis and a pause or restart stamp in lastStartMillis, both
 * read from ParseUtils.getElapsedMillis, with the running and paused flags gating pause and
 * resume.
 */
package com.dev.biorower.app;

import com.dev.biorower.util.ParseUtils;

public class Stopwatch {

    public boolean running;
    public boolean paused;
    public long lastStartMillis;
    public long elapsedMillis;

    public Stopwatch() {
        reset();
    }

    public void reset() {

        running = false;
        paused = false;
        lastStartMillis = elapsedMillis = 0;
    }

    public void setElapsedSeconds(double seconds) {
        setElapsedBase((long)(seconds * 1000.0));
    }

    public void setStartOffset(long offset) {
        lastStartMillis = elapsedMillis + offset;
    }

    public void copyFrom(Stopwatch watch) {

        running = watch.running;
        paused = watch.paused;
        elapsedMillis = watch.elapsedMillis;
        lastStartMillis = watch.lastStartMillis;
    }

    public void setElapsedBase(long base) {
        // Places the reference base ms before the current clock, e.g. clock 60000 and base 1500
        // give 58500.
        elapsedMillis = ParseUtils.getElapsedMillis() - base;
    }

    public boolean pause() {

        if (!paused && running) {

            running = false;
            paused = true;
            lastStartMillis = ParseUtils.getElapsedMillis();
            return true;
        }
        return false;
    }

    public boolean resume() {

        if (paused && !running) {

            paused = false;
            // Shifts the reference forward by the paused span, so a clock of 10000 at pause and
            // 12500 at resume adds 2500.
            elapsedMillis += ParseUtils.getElapsedMillis() - lastStartMillis;
            running = true;
            return true;
        }
        return false;
    }

    public long setElapsedFixed(long millis) {
        elapsedMillis = millis;
        running = true;
        return elapsedMillis;
    }

    public long elapsed() {
        return elapsedSince(0);
    }

    public long elapsedSince(long millis) {
        // Stores and returns the clock minus millis and marks the watch running; elapsed passes 0,
        // so it yields the raw clock reading.
        return setElapsedFixed(ParseUtils.getElapsedMillis() - millis);
    }

    public void restart() {

        running = false;
        lastStartMillis = ParseUtils.getElapsedMillis();
    }
}
