/*
 * Pairs a packet's bytes with the timestamp BleConnection records on arrival.
 */
package com.dev.biorower.comm;

public class TimedPacket
{
	public byte[] data;
	public long timestamp;

	public TimedPacket(byte[] data, long timestamp)
	{
		this.data = data;
		this.timestamp = timestamp;
	}
}
