/*
 * Incoming message, command 101 by default, with this client's race status and the tracked
 * opponent's track, label, status, rank, delay, time, distance and velocity.
 */
package com.dev.biorower.protocol.message;

import org.json.JSONException;
import org.json.JSONObject;

public class OpponentMessage extends Message {

	public int status = 5;
	public int rank = 0;
	public double delay = 0;
	public String rankAndDelay = "";
	
	public int oppTrack = 0;
	public String oppLabel = "";
	public int oppStatus = 5;
	public int oppRank = 0;
	public double oppDelay = 0;
	public String oppRankAndDelay = "";
	public double oppTime = 0;
	public double oppDistance = 0;
	public double oppVelocity = 0;
	
	public OpponentMessage() {
		this(101);
	}
	
	public OpponentMessage(int cmd) {
		super(cmd);
	}
	
	@Override
	public void readFields(JSONObject obj) throws JSONException {
		super.readFields(obj);
		// Every key is required. A missing one throws JSONException, leaving earlier fields
		// updated and later ones at their previous values.
		status = obj.getInt("status");
		rank = obj.getInt("rank");
		delay = obj.getDouble("delay");
		rankAndDelay = obj.getString("rank_n_delay");
		oppTrack = obj.getInt("opp_track");
		oppLabel = obj.getString("opp_label");
		oppStatus = obj.getInt("opp_status");
		oppRank = obj.getInt("opp_rank");
		oppDelay = obj.getDouble("opp_delay");
		oppRankAndDelay = obj.getString("opp_rank_n_delay");
		oppTime = obj.getDouble("opp_time");
		oppDistance = obj.getDouble("opp_distance");
		oppVelocity = obj.getDouble("opp_velocity");
	}
	
}
