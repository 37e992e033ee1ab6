/*
 * Builds the binary remote-control request for one device and fills it from XML. fromXml sets the
 * controller UUID, device code, action and parameter through setters. toArray then writes a fresh
 * Packet of TLVs: a request header, the device code and the action as one byte. For some actions
 * it adds the parameter, and it adds custom info when set. The encoded bytes are stored with
 * setRawArray and also returned, so each toArray call replaces the earlier packet and raw array.
 */
package com.eg.intf3.msg;

import com.eg.intf3.datapkg.Constants;
import com.eg.intf3.datapkg.Packet;
import com.eg.intf3.datapkg.TLV;
import com.eg.intf3.security.ByteBuffer;
import com.eg.intf3.security.XmlUtils;

import org.w3c.dom.Element;

public class RemoteControl extends DeviceMsg {

	private static final long serialVersionUID = 5719394984564897840L;

	public RemoteControl() {
	}

	public RemoteControl(String ctrlUUID, int deviceCode) {
		super(deviceCode, ctrlUUID);
	}

	public RemoteControl(String ctrlUUID, int deviceCode, int controlAction) {
		super(deviceCode, ctrlUUID);
		this.controlAction = controlAction;
	}

	public RemoteControl(String ctrlUUID, int deviceCode, int controlAction, String controlParam) {
		super(deviceCode, ctrlUUID);
		this.controlAction = controlAction;
		this.controlParam = controlParam;
	}

	/**
	 * With these defaults the message is an open-lock command with parameter "1", which toArray
	 * encodes as the single byte 0x01.
	 */
	private int controlAction = ControlAction_RemoteOpenLock;
	private String controlParam = "1";

	public final static int ControlAction_RemoteOpenLock = 1;
	public final static int ControlAction_Device_Reset = 2;

	public final static int ControlAction_Device_Flash_Buzzing = 3;
	public final static int ControlAction_Device_LED_Message = 4;
	public final static int ControlAction_Finger_Check_Notify = 5;
	public final static int ControlAction_Ctrl_Alert_Confirm_Cancel = 6;
	public final static int ControlAction_Camera_ByHand = 7;
	public final static int ControlAction_SDCard_Format = 8;
	public final static int ControlAction_SDCard_File_Delete = 9;
	public final static int ControlAction_SDCard_File_Delete_ByRange = 10;
	public final static int ControlAction_SDCard_File_Clear = 11;
	
	/**
	 * This value lies outside the 1..11 run; toArray casts the action to a byte, so it is sent as
	 * 0xFF.
	 */
	public final static int ControlAction_Customize_Operate = 0x00FF;

	@Override
	public byte[] toArray() {
		// A new Packet on each call keeps TLVs from an earlier call out of this one.
		packet = new Packet();

		// message header: message type followed by task id
		ByteBuffer buffer = new ByteBuffer();
		buffer.add(Constants.Keyword_Remote_Control);
		buffer.add(getTaskArray());
		packet.addUserData(new TLV(Constants.Tag_M_request, buffer.toArray()));
		buffer.close();

		packet.addUserData(new TLV(Constants.Tag_D_code, getDeviceCodeArray()));
		// Only the low 8 bits are kept: 0x00FF becomes 0xFF, and an action of 256 would be sent as
		// 0.
		packet.addUserData(new TLV(Constants.Tag_L_controlType, new byte[] { (byte) controlAction }));

		// Actions 1 and 3 send the parameter as one parsed signed byte. Actions 4, 9, 10 and
		// 0x00FF send its characters in the platform default charset. Every other listed or
		// unknown action sends no parameter TLV.
		switch (controlAction) {
		case ControlAction_RemoteOpenLock:
			// Byte.parseByte accepts only -128..127: "1" gives 0x01, while "200" or "on" throws
			// NumberFormatException, which toArray does not catch.
			packet.addUserData(new TLV(Constants.Tag_D_controlParam, new byte[] { Byte.parseByte(controlParam) }));
			break;
		case ControlAction_Device_Reset:
			break;
		case ControlAction_Device_Flash_Buzzing:
			packet.addUserData(new TLV(Constants.Tag_D_controlParam, new byte[] { Byte.parseByte(controlParam) }));
			break;
		case ControlAction_Device_LED_Message:
			packet.addUserData(new TLV(Constants.Tag_D_controlParam, controlParam.getBytes()));
			break;
		case ControlAction_Finger_Check_Notify:
			break;
		case ControlAction_Ctrl_Alert_Confirm_Cancel:
			break;
		case ControlAction_Camera_ByHand:
			break;
		case ControlAction_SDCard_Format:
			break;
		case ControlAction_SDCard_File_Delete:
			packet.addUserData(new TLV(Constants.Tag_D_controlParam, controlParam.getBytes()));
			break;
		case ControlAction_SDCard_File_Delete_ByRange:
			packet.addUserData(new TLV(Constants.Tag_D_controlParam, controlParam.getBytes()));
			break;
		case ControlAction_SDCard_File_Clear:
			break;
			
		case ControlAction_Customize_Operate:
			packet.addUserData(new TLV(Constants.Tag_D_controlParam, controlParam.getBytes()));
			break;
			
		default:
			break;
		}

		// Null and empty custom info are both skipped, so no empty Tag_M_Custom TLV is written.
		if (getCustomInfo() != null && !getCustomInfo().equals("")) {
			packet.addUserData(new TLV(Constants.Tag_M_Custom, getCustomInfo().getBytes()));
		}

		byte[] dat = packet.toArray();
		setRawArray(dat);
		return dat;
	}

	public int getControlAction() {
		return controlAction;
	}

	public void setControlAction(int controlAction) {
		this.controlAction = controlAction;
	}

	public String getControlParam() {
		return controlParam;
	}

	public void setControlParam(String controlParam) {
		this.controlParam = controlParam;
	}

	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("RemoteControl [");
		buffer.append("ctrlUUID=" + ctrlUUID);
		buffer.append(", taskID=" + taskID);
		buffer.append(", deviceCode=" + deviceCode);
		buffer.append(", deviceType=" + getDeviceTypeShow());
		buffer.append(", controlAction=" + controlAction);
		buffer.append(", controlParam=" + controlParam);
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

			// Each step writes through a setter before the next one is checked, so a missing later
			// element leaves the earlier fields already changed.
			elm = XmlUtils.findElementByTag(xmlrootElm, "deviceCode");
			if (elm == null) {
				return "Lack of necessary Element: deviceCode";
			}
			this.setDeviceCode(Integer.parseInt(elm.getTextContent().trim()));

			elm = XmlUtils.findElementByTag(xmlrootElm, "controlAction");
			if (elm == null) {
				return "Lack of necessary Element: controlAction";
			}
			this.setControlAction(Integer.parseInt(elm.getTextContent().trim()));

			elm = XmlUtils.findElementByTag(xmlrootElm, "controlParam");
			if (elm == null) {
				return "Lack of necessary Element: controlParam";
			}
			// The parameter is stored as trimmed text and is only checked when toArray encodes it,
			// so a value such as "x" for action 1 passes here.
			this.setControlParam(elm.getTextContent().trim());

			elm = XmlUtils.findElementByTag(xmlrootElm, "customInfo");
			if (elm != null) {
				this.setCustomInfo(elm.getTextContent().trim());
			}

			return "ok";
		} catch (Exception e) {
			return "fromXml error: " + e.getMessage();
		}
	}

}
