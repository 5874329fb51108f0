/*
 * Base for the JSON messages. toJson wraps appendFields output in braces, and subclasses extend
 * appendFields with fields that start with a comma. Parsing goes through readFields, which
 * subclasses extend. The static parse always yields a plain Message, while tryParse fills an
 * instance of whichever subclass it is called on.
 */
package com.dev.biorower.protocol.message;

import com.dev.biorower.app.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Message {

	public int cmd;
	public int ver;
	public String appName = "biorower android client";

	public Message(int cmd) {
		this.cmd = cmd;
		ver = 1;
	}
	
	/**
	 * Only the base fields are read, and null is returned if the text is not JSON or lacks app,
	 * cmd or ver.
	 */
	public static Message parse(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			Message msg = new Message(0);
			msg.readFields(obj);
			return msg;
		} catch (JSONException e) {
		}
		return null;
	}
	
	public static Message parse(byte[] utf8, int offset, int length) {
		String json = new String(utf8, offset, length, AppUtils.Encodings.charset);
		return parse(json);
	}
	
	/**
	 * The base writes no trailing comma, so every override must begin its first field with ",".
	 */
	public void appendFields(StringBuilder sb) {
		// app name
		sb.append("\"app\":");
		sb.append("\"");
		sb.append(appName);
		sb.append("\",");
		
		// command
		sb.append("\"cmd\":");
		sb.append(String.valueOf(cmd));
		
		// version
		sb.append(",\"ver\":");
		sb.append(String.valueOf(ver));
	}

	public void readFields(JSONObject obj) throws JSONException {
		appName = obj.getString("app");
		cmd = obj.getInt("cmd");
		ver = obj.getInt("ver");
	}
	
	/** Checks the app name of the parsed message.
	 * @return whether the app name equals to 'biorower group activity'
	 */
	public boolean isGroupActivity() {
		return this.appName.equals("biorower group activity");
	}

	/**
	 * Uses the overridden readFields; on failure it returns false, and fields read before the
	 * error keep their new values.
	 */
	public boolean tryParse(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			readFields(obj);
			return true;
		} catch (JSONException e) {
		}
		return false;
	}

	public boolean tryParse(byte[] utf8, int offset, int length) {
		String json = new String(utf8, offset, length, AppUtils.Encodings.charset);
		return tryParse(json);
	}
	
	public String toJson() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		appendFields(sb);
		sb.append("}");
		return sb.toString();
	}
	
	/**
	 * Encodes with the same charset the byte-array parse methods decode with.
	 */
	public byte[] toBytes() {
		return toJson().getBytes(AppUtils.Encodings.charset);
	}
}
