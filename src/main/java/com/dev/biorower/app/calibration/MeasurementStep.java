/*
 * Runs a two-command exchange that, unlike the handshake step, expects replies 34 and 36. launch
 * from state 2 switches to state 3 and sends command 34 with one zero byte and then command 36 on
 * a background thread, followed by onDone. handleReply records each reply and calls complete(true)
 * once both have arrived in state 3. reset clears the sample and measurement lists, and state
 * changes go out as app event 84.
 */
package com.dev.biorower.app.calibration;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.app.CalibPoint;
import com.dev.biorower.app.calibration.session.SimpleSession;

import java.util.ArrayList;

/**
 * Calibration step that sends two commands and completes once
 * both replies (codes 34 and 36) have been received. Collects
 * samples and measurement points.
 */
public class MeasurementStep extends SimpleSession {
    public ArrayList<Double> samples;
    public ArrayList<CalibPoint> measurements;
    /**
     * Both flags are cleared by launch, not by reset.
     */
    public boolean gotFirstReply;
    public boolean gotSecondReply;
    public double elapsed;

    public MeasurementStep(BiorowerApp _app) {
        super(_app);
        samples = new ArrayList<Double>();
        measurements = new ArrayList<CalibPoint>();
    }

    /**
     * Records a reply code; returns true when both replies have arrived
     * and the step was completed.
     */
    public boolean handleReply(byte code) {
        // Replies are counted only in state 3; any other code leaves both flags unchanged.
        if (state == 3) {
            switch (code) {
                case 34:
                    gotFirstReply = true;
                    break;
                case 36:
                    gotSecondReply = true;
                    break;
            }

            if (gotFirstReply && gotSecondReply) {
                if (complete(true))
                    return true;
            }
        }

        return false;
    }

    @Override
    public void reset() {
        super.reset();
        // Both lists are created together in the constructor, so checking samples alone covers
        // measurements too.
        if (samples != null) {
            samples.clear();
            measurements.clear();
        }
    }

    @Override
    public void onStateChanged() {
        app.dispatchEvent(new int[]{84});
    }

    @Override
    public void launch() {
        if (state == 2) {
            gotFirstReply = false;
            gotSecondReply = false;
            // Setting state 3 before the thread starts lets replies arriving during the sends
            // reach handleReply.
            state = 3;

            Thread thread = new Thread() {
                @Override
                public void run() {
                    app.service.deviceListener.sendToActive((byte) 34, new byte[]{0x00});
                    app.service.deviceListener.sendToActive((byte) 36);
                    onDone();
                }
            };

            thread.start();

            // Fires on the caller's thread, possibly before the commands have been sent.
            onStateChanged();
        }
    }
}
