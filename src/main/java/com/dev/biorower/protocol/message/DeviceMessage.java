/*
 * Outgoing command 2 describing the client device and user; appendFields adds these fields after
 * the base fields to form one JSON object.
 */
package com.dev.biorower.protocol.message;

public class DeviceMessage extends Message {

	public String username;
	public String deviceLabel;
	public byte deviceType;
	public int deviceSn;
	public byte deviceStatus;
	public String clientDevice;
	public int mode;
	
	public DeviceMessage(
			byte deviceType,
			int deviceSn,
			byte deviceStatus,
			String deviceLabel,
			String clientDevice,
			int mode,
			String username) {
		super(2);
		this.deviceType = deviceType;
		this.deviceSn = deviceSn;
		this.deviceStatus = deviceStatus;
		this.deviceLabel = deviceLabel;
		this.clientDevice = clientDevice;
		this.mode = mode;
		this.username = username;
	}
	
	@Override
	public void appendFields(StringBuilder sb) {
		super.appendFields(sb);
		
		// device type
		sb.append(",\"device_type\":");
		// The byte is appended as its decimal number, so a negative byte is written with a minus
		// sign.
		sb.append(deviceType);
		
		// device sn
		sb.append(",\"device_sn\":");
		sb.append(String.valueOf(deviceSn));
		
		// device status
		sb.append(",\"device_status\":");
		sb.append(String.valueOf(deviceStatus));
		
		// device label
		sb.append(",\"device_label\":");
		// Text values are placed between quotes as they are. They must contain no quote or
		// backslash to keep the JSON valid, and a null value is written as the text null inside
		// quotes.
		sb.append("\"");
		sb.append(deviceLabel);
		sb.append("\"");
		
		// client device
		sb.append(",\"client_device\":");
		sb.append("\"");
		sb.append(clientDevice);
		sb.append("\"");
		
		// device mode
		sb.append(",\"mode\":");
		sb.append(String.valueOf(mode));

		// username
		sb.append(",\"username\":");
		sb.append("\"");
		sb.append(username);
		sb.append("\"");
	}
}
