/*
 * Carries key entries for one device and encodes them as a setup-key request. addKeyInfo, which
 * fromXml also uses, keeps only entries whose isValid holds and drops duplicates. isValid on the
 * message then needs the base checks plus at least one kept entry. toArray writes a fresh Packet
 * with the request header and one Tag_M_key TLV per entry, then stores the bytes with setRawArray
 * and returns them.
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

public class SetupKey extends DeviceMsg {

	private static final long serialVersionUID = 1071693826293416637L;

	public SetupKey() {
	}

	public SetupKey(String ctrlUUID, int deviceCode) {
		super(deviceCode, ctrlUUID);
	}

	private List<DESKeyInfo> keyInfolList;

	public void addKeyInfo(DESKeyInfo keyInfo) {
		if (keyInfolList == null) {
			// The list is created before the validity check, so adding only invalid entries leaves
			// an empty list rather than null.
			keyInfolList = new ArrayList<DESKeyInfo>();
		}

		if (!keyInfo.isValid()) {
			return;
		}

		if (!keyInfolList.contains(keyInfo)) {
			keyInfolList.add(keyInfo);
		}
	}

	@Override
	public boolean isValid() {
		if (!super.isValid()) {
			return false;
		}

		// An empty list, as left by adding only invalid entries, fails the same way as null.
		if (keyInfolList == null || keyInfolList.size() == 0) {
			return false;
		}

		return true;
	}

	@Override
	public byte[] toArray() {
		packet = new Packet();

		// message header: message type followed by task id
		ByteBuffer dat = new ByteBuffer();
		dat.add(Constants.Keyword_Setup_Key);
		dat.add(getTaskArray());
		packet.addUserData(new TLV(Constants.Tag_M_request, dat.toArray()));
		dat.close();

		// Entries go out in the order they were added.
		if (keyInfolList != null && keyInfolList.size() > 0) {
			for (DESKeyInfo keyInfo : keyInfolList) {
				packet.addUserData(new TLV(Constants.Tag_M_key, keyInfo.toArray()));
			}
		}

		byte[] buffer = packet.toArray();
		setRawArray(buffer);
		return buffer;
	}

	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("SetupKey [");
		buffer.append("ctrlUUID=" + ctrlUUID);
		buffer.append(", taskID=" + taskID);
		buffer.append(", deviceCode=" + deviceCode);
		buffer.append(", deviceType=" + getDeviceTypeShow());

		if (!ByteUtils.isEmpty(keyInfolList)) {
			int cnt = 1;
			for (DESKeyInfo tmp : keyInfolList) {
				buffer.append(", DESKeyInfo" + cnt + "=" + tmp.toString());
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

			elm = XmlUtils.findElementByTag(xmlrootElm, "deviceCode");
			if (elm == null) {
				return "Lack of necessary Element: deviceCode";
			}
			this.setDeviceCode(Integer.parseInt(elm.getTextContent().trim()));

			// <keyInfo>
			List<Element> elmList = XmlUtils.findElementsByTag(xmlrootElm, "keyInfo");
			if (elmList.size() == 0) {
				return "Lack of necessary Element: keyInfo";
			}
			// A keyInfo that parses to "ok" but fails isValid is skipped by addKeyInfo. fromXml
			// can therefore return "ok" with fewer keys, even none, which leaves isValid false.
			for (Element tmp : elmList) {
				DESKeyInfo keyInfo = new DESKeyInfo();
				String chkstr = keyInfo.fromXml(tmp);
				if (!chkstr.equals("ok")) {
					return chkstr;
				}
				this.addKeyInfo(keyInfo);
			}

			return "ok";
		} catch (Exception e) {
			return "fromXml error: " + e.getMessage();
		}
	}

}
