/*
 * Named device at an address under a controller, built on DeviceMsg.
 */
package com.eg.intf3.msg;

import com.eg.intf3.security.ByteUtils;

public class DeviceDescription extends DeviceMsg {
	private static final long serialVersionUID = -1873720425232986101L;
	
	private String addr;
	private String name;

	public DeviceDescription() {}

	public DeviceDescription(String addr, int deviceCode, String ctrlUUID, String name) {
		super(deviceCode, ctrlUUID);
		this.addr = addr;
		this.name = name;
	}

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public String getName() {
		return name;
	}
	
	/**
	 * Hex of the name's UTF-8 bytes; a null name throws NullPointerException inside the try and
	 * yields an empty string.
	 */
	public String getNameUtf8() {
		try {
			return ByteUtils.byteArrayToHex(name.getBytes("utf-8"));

		} catch (Exception e) {
			return "";
		}
	}

	public void setName(String name) {
		this.name = name;
	}
}
