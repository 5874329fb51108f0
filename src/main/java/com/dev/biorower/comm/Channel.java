/*
 * Packet-level send, readiness and process hooks, as ThrottledSender uses them.
 */
package com.dev.biorower.comm;

public interface Channel
{
	public boolean send(byte bytes[]);

	public void process();
	
	public boolean isReady();

	public void release();
}
