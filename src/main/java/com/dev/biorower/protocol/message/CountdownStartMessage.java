/*
 * Countdown message sent with command 53, parsed exactly like its parent.
 */
package com.dev.biorower.protocol.message;

public class CountdownStartMessage extends CountdownMessage {

	public CountdownStartMessage() {
		super(53);
	}
	
}
