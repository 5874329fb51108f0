/*
 * Tracks a session through the STATE_* constants and dispatches event 144 whenever state or active
 * changes. Each transition method acts only from the states it checks, and abort(), confirm() and
 * resume() do nothing while waiting is set. beginPause() and requestPause() set waiting;
 * endPause(), sendFrame() in mode 3 and confirm() from STATE_PAUSED_WAITING clear it. In mode 3,
 * sendFrame reconfigures the calibrator WorkoutState, its timer starts on entering STATE_PAUSED,
 * and complete() and end() stop it.
 */
package com.dev.biorower.app;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.protocol.message.Message;
import com.dev.biorower.protocol.message.PausedMessage;

public class SessionController {
	public int mode;
	public boolean paused;
    public boolean waiting;
    public int state;
    public boolean active;
    public WorkoutState calibrator;
    BiorowerApp app;

    public SessionController(BiorowerApp app) {
    	this.app = app;
    	
    	//initial values
        paused = false;
        waiting = false;
        state = STATE_RESET;
        mode = 1;

        calibrator = new WorkoutState(this.app);
        
        clearActive();
    }

    public boolean isBusy () {
    	return state == STATE_PAUSED ||
    		state == STATE_PAUSED_ON ||
    		state == STATE_PAUSED_WAITING;
    }

    public void setMode(int mode) {
    	// The mode can change only before a session starts or after it is saved, and the change
    	// always moves to STATE_WAITING.
    	if (state == STATE_RESET ||
    		state == STATE_SAVED) {

    		this.mode = mode;

    		this.setState(STATE_WAITING);
    	}
    }

    public void sendFrame(int duration, int speedRatio, int resistance, int[] channelLevels) {
    	if (this.mode == 3) {
		    this.calibrator.reset();
		    this.calibrator.configure(duration, speedRatio, resistance, channelLevels);

		    this.waiting = false;

		    // A fresh frame returns a session parked in STATE_PAUSED_WAITING to STATE_WAITING.
		    if (this.state == STATE_PAUSED_WAITING) {
	    		this.setState(STATE_WAITING);
		    }
    	}
    }

    public void setActive(boolean active) {
    	// The device gets a PausedMessage and listeners get event 144 only on a real change.
    	if (this.active != active) {
    		this.active = active;

	        app.service.deviceListener.sendMessage(new PausedMessage(this.active));

	        app.dispatchEvent(new int[]{144});
    	}
    }

    public void clearActive() {
        active = false;
    }

    public void reset() {
        clearActive();

        calibrator.reset();

        setState(STATE_RESET);
    }

    public boolean isRunning() {
    	return state == STATE_PAUSED_ON;
    }

    public void setState(int s) {
    	// No event is sent for a repeated state, so calling setState with the current value is
    	// silent.
    	if (state != s) {
	        state = s;
	        app.dispatchEvent(new int[]{144});
    	}
    }

    public void stop() {
        clearActive();
        if (mode == 3) {
	        calibrator.reset();
        }

        setState(STATE_SAVED);
    }

    public void abort() {
    	if (!waiting) {
    		if (state == STATE_WAITING ||
    			state == STATE_PRERUN ||
    			state == STATE_PAUSED_WAITING) {

		        if (mode == 3) {
			        calibrator.startTimer();
		        }

		        setState(STATE_PAUSED);
    		}
    	}
    }

    public void cancel() {
    	stop();
    }

    public void confirm() {
    	// Clearing waiting first lets a confirm from STATE_PAUSED_WAITING go on to STATE_PRERUN
    	// even after a pause request.
    	if (state == STATE_PAUSED_WAITING) {
    		waiting = false;
    	}

    	if (!waiting) {
    		if (state == STATE_WAITING ||
    			state == STATE_INPROG ||
    			state == STATE_PAUSED_WAITING) {
    			
			    setState(STATE_PRERUN);
    		}
    	}
    }

    public void startPhase() {
    	if (state == STATE_PRERUN) {
    		setState(STATE_INPROG);
    	}        
    }

    public void complete() {
    	if (state == STATE_PAUSED) {
    		if (mode == 3) {
	            calibrator.stopTimer();
    		}

    		setState(STATE_PAUSED_ON);
    	}        
    }

    public void end() {
    	if (state == STATE_PRERUN ||
    		state == STATE_INPROG ||
    		state == STATE_PAUSED ||
    		state == STATE_PAUSED_ON) {

    		if (mode == 3) {
	            calibrator.stopTimer();
    		}

            // The field is set directly, so unlike setActive no PausedMessage is sent; only the
            // state change dispatches 144.
            active = false;

            setState(STATE_PAUSED_WAITING);
    	}
    }

    public void beginPause() {
    	// Setting waiting before sending means abort, confirm and resume are ignored until
    	// endPause, sendFrame or confirm clears it.
    	waiting = true;
    	
    	app.service.deviceListener.sendMessage(new Message(60));
    }

    public void endPause() {
    	waiting = false;

    	app.service.deviceListener.sendMessage(new Message(62));
    }

    public void requestPause() {
    	waiting = true;

        app.service.deviceListener.sendMessage(new Message(61));
    }

    public void resume() {
    	if (!waiting) {
    		// This reverses complete(): it moves STATE_PAUSED_ON back to STATE_PAUSED and restarts
    		// the calibrator timer in mode 3.
    		if (state == STATE_PAUSED_ON) {
    			if (mode == 3) {
		            calibrator.startTimer();
    			}

	        	setState(STATE_PAUSED);
    		}
    	}
    }

    public static final int STATE_RESET = 0;
 	public static final int STATE_WAITING = 1;
 	public static final int STATE_PRERUN = 2;
    public static final int STATE_INPROG = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_PAUSED_ON = 5;
    public static final int STATE_PAUSED_WAITING = 6;
    public static final int STATE_SAVED = 7; 
}
