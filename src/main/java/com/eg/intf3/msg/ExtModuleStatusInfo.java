/*
 * Status report of an extension module, layered on DeviceStatusInfo: work status, software and
 * hardware version numbers, and a report time in seconds. The Str-suffixed version getters format
 * through the inherited getVersionString, and getTimeShow turns the time into text. toXmlElement
 * writes these values under an ExtModuleStatusInfo element, which the inherited toXml wraps.
 */
package com.eg.intf3.msg;

import com.eg.intf3.security.XmlUtils;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ssin.util.DateProcess;

public class ExtModuleStatusInfo extends DeviceStatusInfo {
	private static final long serialVersionUID = -6749834069076054072L;
	/**
	 * Seconds since the epoch. 0 means not set and is shown as UnKnow.
	 */
	private int time = 0;
	private int workStatus;
	private int softwareVersion;
	private int hardwareVersion;

	public ExtModuleStatusInfo(String ctrlUUID,int deviceCode) {
		super(ctrlUUID,deviceCode);
	}

	public int getTime() {
		return time;
	}
	
	public String getTimeShow() {
		if (time == 0) {
			return "UnKnow";
		} else {
			// The long literal makes the product 64-bit. In int arithmetic, any time above 2147483
			// would overflow.
			Date d = new Date(time * 1000l);
			return DateProcess.toString(d, "yyyy-MM-dd HH:mm:ss");
		}
	}

	public void setTime(int time) {
		this.time = time;
	}

	public int getWorkStatus() {
		return workStatus;
	}

	public void setWorkStatus(int workStatus) {
		this.workStatus = workStatus;
	}

	
	public int getSoftwareVersion()
	{
		return this.softwareVersion;
	}
	
	public String getSoftwareVersionStr()
	{
		return this.getVersionString(this.softwareVersion);
	}
	
	public String getHardwareVersionStr()
	{
		return this.getVersionString(this.hardwareVersion);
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

	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ExtModuleStatusInfo [");
		builder.append("ctrlUUID=").append(ctrlUUID);
		builder.append(", taskID=").append(taskID);
		builder.append(", deviceCode=").append(deviceCode);
		builder.append(", deviceType=").append(getDeviceTypeShow());
		builder.append(", workStatus=").append(workStatus);
		builder.append(", softwareVersion=").append(softwareVersion);
		builder.append(", hardwareVersion=").append(hardwareVersion);
		builder.append(", time=").append(getTimeShow());
		builder.append("]");
		return builder.toString();
	}

	/**
	 * A null doc gets a fresh owner document, and the element is returned unattached. Versions are
	 * written as raw integers rather than dotted strings, while time is written as its formatted
	 * text or UnKnow instead of the stored number.
	 */
	public Element toXmlElement(Document doc) {
		Document document=doc;
		if(document==null)
		{
			document=XmlUtils.createNewDocument();
		}
		Element root=document.createElement("ExtModuleStatusInfo");
		root.appendChild(XmlUtils.createNewElement(document, "ctrlUUID", this.getCtrlUUID()));
		root.appendChild(XmlUtils.createNewElement(document, "deviceCode", ""+this.getDeviceCode()));
		root.appendChild(XmlUtils.createNewElement(document, "deviceType", ""+this.getDeviceType()));
		root.appendChild(XmlUtils.createNewElement(document, "workStatus", ""+this.getWorkStatus()));
		root.appendChild(XmlUtils.createNewElement(document, "softwareVersion", ""+this.getSoftwareVersion()));
		root.appendChild(XmlUtils.createNewElement(document, "hardwareVersion", ""+this.getHardwareVersion()));
		root.appendChild(XmlUtils.createNewElement(document, "time", this.getTimeShow()));
		return root;
	}

}
