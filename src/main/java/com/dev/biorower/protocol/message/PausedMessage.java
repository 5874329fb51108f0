/*
 * Outgoing command 65 that appends a paused flag, converted by ParseUtils.booleanToString, after
 * the base fields.
 */
package com.dev.biorower.protocol.message;

import com.dev.biorower.util.ParseUtils;

public class PausedMessage extends Message {
	
	public boolean paused;
	
	public PausedMessage(boolean paused) {
		super(65);
		this.paused = paused;
	}

	@Override
	public void appendFields(StringBuilder sb) {
		super.appendFields(sb);
		
		sb.append(",\"paused\":");
		sb.append(ParseUtils.booleanToString(paused));
	}
}
