/*
 * Incoming message, command 52 by default, whose readFields also requires an integer "countdown"
 * field after the base fields.
 */
package com.dev.biorower.protocol.message;

import org.json.JSONException;
import org.json.JSONObject;

public class CountdownMessage extends Message {
	
	public int countdown = 0;

	public CountdownMessage() {
		this(52);
	}
	
	public CountdownMessage(int cmd) {
		super(cmd);
	}
	
	@Override
	public void readFields(JSONObject obj) throws JSONException {
		super.readFields(obj);
		countdown = obj.getInt("countdown");
	}
}
