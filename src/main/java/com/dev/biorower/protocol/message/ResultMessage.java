/*
 * Outgoing command 103 carrying one result number, written with String.valueOf, so 12.5 appears as
 * 12.5.
 */
package com.dev.biorower.protocol.message;

public class ResultMessage extends Message {

	public double result;
	
	public ResultMessage(double result) {
		super(103);
		this.result = result;
	}
	
	@Override
	public void appendFields(StringBuilder sb) {
		super.appendFields(sb);
		
		sb.append(",\"result\":");
		sb.append(String.valueOf(result));
	}
}
