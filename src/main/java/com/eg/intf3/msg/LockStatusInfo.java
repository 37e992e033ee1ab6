/*
 * Carries the status a door lock reports and exposes it as raw values, derived display values, bit
 * tests and an XML element. Setters store raw ints; getBattery, getSignal, getTimeShow and the
 * version-string getters transform those values on each read. toString and toXmlElement use the
 * derived forms for some fields and the raw forms for others. The six boolean methods each test
 * one bit of lockerFlags through ByteUtils.movePos.
 */
package com.eg.intf3.msg;

import com.eg.intf3.security.ByteUtils;
import com.eg.intf3.security.XmlUtils;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ssin.util.DateProcess;

/**
 * 门锁状态信息
 */
public class LockStatusInfo extends DeviceStatusInfo {
	private static final long serialVersionUID = 459080184080226223L;

	/** 地址 */
	private String address = null;
	/** 门锁的工作状态 */
	private int workStatus = -1;
	/** 门锁的状态标志位 */
	private int lockerFlags = 0;
	/** 电量. */
	private int battery = 0;
	/** 温度. */
	private int temperature = 0;
	/** 信号. */
	private int signal = 0;
	/** 时间(秒). */
	private int time = 0;
	/** 版本信息 软件. */
	private int softwareVersion = 0;
	/** 版本信息 硬件. */
	private int hardwareVersion = 0;
	/** 权限容量. */
	private int popedomCapacity = 0;
	/** 权限数量. */
	private int popedomCount = 0;
	/** 指纹容量. */
	private int fingerCapacity = 0;
	/** 指纹数量. */
	private int fingerCount = 0;
	/** 房间状态. */
	private int roomState = 0;

	/**
	 * Passes the identifiers to DeviceStatusInfo; every status field starts at its declared
	 * default (workStatus -1, address null, the rest 0).
	 */
	public LockStatusInfo(String ctrlUUID, int deviceCode) {
		super(ctrlUUID, deviceCode);
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getWorkStatus() {
		return workStatus;
	}

	public void setWorkStatus(int workStatus) {
		this.workStatus = workStatus;
	}

	public int getLockerFlags() {
		return lockerFlags;
	}

	public void setLockerFlags(int lockerFlags) {
		this.lockerFlags = lockerFlags;
	}

	/**
	 * Takes the low 8 bits of battery, turns them into text with ByteUtils.byteToHex, and parses
	 * that text as a decimal int. If the parse throws, the result is 0 instead of an exception.
	 */
	public int getBattery() {
		try{
			return Integer.parseInt(ByteUtils.byteToHex((byte) battery));
		}catch(Exception err){
			return 0;
		}
	}

	public void setBattery(int battery) {
		this.battery = battery;
	}

	public int getTemperature() {
		return temperature;
	}

	public void setTemperature(int temperature) {
		this.temperature = temperature;
	}

	/**
	 * 显示信号强度
     */
	public int getSignal() {
		// The stored value is subtracted from 100, so a raw 30 reads as 70, and the default of 0
		// reads as 100.
		return 100 - signal;
	}

	public void setSignal(int signal) {
		this.signal = signal;
	}

	public int getTime() {
		return time;
	}

	/**
	 * time is treated as seconds since the epoch. The long cast comes before multiplying by 1000;
	 * in int arithmetic, 1,700,000,000 * 1000 would overflow. A value of 0 is the only case that
	 * returns "UnKnow".
	 */
	public String getTimeShow() {
		if (time == 0) return "UnKnow";
		Date d = new Date(((long) time) * 1000);
		return DateProcess.toString(d, "yyyy-MM-dd HH:mm:ss");
	}

	public void setTime(int time) {
		this.time = time;
	}

	public int getSoftwareVersion() {
		return softwareVersion;
	}
	/**
	 * 获取软件版本号字符串
	 */
	public String getSoftwareVersionStr(){
		// The formatting itself is done by the inherited getVersionString.
		return getVersionString(this.softwareVersion);
	}

	/**
	 * 获取硬件版本号字符串
	 */
	public String getHardwareVersionStr(){
		return getVersionString(this.hardwareVersion);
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

	public int getPopedomCapacity() {
		return popedomCapacity;
	}

	public void setPopedomCapacity(int popedomCapacity) {
		this.popedomCapacity = popedomCapacity;
	}

	public int getPopedomCount() {
		return popedomCount;
	}

	public void setPopedomCount(int popedomCount) {
		this.popedomCount = popedomCount;
	}

	public int getFingerCapacity() {
		return fingerCapacity;
	}

	public void setFingerCapacity(int fingerCapacity) {
		this.fingerCapacity = fingerCapacity;
	}

	public int getFingerCount() {
		return fingerCount;
	}

	public void setFingerCount(int fingerCount) {
		this.fingerCount = fingerCount;
	}

	public int getRoomState(){ return this.roomState; }

	public void setRoomState(int roomState){ this.roomState = roomState; }

	/**
	 * 门是否打开 (标志位 bit 0 为 1).
	 */
	public boolean isDoorOpen() {
		// movePos extracts the flag bit. Only a result of exactly 1 counts as true, so any other
		// result reads as false; the same rule holds for the five bit tests below.
		int i = ByteUtils.movePos(lockerFlags, 0);
		if(i==1) {
			return true;
		}
		return false;
	}

	/**
	 * 锁舌状态 (标志位 bit 1 为 1).
	 */
	public boolean isLockOpen() {
		int i = ByteUtils.movePos(lockerFlags, 1);
		if(i==1) {
			return true;
		}
		return false;
	}

	/**
	 * 安全锁状态 (标志位 bit 2 为 1).
	 */
	public boolean isSecureOpen() {
		int i = ByteUtils.movePos(lockerFlags, 2);
		if(i==1) {
			return true;
		}
		return false;
	}

	/**
	 * 是否打开自动反锁 (标志位 bit 3 为 1).
	 */
	public boolean isAutoLock() {
		int i = ByteUtils.movePos(lockerFlags, 3);
		if(i==1) {
			return true;
		}
		return false;
	}

	/**
	 * 是否已按下紧急按钮 (标志位 bit 4 为 1).
	 */
	public boolean isEmergencyButtonPressed() {
		int i = ByteUtils.movePos(lockerFlags, 4);
		if(i==1) {
			return true;
		}
		return false;
	}

	/**
	 * 是否已按下出房按钮 (标志位 bit 5 为 1).
	 */
	public boolean isExitButtonPressed() {
		int i = ByteUtils.movePos(lockerFlags, 5);
		if(i==1) {
			return true;
		}
		return false;
	}

	/**
	 * Uses the derived battery, signal and version strings but the raw time, and leaves out
	 * lockerFlags.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("LockStatusInfo [");
		sb.append("ctrlUUID=" + ctrlUUID);
		sb.append(", taskID=" + taskID);
		sb.append(", deviceCode=" + deviceCode);
		sb.append(", deviceType=" + getDeviceTypeShow());
		sb.append(", address=" + address);
		sb.append(", workStatus=" + workStatus);
		sb.append(", softwareVersion=" + getSoftwareVersionStr());
		sb.append(", hardwareVersion=" + getHardwareVersionStr());
		sb.append(", battery=" + getBattery());
		sb.append(", temperature=" + temperature);
		sb.append(", signal=" + getSignal());
		sb.append(", time=" + time);
		sb.append(", popedomCapacity=" + popedomCapacity);
		sb.append(", popedomCount=" + popedomCount);
		sb.append(", fingerCapacity=" + fingerCapacity);
		sb.append(", fingerCount=" + fingerCount);
		sb.append(", roomState=" + roomState);
		sb.append("]");
		return sb.toString();
	}


	/**
	 * When doc is null a new document is created, but the element is not appended to it, so the
	 * caller gets a detached element. Battery is derived and time is the formatted text from
	 * getTimeShow. Versions are raw ints, unlike in toString, and signal and lockerFlags are not
	 * written.
	 */
	@Override
	public Element toXmlElement(Document doc) {
		if(doc==null) {
			doc = XmlUtils.createNewDocument();
		}
		Element root = doc.createElement("LockStatusInfo");
		root.appendChild(XmlUtils.createNewElement(doc, "ctrlUUID", getCtrlUUID()));
		root.appendChild(XmlUtils.createNewElement(doc, "deviceCode", getDeviceCode()+""));
		root.appendChild(XmlUtils.createNewElement(doc, "deviceType", getDeviceType()+""));
		root.appendChild(XmlUtils.createNewElement(doc, "address", getAddress()));
		root.appendChild(XmlUtils.createNewElement(doc, "workStatus", getWorkStatus()+""));
		root.appendChild(XmlUtils.createNewElement(doc, "softwareVersion", getSoftwareVersion()+""));
		root.appendChild(XmlUtils.createNewElement(doc, "hardwareVersion", getHardwareVersion()+""));
		root.appendChild(XmlUtils.createNewElement(doc, "battery", getBattery()+""));
		root.appendChild(XmlUtils.createNewElement(doc, "temperature", getTemperature()+""));
		root.appendChild(XmlUtils.createNewElement(doc, "time", getTimeShow()));
		root.appendChild(XmlUtils.createNewElement(doc, "popedomCapacity", getPopedomCapacity()+""));
		root.appendChild(XmlUtils.createNewElement(doc, "popedomCount", getPopedomCount()+""));
		root.appendChild(XmlUtils.createNewElement(doc, "fingerCapacity", getFingerCapacity()+""));
		root.appendChild(XmlUtils.createNewElement(doc, "fingerCount", getFingerCount()+""));
		root.appendChild(XmlUtils.createNewElement(doc, "roomState", getRoomState()+""));
		return root;
	}
}
