/*
 * Adds a device code to BasicMsg and derives the device type and its display text from that code
 * through DeviceSetupInfo.
 */
package com.eg.intf3.msg;

import com.eg.intf3.security.ByteUtils;

public class DeviceMsg extends BasicMsg {
	private static final long serialVersionUID = -7208084058609022734L;
	protected int deviceCode;

	/**
	 * -1 marks the code as unset, which makes isValid false until setDeviceCode gives a value of 0
	 * or more; the String constructor starts at 0 instead.
	 */
	public DeviceMsg() {
		super();
		deviceCode = -1;
	}

	public DeviceMsg(int devCode) {
		this();
		this.deviceCode = devCode;
	}

	public DeviceMsg(int devCode, String ctrlUUID) {
		this(devCode);
		this.setCtrlUUID(ctrlUUID);
	}

	public DeviceMsg(String ctrlUUID) {
		super(ctrlUUID);
		deviceCode = 0;
	}

	public int getDeviceCode() {
		return deviceCode;
	}
	
	public int getDeviceType() {
		return DeviceSetupInfo.getDeviceType(deviceCode);
	}
	
	public String getDeviceTypeShow() {
		return DeviceSetupInfo.getDeviceTypeShow(deviceCode);
	}

	/**
	 * Widened to long and written as a 4-byte field.
	 */
	public byte[] getDeviceCodeArray() {
		return ByteUtils.getArrayFromLong(deviceCode, 4);
	}

	public void setDeviceCode(int devCode) {
		this.deviceCode = devCode;
	}

	/**
	 * Requires both a non-empty ctrlUUID and a non-negative device code.
	 */
	@Override
	public boolean isValid() {
		if (!super.isValid())
			return false;
		if (deviceCode < 0)
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("DeviceMsg [");
		builder.append("ctrlUUID=" + ctrlUUID);
		builder.append(", taskID=" + taskID);
		builder.append(", deviceCode=" + deviceCode);
		builder.append(", deviceType=" + getDeviceTypeShow());
		builder.append("]");
		return builder.toString();
	}
}
