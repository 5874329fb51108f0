/*
 * Outgoing command 81 holding the pending strokes, as in its parent, followed by the session
 * summary object. Producing it therefore also advances the laps' sent positions and strokeIndex.
 */
package com.dev.biorower.protocol.message;

import com.dev.biorower.app.SessionController2;
import com.dev.biorower.app.workout.Session;
import com.dev.biorower.util.StringBuilderOutputStream;

import java.io.PrintStream;

public class SummaryMessage extends StrokesMessage {
	
	/*******************************************************
	 * Construction
	 *******************************************************/
	public SummaryMessage(Session workout, int strokeIndex) {
		super(workout, strokeIndex);
		// The parent constructor sets command 80, so this overwrite is what makes the message
		// command 81.
		this.cmd = 81;
	}
	
	/*******************************************************
	 * Message overrides
	 *******************************************************/
	@Override
	public void appendFields(StringBuilder sb) {
		super.appendFields(sb);
		
		try {
			PrintStream os = new PrintStream(new StringBuilderOutputStream(sb));
			os.append(",\"summary\":");
			// The summary is written with the same data version and decimal format as the strokes,
			// after the strokes array closes.
			workout.summary.writeJson(workout.dataVersion, os, SessionController2.DECIMAL_FORMAT);
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
