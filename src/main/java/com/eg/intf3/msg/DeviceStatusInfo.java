/*
 * Base status message for a device under a controller, adding a version formatter, a toString and
 * an XML wrapper to DeviceMsg. toXml builds an egintf3 root whose name attribute stays
 * DeviceStatusInfo even when called on a subclass. Inside that root it places whatever
 * toXmlElement returns, so subclasses such as ExtModuleStatusInfo supply the body by overriding
 * toXmlElement.
 */
package com.eg.intf3.msg;

import com.eg.intf3.security.ByteUtils;
import com.eg.intf3.security.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DeviceStatusInfo extends DeviceMsg {

	private static final long serialVersionUID = 2469509515970479582L;

	public DeviceStatusInfo(String ctrlUUID) {
		super(ctrlUUID);
	}

	/**
	 * The arguments reach DeviceMsg in swapped order, deviceCode first.
	 */
	public DeviceStatusInfo(String ctrlUUID,int deviceCode) {
		super(deviceCode,ctrlUUID);
	}

	/**
	 * Splits version into two bytes with getArrayFromLong, then prints byte 1, a dot and byte 0,
	 * each converted by ByteUtils.b2i.
	 */
	public String getVersionString(int version)
	{
		byte[] array=ByteUtils.getArrayFromLong(version, 2);
		StringBuilder builder=new StringBuilder();
		builder.append(ByteUtils.b2i(array[1])).append(".").append(ByteUtils.b2i(array[0]));
		return builder.toString();
	}
	
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("DeviceStatusInfo [");
		builder.append("ctrlUUID=").append(ctrlUUID);
		builder.append(", taskID=").append(taskID);
		builder.append(", deviceCode=").append(deviceCode);
		builder.append(", deviceType=").append(getDeviceTypeShow());
		builder.append("]");
		return builder.toString();
	}

	public Element toXmlElement(Document doc) {
		return null;
	}

	public String toXml() {
		Document document=XmlUtils.createNewDocument();
		Element root =document.createElement("egintf3");
		root.setAttribute("name", "DeviceStatusInfo");
		root.appendChild(toXmlElement(document));
		document.appendChild(root);
		return XmlUtils.gnrXmlNoHead(document);
	}

}
