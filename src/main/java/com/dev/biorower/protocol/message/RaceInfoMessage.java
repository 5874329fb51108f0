/*
 * Incoming message, command 100 by default, giving race distance, contestant count, this client's
 * track and a list of split values.
 */
package com.dev.biorower.protocol.message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RaceInfoMessage extends Message {
	
	public int distance = 0;
	public int contestants = 0;
	public int track = 0;
	public int[] splits = new int[] {};
	
	public RaceInfoMessage() {
		this(100);
	}
	public RaceInfoMessage(int cmd) {
		super(cmd);
	}
	
	@Override
	public void readFields(JSONObject obj) throws JSONException {
		super.readFields(obj);
		distance = obj.getInt("distance");
		contestants = obj.getInt("contestants");
		track = obj.getInt("track");
		// splits is replaced by a new array of the JSON array's length, so an empty array gives
		// length 0. A non-integer element throws JSONException.
		JSONArray arr = obj.getJSONArray("splits");
		splits = new int[arr.length()];
		for (int i = 0; i < splits.length; i++)
			splits[i] = arr.getInt(i);
	}
}
