/*
 * Status report from one controller: work status, software and hardware version codes, battery,
 * signal strength, a seconds timestamp and network mode, on top of the device code kept by its
 * parent. Display helpers turn the raw numbers into text, and toString and toXmlElement use those
 * helpers for some fields, so the XML carries the converted battery value and a formatted time
 * instead of the raw seconds.
 */
package com.eg.intf3.msg;

import com.eg.intf3.security.ByteUtils;
import com.eg.intf3.security.XmlUtils;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ssin.util.DateProcess;

public class ControllerStatusInfo extends DeviceStatusInfo {

	private static final long serialVersionUID = -1838489659361138708L;

	/**
	 * Values for networkMode; getNetworkModeShow maps any number outside 1 to 4, including 0, to
	 * "NetworkMode_unknow".
	 */
	public static final int NetworkMode_unknow = 0;
	public static final int NetworkMode_GPRS = 1;
	public static final int NetworkMode_3G = 2;
	public static final int NetworkMode_line = 3;
	public static final int NetworkMode_wifi = 4;

	private int workStatus;
	private int softwareVersion;
	private int hardwareVersion;
	private int battery;
	private int gsmSignal;
	private int time = 0;// 秒 timestamp
	private int networkMode;// 当前设备网络状态: NetworkMode_GPRS=1, NetworkMode_3G=2,
							// NetworkMode_line=3, NetworkMode_wifi=4

	public ControllerStatusInfo(String ctrlUUID) {
		// Counters start at zero; networkMode and time also default to 0, which the display
		// helpers show as unknown.
		super(ctrlUUID);
		workStatus = 0;
		softwareVersion = 0;
		hardwareVersion = 0;
		battery = 0;
		gsmSignal = 0;
	}

	public ControllerStatusInfo(String ctrlUUID, int devCode) {
		this(ctrlUUID);
		this.setDeviceCode(devCode);
	}

	public int getWorkStatus() {
		return workStatus;
	}

	public void setWorkStatus(int workStatus) {
		this.workStatus = workStatus;
	}

	public int getSoftwareVersion() {
		return softwareVersion;
	}

	public String getSoftwareVersionStr() {
		return getVersionString(softwareVersion);
	}

	public String getHardwareVersionStr() {
		return getVersionString(hardwareVersion);
	}

	public void setSoftwareVersion(int softwareVersion) {
		this.softwareVersion = softwareVersion;
	}

	public int getHardwareVersion() {
		return hardwareVersion;
	}

	public void setHardwareVersion(int hardwareVersion) {
		this.hardwareVersion = hardwareVersion;
	}

	/**
	 * The low byte of battery is passed through ByteUtils.byteToHex and that text is parsed as a
	 * decimal int; if the text is not a valid decimal number the method returns 0 instead of
	 * throwing.
	 */
	public int getBattery() {
		try {
			return Integer.parseInt(ByteUtils.byteToHex((byte) battery));
		} catch (Exception e) {
			return 0;
		}
	}

	public void setBattery(int battery) {
		this.battery = battery;
	}

	public int getGsmSignal() {
		return gsmSignal;
	}

	public void setGsmSignal(int gsmSignal) {
		this.gsmSignal = gsmSignal;
	}

	public int getTime() {
		return time;
	}

	public String getTimeShow() {
		// Zero is treated as no timestamp and shown as "UnKnow".
		if (this.time == 0)
			return "UnKnow";

		// The cast to long comes before the multiply; in int arithmetic any time above about
		// 2,147,483 seconds would overflow. Example: time 86400 gives a Date of 86,400,000 ms.
		Date d = new Date((long) this.time * 1000);
		return DateProcess.toString(d, "yyyy-MM-dd HH:mm:ss");
	}

	public void setTime(int time) {
		this.time = time;
	}

	public int getNetworkMode() {
		return networkMode;
	}

	public String getNetworkModeShow() {
		switch (this.networkMode) {
			case NetworkMode_3G:
				return "NetworkMode_3G";
			case NetworkMode_GPRS:
				return "NetworkMode_GPRS";
			case NetworkMode_line:
				return "NetworkMode_line";
			case NetworkMode_wifi:
				return "NetworkMode_wifi";
			default:
				return "NetworkMode_unknow";
		}
	}

	public void setNetworkMode(int networkMode) {
		this.networkMode = networkMode;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ControllerStatusInfo [");
		builder.append("ctrlUUID=" + ctrlUUID);
		builder.append(", taskID=" + taskID);
		builder.append(", deviceCode=" + deviceCode);
		builder.append(", deviceType=" + getDeviceTypeShow());
		builder.append(", workStatus=" + workStatus);
		builder.append(", softwareVersion=" + getSoftwareVersionStr());
		builder.append(", hardwareVersion=" + getHardwareVersionStr());
		builder.append(", battery=" + this.getBattery());
		builder.append(", gsmSignal=" + gsmSignal);
		builder.append(", time=" + this.getTimeShow());
		builder.append(", networkMode=" + this.getNetworkModeShow());
		builder.append("]");
		return builder.toString();
	}

	@Override
	public Element toXmlElement(Document doc) {
		// A null doc gets a fresh document; the returned element is created in it but not
		// appended, so the caller must attach it.
		Document document = doc;
		if (document == null)
			document = XmlUtils.createNewDocument();

		Element rootElm = document.createElement("ControllerStatusInfo");

		Element elm = XmlUtils.createNewElement(document, "ctrlUUID", this.getCtrlUUID());
		rootElm.appendChild(elm);
		elm = XmlUtils.createNewElement(document, "deviceCode", this.getDeviceCode() + "");
		rootElm.appendChild(elm);
		elm = XmlUtils.createNewElement(document, "deviceType", getDeviceType() + "");
		rootElm.appendChild(elm);
		elm = XmlUtils.createNewElement(document, "workStatus", getWorkStatus() + "");
		rootElm.appendChild(elm);
		elm = XmlUtils.createNewElement(document, "softwareVersion", getSoftwareVersion() + "");
		rootElm.appendChild(elm);
		elm = XmlUtils.createNewElement(document, "hardwareVersion", getHardwareVersion() + "");
		rootElm.appendChild(elm);
		// Uses getBattery, so the converted value is written, not the stored field.
		elm = XmlUtils.createNewElement(document, "battery", getBattery() + "");
		rootElm.appendChild(elm);
		elm = XmlUtils.createNewElement(document, "gsmSignal", getGsmSignal() + "");
		rootElm.appendChild(elm);
		// Time is written as formatted text or "UnKnow", not raw seconds, while networkMode and
		// the versions are written as raw numbers.
		elm = XmlUtils.createNewElement(document, "time", getTimeShow());
		rootElm.appendChild(elm);
		elm = XmlUtils.createNewElement(document, "networkMode", getNetworkMode() + "");
		rootElm.appendChild(elm);

		return rootElm;
	}
}
