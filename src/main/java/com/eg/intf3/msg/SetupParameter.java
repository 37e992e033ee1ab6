/*
 * Sends one device's parameter block as a setup-parameter request. fromXml picks the parameter
 * class from getDeviceType, which is read after the device code is set. Type 0 reads a controller
 * element into ControllerParameter, and type 1 reads a lock element into LockParameter. toArray
 * writes a fresh Packet with the request header and the device code. When the parameter encodes to
 * bytes it also adds a Tag_D_parameter TLV, then stores and returns the bytes.
 */
package com.eg.intf3.msg;

import com.eg.intf3.datapkg.Constants;
import com.eg.intf3.datapkg.Packet;
import com.eg.intf3.datapkg.TLV;
import com.eg.intf3.security.ByteBuffer;
import com.eg.intf3.security.ByteUtils;
import com.eg.intf3.security.XmlUtils;

import org.w3c.dom.Element;

public class SetupParameter extends DeviceMsg {

	private static final long serialVersionUID = -3876852793739495484L;

	public SetupParameter() {
	}

	public SetupParameter(String ctrlUUID, int deviceCode) {
		super(deviceCode, ctrlUUID);
	}

	public SetupParameter(String ctrlUUID, int deviceCode, DeviceParameter parameter) {
		super(deviceCode, ctrlUUID);
		this.parameter = parameter;
	}

	/**
	 * The field is declared as the base type; toString names only the ControllerParameter and
	 * LockParameter subclasses and prints nothing for others.
	 */
	private DeviceParameter parameter;

	@Override
	public byte[] toArray() {
		packet = new Packet();

		// message header: message type followed by task id
		ByteBuffer buffer = new ByteBuffer();
		buffer.add(Constants.Keyword_Setup_Parameter);
		buffer.add(getTaskArray());
		packet.addUserData(new TLV(Constants.Tag_M_request, buffer.toArray()));
		buffer.close();

		packet.addUserData(new TLV(Constants.Tag_D_code, getDeviceCodeArray()));

		// A null parameter, or one that ByteUtils.isEmpty reports empty, leaves the TLV out, so
		// the request carries only the header and the device code.
		byte[] tmparray = null;
		if (parameter != null) {
			tmparray = parameter.toArray();
		}
		if (!ByteUtils.isEmpty(tmparray)) {
			packet.addUserData(new TLV(Constants.Tag_D_parameter, tmparray));
		}

		byte[] dat = packet.toArray();
		setRawArray(dat);
		return dat;
	}

	public DeviceParameter getParameter() {
		return parameter;
	}

	public void setParameter(DeviceParameter parameter) {
		this.parameter = parameter;
	}

	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("SetupParameter [");
		buffer.append("ctrlUUID=" + ctrlUUID);
		buffer.append(", taskID=" + taskID);
		buffer.append(", deviceCode=" + deviceCode);
		buffer.append(", deviceType=" + getDeviceTypeShow());

		if (parameter != null) {
			if (parameter instanceof ControllerParameter) {
				buffer.append(", ControllerParameter=" + ((ControllerParameter) parameter).toString());
			} else if (parameter instanceof LockParameter) {
				buffer.append(", LockParameter=" + ((LockParameter) parameter).toString());
			}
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

			// device type 0: controller, 1: lock
			if (this.getDeviceType() == 0) {
				elm = XmlUtils.findElementByTag(xmlrootElm, "controller");
				if (elm == null) {
					return "Lack of necessary Element: controller";
				}

				ControllerParameter curParameter = new ControllerParameter();
				// A sub-parser failure is returned as is and leaves the earlier parameter
				// unchanged.
				String chkstr = curParameter.fromXml(elm);
				if (!chkstr.equals("ok")) {
					return chkstr;
				}

				this.setParameter(curParameter);
			} else if (this.getDeviceType() == 1) {
				elm = XmlUtils.findElementByTag(xmlrootElm, "lock");
				if (elm == null) {
					return "Lack of necessary Element: lock";
				}

				LockParameter curParameter = new LockParameter();
				String chkstr = curParameter.fromXml(elm);
				if (!chkstr.equals("ok")) {
					return chkstr;
				}

				this.setParameter(curParameter);
			}

			// This tests the field, not what was read in this call, so a parameter set before this
			// call also yields "ok" when the device type is neither 0 nor 1.
			if (this.getParameter() != null) {
				return "ok";
			} else {
				return "Lack of necessary Element: Parameter";
			}

		} catch (Exception e) {
			return "fromXml error: " + e.getMessage();
		}
	}

}
