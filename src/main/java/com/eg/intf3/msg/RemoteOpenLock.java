/*
 * Builds the binary request that opens or closes one lock remotely and fills it from XML. toArray
 * writes a fresh Packet with the request header, the device code, a fixed control type of 1 and
 * the open mode byte. It adds custom info only when set, then stores the bytes with setRawArray
 * and returns them. fromXml needs ctrlUUID and deviceCode, while openMode and customInfo are
 * optional.
 */
package com.eg.intf3.msg;

import com.eg.intf3.datapkg.Constants;
import com.eg.intf3.datapkg.Packet;
import com.eg.intf3.datapkg.TLV;
import com.eg.intf3.security.ByteBuffer;
import com.eg.intf3.security.XmlUtils;

import org.w3c.dom.Element;

public class RemoteOpenLock extends DeviceMsg {

	private static final long serialVersionUID = 8268715750691230061L;

	public final static int OPENMODE_Close = 0;
	public final static int OPENMODE_Open_and_Autoclose = 1;
	public final static int OPENMODE_Alway_Open = 3;

	public RemoteOpenLock() {
	}

	public RemoteOpenLock(String ctrlUUID, int deviceCode) {
		super(deviceCode, ctrlUUID);
	}

	public RemoteOpenLock(String ctrlUUID, int deviceCode, int openMode) {
		super(deviceCode, ctrlUUID);
		this.openMode = openMode;
	}

	/**
	 * The mode starts at open-and-autoclose (1), and this is the value kept when the XML gives no
	 * openMode.
	 */
	private int openMode = OPENMODE_Open_and_Autoclose;

	public int getOpenMode() {
		return openMode;
	}

	public void setOpenMode(int openMode) {
		this.openMode = openMode;
	}

	@Override
	public byte[] toArray() {
		packet = new Packet();

		// message header: message type followed by task id
		ByteBuffer buffer = new ByteBuffer();
		buffer.add(Constants.Keyword_Remote_Control);
		buffer.add(getTaskArray());
		packet.addUserData(new TLV(Constants.Tag_M_request, buffer.toArray()));
		buffer.close();

		packet.addUserData(new TLV(Constants.Tag_D_code, getDeviceCodeArray()));
		// The control type is fixed at 0x01 whatever openMode holds; the mode travels in its own
		// TLV below.
		packet.addUserData(new TLV(Constants.Tag_L_controlType, new byte[] { 0x01 }));

		// The cast keeps the low 8 bits, so modes 0, 1 and 3 are sent unchanged.
		packet.addUserData(new TLV(Constants.Tag_L_remoteOpenMode, new byte[] { (byte) openMode }));

		if (getCustomInfo() != null && !getCustomInfo().equals("")) {
			packet.addUserData(new TLV(Constants.Tag_M_Custom, getCustomInfo().getBytes()));
		}

		byte[] dat = packet.toArray();
		setRawArray(dat);
		return dat;
	}

	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("RemoteOpenLock [");
		buffer.append("ctrlUUID=" + ctrlUUID);
		buffer.append(", taskID=" + taskID);
		buffer.append(", deviceCode=" + deviceCode);
		buffer.append(", deviceType=" + getDeviceTypeShow());
		buffer.append(", openMode=" + openMode);
		if (getCustomInfo() != null && !getCustomInfo().equals("")) {
			buffer.append(", customInfo=" + getCustomInfo());
		}
		buffer.append("]");
		return buffer.toString();
	}

	@Override
	public String fromXml(Element xmlrootElm) {
		try {
			Element elm = null;

			elm = XmlUtils.findElementByTag(xmlrootElm, "ctrlUUID");
			if (elm == null) {
				return "Lack of necessary Element: ctrlUUID";
			}
			this.setCtrlUUID(elm.getTextContent().trim());

			elm = XmlUtils.findElementByTag(xmlrootElm, "deviceCode");
			if (elm == null) {
				return "Lack of necessary Element: deviceCode";
			}
			this.setDeviceCode(Integer.parseInt(elm.getTextContent().trim()));

			// An absent openMode leaves the current value in place, but a non-numeric one throws
			// and ends in the error text below.
			elm = XmlUtils.findElementByTag(xmlrootElm, "openMode");
			if (elm != null) {
				this.setOpenMode(Integer.parseInt(elm.getTextContent().trim()));
			}
			elm = XmlUtils.findElementByTag(xmlrootElm, "customInfo");
			if (elm != null) {
				this.setCustomInfo(elm.getTextContent().trim());
			}

			return "ok";

		} catch (Exception e) {
			// Errors such as a bad deviceCode are returned as text, not thrown, and fields set
			// before the failure stay changed.
			return "fromXml error: " + e.getMessage();
		}
	}

}
