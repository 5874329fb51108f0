/*
 * Incoming message, command 51 by default, that reads an integer "type" after the base fields;
 * type is 1 until read.
 */
package com.dev.biorower.protocol.message;

import org.json.JSONException;
import org.json.JSONObject;

public class TypeMessage extends Message {

	public int type = 1;
	
	public TypeMessage() {
		this(51);
	}
	
	public TypeMessage(int cmd) {
		super(cmd);
	}
	
	@Override
	public void readFields(JSONObject obj) throws JSONException {
		super.readFields(obj);
		type = obj.getInt("type");
	}

}
