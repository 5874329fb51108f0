/*
 * Outgoing command 80 carrying the session's strokes that were not sent yet, lap by lap, as a JSON
 * array. Progress lives in each lap's lastIndex and in strokeIndex, so every serialization marks
 * what it wrote and a later one sends only newer strokes. complete stays true only while no
 * serialization has written a stroke.
 */
package com.dev.biorower.protocol.message;

import com.dev.biorower.app.SessionController2;
import com.dev.biorower.app.workout.Lap;
import com.dev.biorower.app.workout.Session;
import com.dev.biorower.util.StringBuilderOutputStream;

import java.io.PrintStream;

public class StrokesMessage extends Message {
	
	/*******************************************************
	 * Fields
	 *******************************************************/
	public int strokeIndex;
	/**
	 * Set true at construction and cleared the first time any lap writes strokes; appendFields
	 * never sets it back.
	 */
	public boolean complete;
	public Session workout;
	
	/*******************************************************
	 * Construction
	 *******************************************************/
	public StrokesMessage(Session workout, int strokeIndex) {
		super(80);
		this.workout = workout;
		this.strokeIndex = strokeIndex;
		complete = true;
	}
	
	/*******************************************************
	 * Message overrides
	 *******************************************************/
	
	@Override
	public void appendFields(StringBuilder sb) {
		super.appendFields(sb);
		
		try {
			// The PrintStream writes into the message's own StringBuilder, so stroke writeJson,
			// which takes a stream, appends straight into the JSON text.
			PrintStream os = new PrintStream(new StringBuilderOutputStream(sb));
			os.append(",\"strokes\":");

			os.append("[");
			boolean wrote = false;
			// mark is the last lap index, and laps after strokeIndex up to mark are scanned. With
			// 4 laps and strokeIndex 0, laps 1 to 3 are scanned, then strokeIndex becomes 2, so
			// the next call rescans only the last lap.
			int mark = workout.splits.size() - 1;
			// With no laps mark is -1, nothing is scanned and the array is written as [].
			if (strokeIndex < mark && mark >= 0) {
				for (int i = strokeIndex + 1; i <= mark; i++) {
					Lap split = workout.splits.get(i);
					int last = split.strokes.size() - 1;
					// write only the strokes not sent yet
					if (split.lastIndex < last) {
						// The first pending stroke of the lap gets a leading comma only if an
						// earlier lap wrote strokes. The rest get one.
						if (wrote)
							os.append(",");
						split.strokes.get(split.lastIndex + 1).writeJson(
								workout.dataVersion, os, SessionController2.DECIMAL_FORMAT);
						
						for (int i2 = split.lastIndex + 2; i2 <= last; i2++) {

							os.append(",");
							split.strokes.get(i2).writeJson(
									workout.dataVersion, os, SessionController2.DECIMAL_FORMAT);
						}
						os.flush();
						// Recording the last written index makes the next serialization start
						// after it, so building the JSON changes the laps.
						split.lastIndex = last;
						complete = false;
						wrote = true;
					}
					// strokeIndex advances only past laps before the last one, which may still
					// gain strokes.
					if (i < mark)
						strokeIndex = i;
				}
			}
			os.append("]");
			
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
