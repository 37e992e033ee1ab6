/*
 * Base message for controller traffic: it holds the controller UUID, task ID, a decoded Packet,
 * application session and package IDs, user database fields and an optional task listener, and
 * leaves byte and XML encoding to subclasses. getArray caches the result of the overridable
 * toArray, so subclasses supply the encoding and callers read it through the cache. Validity here
 * means only a non-empty ctrlUUID; subclasses tighten or replace that rule.
 */
package com.eg.intf3.msg;

import com.eg.intf3.datapkg.Packet;
import com.eg.intf3.listener.OneTaskStateChangeListner;
import com.eg.intf3.listener.XmlConvertOper;
import com.eg.intf3.security.ByteUtils;

import java.io.Serializable;

import org.w3c.dom.Element;

public class BasicMsg implements XmlConvertOper, Serializable {
	private static final long serialVersionUID = 6045497734364616923L;

	public BasicMsg() {
	}

	public BasicMsg(String ctrlUUID) {
		this.ctrlUUID = ctrlUUID;
	}

	protected String ctrlUUID;
	protected long taskID;
	/**
	 * Cached encoding, filled by getArray or setRawArray; it is not cleared when fields change, so
	 * set all fields before the first getArray.
	 */
	protected byte[] rawArray = null;
	protected Packet packet;
	protected byte[] c2aUpArray = null;
	protected long appSessionId = 0;
	protected long appPkgId = 0;

	private long userDbId;
	private String userDbInfo;
	private String customInfo;

	/**
	 * Transient, so a deserialized message comes back with no listener and it must be set again.
	 */
	private transient OneTaskStateChangeListner taskStateChangeListner = null;

	public String getCtrlUUID() {
		return ctrlUUID;
	}

	public void setCtrlUUID(String ctrlUUID) {
		this.ctrlUUID = ctrlUUID;
	}

	public long getTaskID() {
		return taskID;
	}

	public void setTaskID(long taskID) {
		this.taskID = taskID;
	}

	/**
	 * Calls toArray only while the cache is null; since the base toArray returns null, the cache
	 * never fills here and every call runs toArray again.
	 */
	public byte[] getArray() {
		if (rawArray == null)
			rawArray = toArray();
		return rawArray;
	}

	protected void setRawArray(byte[] rawArray) {
		this.rawArray = rawArray;
	}

	public byte[] getC2aUpArray() {
		return c2aUpArray;
	}

	public void setC2aUpArray(byte[] upArray) {
		c2aUpArray = upArray;
	}

	public Packet getPacket() {
		return packet;
	}

	public void setPacket(Packet packet) {
		this.packet = packet;
	}

	public byte[] getTaskArray() {
		return ByteUtils.getArrayFromLong(taskID, 4);
	}

	public long getAppSessionId() {
		return appSessionId;
	}

	public void setAppSessionId(long appSessionId) {
		this.appSessionId = appSessionId;
	}

	public long getAppPkgId() {
		return appPkgId;
	}

	public void setAppPkgId(long appPkgId) {
		this.appPkgId = appPkgId;
	}

	public long getUserDbId() {
		return userDbId;
	}

	public void setUserDbId(long userDbId) {
		this.userDbId = userDbId;
	}

	public String getUserDbInfo() {
		return userDbInfo;
	}

	public void setUserDbInfo(String userDbInfo) {
		this.userDbInfo = userDbInfo;
	}

	public String getCustomInfo() {
		return customInfo;
	}

	public void setCustomInfo(String customInfo) {
		this.customInfo = customInfo;
	}

	public OneTaskStateChangeListner getTaskStateChangeListner() {
		return taskStateChangeListner;
	}

	public void setTaskStateChangeListner(OneTaskStateChangeListner taskStateChangeListner) {
		this.taskStateChangeListner = taskStateChangeListner;
	}

	public boolean isValid() {
		if (ctrlUUID != null && !ctrlUUID.equals(""))
			return true;
		return false;
	}

	public byte[] toArray() {
		return null;
	}

	public void fromArray(byte[] data) {
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("BasicMsg [");
		builder.append("ctrlUUID=" + ctrlUUID);
		builder.append(", taskID=" + taskID);
		builder.append("]");
		return builder.toString();
	}

	@Override
	public String fromXml(Element root) {
		return "No Implementation of subClass";
	}

	@Override
	public String toXml() {
		return "";
	}

	public byte[] getPlainUserData() {
		if (packet == null)
			return null;

		return packet.getPlainUserData();
	}

	/**
	 * Returns null both when there is no packet and when its plain user data is empty, so callers
	 * never get an empty hex string.
	 */
	public String getPlainUserDataString() {
		byte[] plainData = getPlainUserData();
		if (plainData == null || plainData.length == 0)
			return null;

		return ByteUtils.byteArrayToHex(plainData);
	}

	
}
