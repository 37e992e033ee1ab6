/*
 * Describes a device going online or offline and serializes that as XML. It holds a workStatus on
 * top of DeviceMsg's identifiers. toXml builds a new document on each call, with an "egintf3" root
 * whose name attribute is "OnlineNotify" and which has four child elements. The document is turned
 * into text through XmlUtils.gnrXmlNoHead.
 */
package com.eg.intf3.msg;

import com.eg.intf3.security.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 设备上下线通知
 */
public class OnlineNotify extends DeviceMsg {
	private static final long serialVersionUID = -4519976191371545909L;
	/**
	 * These constants match workStatus: 0 means the device is online and 1 means it is offline.
	 */
	public static final int Status_OK = 0;
	public static final int Status_Offline = 1;

	/** 终端状态. 0, 表示终端上线. 1, 表示终端离线. */
	private int workStatus = 1;

	/**
	 * The superclass takes deviceCode before ctrlUUID, the reverse of this constructor's parameter
	 * order. workStatus stays at its default of 1, offline.
	 */
	public OnlineNotify(String ctrlUUID, int deviceCode) {
		super(deviceCode, ctrlUUID);
	}

	public OnlineNotify(String ctrlUUID, int deviceCode, int workStatus) {
		super(deviceCode, ctrlUUID);
		this.workStatus = workStatus;
	}


	public int getWorkStatus() {
		return workStatus;
	}

	public void setWorkStatus(int workStatus) {
		this.workStatus = workStatus;
	}


	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("OnlineNotify [");
		sb.append("ctrlUUID=" + ctrlUUID);
		sb.append(", taskID=" + taskID);
		sb.append(", deviceCode=" + deviceCode);
		sb.append(", deviceType=" + getDeviceTypeShow());
		sb.append(", workStatus=" + workStatus);
		sb.append("]");
		return sb.toString();
	}

	/**
	 * The root is appended to the new document before serializing, so every call produces a
	 * complete standalone document.
	 */
	@Override
	public String toXml() {
        Document doc = XmlUtils.createNewDocument();
        Element root = doc.createElement("egintf3");
        root.setAttribute("name", "OnlineNotify");
        root.appendChild(XmlUtils.createNewElement(doc, "ctrlUUID", getCtrlUUID()));
        root.appendChild(XmlUtils.createNewElement(doc, "deviceCode", getDeviceCode()+""));
        root.appendChild(XmlUtils.createNewElement(doc, "deviceType", getDeviceType()+""));
        root.appendChild(XmlUtils.createNewElement(doc, "workStatus", getWorkStatus()+""));
		doc.appendChild(root);
		return XmlUtils.gnrXmlNoHead(doc);
	}
}
