/*
 * List-file request to a device under a controller, with an optional pattern and custom parameter.
 * It is filled either through its setters or from an XML element by fromXml. toArray encodes it as
 * TLVs in a Packet and keeps the bytes via setRawArray.
 */
package com.eg.intf3.msg;

import com.eg.intf3.datapkg.Constants;
import com.eg.intf3.datapkg.Packet;
import com.eg.intf3.datapkg.TLV;
import com.eg.intf3.security.ByteBuffer;
import com.eg.intf3.security.XmlUtils;

import org.w3c.dom.Element;

public class ListFile extends DeviceMsg {

	private static final long serialVersionUID = 3935656319459490754L;

	private String pattern;
	private String customParam;

	public ListFile() {
		super();
	}

	public ListFile(String ctrlUUID, int deviceCode) {
		super(deviceCode, ctrlUUID);
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public String getCustomParam() {
		return customParam;
	}

	public void setCustomParam(String customParam) {
		this.customParam = customParam;
	}

	/**
	 * The request value here is the keyword byte followed by the task ID bytes, unlike the
	 * keyword-only request TLV in InvokeOnline. The device code travels as its own Tag_D_code TLV.
	 * Pattern and customParam are sent whenever they are non-null, even when empty, using the
	 * platform default charset.
	 */
	public byte[] toArray() {
		packet = new Packet();
		ByteBuffer buffer=new ByteBuffer();
		// function code 31 followed by the task id, sent under function tag 80
		buffer.add(Constants.Keyword_List_File);
		buffer.add(getTaskArray());
		packet.addUserData(new TLV(Constants.Tag_M_request, buffer.toArray()));
		buffer.close();
		packet.addUserData(new TLV(Constants.Tag_D_code, getDeviceCodeArray()));
		if (pattern != null) {
			packet.addUserData(new TLV(Constants.Tag_M_pattern, pattern.getBytes()));
		}
		if (customParam != null) {
			packet.addUserData(new TLV(Constants.Tag_M_customParam, customParam.getBytes()));
		}
		byte[] array = packet.toArray();
		setRawArray(array);
		return array;
	}

	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ListFile [");
		builder.append("ctrlUUID=").append(ctrlUUID);
		builder.append(", taskID=").append(taskID);
		builder.append(", deviceCode=").append(deviceCode);
		builder.append(", deviceType=").append(getDeviceTypeShow());
		builder.append(", pattern=").append(pattern);
		builder.append(", customParam=").append(customParam);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * ctrlUUID, deviceCode and pattern are required; customParam is optional. Each is set as it is
	 * found, so a later missing element returns with earlier fields already changed. Exceptions,
	 * such as a non-numeric deviceCode, come back as a fromXml error message.
	 */
	public String fromXml(Element root) {
		try {
			Element elm;

			elm = XmlUtils.findElementByTag(root, "ctrlUUID");
			if (elm == null) {
				return "Lack of necessary Element: ctrlUUID";
			}
			setCtrlUUID(elm.getTextContent().trim());

			elm = XmlUtils.findElementByTag(root, "deviceCode");
			if (elm == null) {
				return "Lack of necessary Element: deviceCode";
			}
			setDeviceCode(Integer.parseInt(elm.getTextContent().trim()));

			elm = XmlUtils.findElementByTag(root, "pattern");
			if (elm == null) {
				return "Lack of necessary Element: pattern";
			}
			this.setPattern(elm.getTextContent().trim());

			elm = XmlUtils.findElementByTag(root, "customParam");
			if (elm != null) {
				this.setCustomParam(elm.getTextContent().trim());
			}

			return "ok";
		} catch (Exception e) {
			return "fromXml error: " + e.getMessage();
		}
	}

}
