/*
 * Race rank message, command 102, both written and read; appendFields and readFields use the same
 * keys, so a written message parses back into equal values.
 */
package com.dev.biorower.protocol.message;

import org.json.JSONException;
import org.json.JSONObject;

public class RankMessage extends Message {

	public int status = 5;
	public int rank = 0;
	public double delay = 0;
	public String rankAndDelay = "";
	
	/**
	 * this() sets command 102 first; the given status then replaces the default 5.
	 */
	public RankMessage(int status) {
		this();
		this.status = status;
	}
	
	public RankMessage() {
		super(102);
	}
	
	@Override
	public void appendFields(StringBuilder sb) {
		super.appendFields(sb);
		
		sb.append(",\"status\":");
		sb.append(String.valueOf(status));
		
		sb.append(",\"rank\":");
		sb.append(String.valueOf(rank));
		
		sb.append(",\"delay\":");
		// The delay double is written with String.valueOf, so 1.5 appears as 1.5 and 2 as 2.0.
		sb.append(String.valueOf(delay));
		
		sb.append(",\"rank_n_delay\":");
		sb.append("\"");
		sb.append(rankAndDelay);
		sb.append("\"");
	}
	
	@Override
	public void readFields(JSONObject obj) throws JSONException {
		super.readFields(obj);
		status = obj.getInt("status");
		rank = obj.getInt("rank");
		delay = obj.getDouble("delay");
		rankAndDelay = obj.getString("rank_n_delay");
	}
	
}
