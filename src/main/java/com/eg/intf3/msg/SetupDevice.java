/*
 * Collects setup entries for several devices under one controller and encodes them as a single
 * setup request. addDeviceSetupInfo and fromXml fill the list. toArray writes a fresh Packet with
 * the request header and one Tag_D_setup TLV per entry in insertion order, then stores and returns
 * the bytes. No device code is written at this level, since each entry is built with its own.
 */
package com.eg.intf3.msg;

import com.eg.intf3.datapkg.Constants;
import com.eg.intf3.datapkg.Packet;
import com.eg.intf3.datapkg.TLV;
import com.eg.intf3.security.ByteBuffer;
import com.eg.intf3.security.ByteUtils;
import com.eg.intf3.security.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class SetupDevice extends BasicMsg {

	private static final long serialVersionUID = -1903815814608776461L;

	public SetupDevice() {
	}

	public SetupDevice(String ctrlUUID) {
		super(ctrlUUID);
	}

	/**
	 * The list is created on the first add, so null means no entries; the size and get methods
	 * treat null as empty.
	 */
	private List<DeviceSetupInfo> setupInfoList;

	public void addDeviceSetupInfo(DeviceSetupInfo setupInfo) {
		if (setupInfoList == null) {
			setupInfoList = new ArrayList<DeviceSetupInfo>();
		}

		// Duplicates by DeviceSetupInfo.equals are dropped silently, so adding the same entry
		// twice leaves one.
		if (!setupInfoList.contains(setupInfo)) {
			setupInfoList.add(setupInfo);
		}
	}

	public int sizeDeviceSetupInfo() {
		if (setupInfoList == null) {
			return 0;
		}

		return setupInfoList.size();
	}

	public DeviceSetupInfo getDeviceSetupInfo(int idx) {
		if (setupInfoList == null) {
			return null;
		}

		// An index outside 0..size-1 gives null rather than an exception.
		if (idx < 0 || idx >= setupInfoList.size()) {
			return null;
		}

		return setupInfoList.get(idx);
	}

	public void addDeviceSetupInfo(int deviceType, int deviceCode, int operate, String addr) {
		DeviceSetupInfo setupInfo = new DeviceSetupInfo(deviceType, deviceCode, operate, addr);
		addDeviceSetupInfo(setupInfo);
	}

	@Override
	public byte[] toArray() {
		packet = new Packet();

		// message header: message type followed by task id
		ByteBuffer buffer = new ByteBuffer();
		buffer.add(Constants.Keyword_Setup_Device);
		buffer.add(getTaskArray());
		packet.addUserData(new TLV(Constants.Tag_M_request, buffer.toArray()));
		buffer.close();

		// With no entries, the packet holds only the header TLV.
		if (setupInfoList != null && setupInfoList.size() > 0) {
			for (DeviceSetupInfo setupInfo : setupInfoList) {
				packet.addUserData(new TLV(Constants.Tag_D_setup, setupInfo.toArray()));
			}
		}

		byte[] dat = packet.toArray();
		setRawArray(dat);
		return dat;
	}

	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("SetupDevice [");
		buffer.append("ctrlUUID=" + ctrlUUID);
		buffer.append(", taskID=" + taskID);

		if (!ByteUtils.isEmpty(setupInfoList)) {
			int cnt = 1;
			for (DeviceSetupInfo tmp : setupInfoList) {
				buffer.append(", DeviceSetupInfo" + cnt + "=" + tmp.toString());
				cnt++;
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

			// <DeviceSetupInfo>
			List<Element> elmlList = XmlUtils.findElementsByTag(xmlrootElm, "DeviceSetupInfo");
			// At least one DeviceSetupInfo element is required. The first entry that fails to
			// parse stops the loop and its message is returned, while entries added before it stay
			// in the list.
			if (elmlList.size() == 0) {
				return "Lack of necessary Element: DeviceSetupInfo";
			}
			for (Element tmp : elmlList) {
				DeviceSetupInfo setupInfo = new DeviceSetupInfo();
				String chkstr = setupInfo.fromXml(tmp);
				if (!chkstr.equals("ok")) {
					return chkstr;
				}
				this.addDeviceSetupInfo(setupInfo);
			}
			return "ok";
		} catch (Exception e) {
			return "fromXml error: " + e.getMessage();
		}
	}

}
