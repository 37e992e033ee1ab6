/*
 * Describes one device entry to set up on a controller: its type, code, operation, address and COM
 * port, held in plain fields with getters and setters. toArray encodes the entry as a run of TLVs.
 * toXmlElement and fromXml move type, code, operate and addr to and from an XML element. The
 * static getDeviceType derives a type number from a device code so that getDeviceTypeShow can name
 * it. Equality and hash code depend on deviceCode alone.
 */
package com.eg.intf3.msg;

import com.eg.intf3.datapkg.Constants;
import com.eg.intf3.datapkg.TLV;
import com.eg.intf3.security.ByteBuffer;
import com.eg.intf3.security.ByteUtils;
import com.eg.intf3.security.XmlUtils;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DeviceSetupInfo implements Serializable {

	/**
	 * Type numbers returned by getDeviceType and named by getDeviceTypeShow. Types 9, 13 and 14
	 * have no constant and show as DTYPE_UnKnow.
	 */
	public static final int DTYPE_Controller = 0;
	public static final int DTYPE_Lock = 1;
	public static final int DTYPE_DoorMagnetic = 2; // 门磁传感器
	public static final int DTYPE_WindowMagnetic = 3; // 窗磁传感器
	public static final int DTYPE_SmokeDetector = 4; // 烟雾报警器、烟雾传感器、烟感
	public static final int DTYPE_Infrared = 5; // 红外探测器

	public static final int DTYPE_SetupDefences_Remotecontroller = 6; // 布防按钮遥控器
	public static final int DTYPE_CancelDefences_Remotecontroller = 7; // 撤防按钮遥控器
	public static final int DTYPE_Button_Remotecontroller = 8; // 按钮遥控器

	public static final int DTYPE_PSAM_Card = 10; // 身份验证卡或PSAM卡

	public static final int DTYPE_PictureTaker = 11; // 拍照器
	public static final int DTYPE_Camera_Video = 12; // 摄像头

	public static final int DTYPE_Front_Controller = 0x0F;// 前端控制器
	public static final int DTYPE_Extension_Module = 0x10;// 扩展模块
	public static final int DTYPE_Lock_wire = 0x11;// 电子锁

	public static final int DTYPE_Card_sender = 0x51;// 读卡器

	
	/**
	 * Operation codes stored in operate. toArray sends the chosen value as a single byte.
	 */
	public static final int DOPERATE_Add_or_Modify = 0; // 新增或修改
	public static final int DOPERATE_Delete = 1; // 删除
	public static final int DOPERATE_Modify = 2; // 修改
	public static final int DOPERATE_Delete_All = 3; // 删除全部

	private static final long serialVersionUID = 53401975405377653L;
	/**
	 * Kept separately from deviceCode. Nothing here keeps it consistent with
	 * getDeviceType(deviceCode).
	 */
	private int deviceType;
	private int deviceCode;
	private int operate;
	private String addr;
	private int comPort;

	/**
	 * Both branches amount to (deviceCode % 10000) / 100, so digits from the ten-thousands place
	 * up are ignored. For example, 105 gives 1 (DTYPE_Lock), 20312 gives 312 / 100 = 3, and 8105
	 * gives 81 (0x51, DTYPE_Card_sender). Codes 1 to 99 also give 0. Negative codes give zero or
	 * negative types, for example -105 gives -1.
	 */
	public static int getDeviceType(int deviceCode) {
		if (deviceCode == 0) {
			return DeviceSetupInfo.DTYPE_Controller;
		} else {
			int tenThousands = deviceCode / 10000;
			if (tenThousands == 0) {
				return deviceCode / 100;
			} else {
				return deviceCode%10000 / 100;
			}
		}
	}

	/**
	 * Any type with no matching DTYPE constant, including negative types, returns DTYPE_UnKnow.
	 */
	public static String getDeviceTypeShow(int deviceCode) {
		int dtype = DeviceSetupInfo.getDeviceType(deviceCode);
		switch (dtype) {
			case DeviceSetupInfo.DTYPE_Controller:
				return "DTYPE_Controller";
			case DeviceSetupInfo.DTYPE_Lock:
				return "DTYPE_Lock";
			case DeviceSetupInfo.DTYPE_DoorMagnetic:
				return "DTYPE_DoorMagnetic";
			case DeviceSetupInfo.DTYPE_WindowMagnetic:
				return "DTYPE_WindowMagnetic";
			case DeviceSetupInfo.DTYPE_SmokeDetector:
				return "DTYPE_SmokeDetector";
			case DeviceSetupInfo.DTYPE_Infrared:
				return "DTYPE_Infrared";

			case DeviceSetupInfo.DTYPE_SetupDefences_Remotecontroller:
				return "DTYPE_SetupDefences_Remotecontroller";
			case DeviceSetupInfo.DTYPE_CancelDefences_Remotecontroller:
				return "DTYPE_CancelDefences_Remotecontroller";
			case DeviceSetupInfo.DTYPE_Button_Remotecontroller:
				return "DTYPE_Button_Remotecontroller";

			case DeviceSetupInfo.DTYPE_PSAM_Card:
				return "DTYPE_PSAM_Card";

			case DeviceSetupInfo.DTYPE_PictureTaker:
				return "DTYPE_PictureTaker";

			case DeviceSetupInfo.DTYPE_Camera_Video:
				return "DTYPE_Camera_Video";

			case DeviceSetupInfo.DTYPE_Front_Controller:
				return "DTYPE_Front_Controller";

			case DeviceSetupInfo.DTYPE_Extension_Module:
				return "DTYPE_Extension_Module";

			case DeviceSetupInfo.DTYPE_Lock_wire:
				return "DTYPE_Lock_wire";

			case DeviceSetupInfo.DTYPE_Card_sender:
				return "DTYPE_Card_sender";

			default:
				return "DTYPE_UnKnow";
		}
	}

	/**
	 * Defaults to a lock with code 0, add-or-modify, no address and COM port 0. With these values
	 * toArray emits only the three mandatory TLVs.
	 */
	public DeviceSetupInfo() {
		deviceType = DeviceSetupInfo.DTYPE_Lock;
		deviceCode = 0;
		operate = DeviceSetupInfo.DOPERATE_Add_or_Modify;
		addr = null;
		comPort = 0;
	}

	/**
	 * Leaves comPort at its default of 0, so no COM port TLV is produced until setComPort gets a
	 * positive value.
	 */
	public DeviceSetupInfo(int deviceType, int deviceCode, int operate,
			String addr) {
		super();
		this.deviceType = deviceType;
		this.deviceCode = deviceCode;
		this.operate = operate;
		this.addr = addr;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public int getDeviceCode() {
		return deviceCode;
	}

	public void setDeviceCode(int deviceCode) {
		this.deviceCode = deviceCode;
	}

	public int getOperate() {
		return operate;
	}

	public void setOperate(int operate) {
		this.operate = operate;
	}

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public int getComPort() {
		return comPort;
	}

	public void setComPort(int comPort) {
		this.comPort = comPort;
	}

	/**
	 * TLVs go into the buffer in the order code, operate, type, then address and COM port when
	 * present. deviceType, operate and comPort are cast to one byte, so only their low 8 bits are
	 * sent: 0x51 stays 0x51, but 300 becomes 44.
	 */
	public byte[] toArray() {
		ByteBuffer buffer = new ByteBuffer();
		// TLV tags: 3 device type, 1 device code, 38 operation, 4 address, -115 COM port
		TLV tlvDType = new TLV(Constants.Tag_D_type, new byte[] { (byte) deviceType });
		TLV tlvDCode = new TLV(Constants.Tag_D_code, ByteUtils.getArrayFromLong(deviceCode, 4));
		TLV tlvDOperate = new TLV(Constants.Tag_M_operate, new byte[] { (byte) operate });
		buffer.add(new TLV[] { tlvDCode, tlvDOperate, tlvDType });
		// A null address and an empty address are both skipped. getBytes uses the platform default
		// charset.
		if (addr != null && !(addr.equals(""))) {
			TLV tlvAddr = new TLV(Constants.Tag_D_address, addr.getBytes());
			buffer.add(tlvAddr);
		}
		// A COM port of zero or below is omitted.
		if (comPort > 0) {
			TLV tlvComport = new TLV(Constants.Tag_D_ComPort, new byte[] { (byte) comPort });
			buffer.add(tlvComport);
		}

		// The bytes are read out before the buffer is closed.
		byte[] array = buffer.toArray();
		buffer.close();
		return array;
	}

	/**
	 * Two entries with the same deviceCode are equal even when type, operate or addr differ, and
	 * hashCode returns the code itself to match. A set or map keyed on these objects therefore
	 * holds one entry per code.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof DeviceSetupInfo) {
			DeviceSetupInfo other = (DeviceSetupInfo) obj;
			if (other.deviceCode == this.deviceCode) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		return deviceCode;
	}

	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("DeviceSetupInfo [");
		builder.append("deviceType=").append(deviceType);
		builder.append(", deviceCode=").append(deviceCode);
		builder.append(", operate=").append(operate);
		builder.append(", addr=").append(addr);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * With a null doc, a fresh document is created as the element's owner. The returned element is
	 * not appended to any document, so the caller must attach it. Only type, code, operate and
	 * addr are written, the same four that fromXml reads.
	 */
	public Element toXmlElement(Document doc) {
		Document document = doc;
		if (document == null) {
			document = XmlUtils.createNewDocument();
		}
		Element root = document.createElement("DeviceSetupInfo");
		root.appendChild(XmlUtils.createNewElement(document, "deviceType",
				"" + this.getDeviceType()));
		root.appendChild(XmlUtils.createNewElement(document, "deviceCode",
				"" + this.getDeviceCode()));
		root.appendChild(XmlUtils.createNewElement(document, "operate",
				"" + this.getOperate()));
		root.appendChild(XmlUtils.createNewElement(document, "addr",this.getAddr()));
		return root;
	}

	/**
	 * Returns "ok" on success, or a message instead of throwing. Fields are set one by one as they
	 * are found, so an early return leaves earlier fields already changed: a missing deviceCode
	 * still updates deviceType. A non-numeric value lands in the catch and is reported as a
	 * fromXml error.
	 */
	public String fromXml(Element root) {
		try {
			Element elm;
			elm = XmlUtils.findElementByTag(root, "deviceType");
			if (elm == null) {
				return "Lack of necessary Element: deviceType";
			}
			setDeviceType(Integer.parseInt(elm.getTextContent().trim()));

			elm = XmlUtils.findElementByTag(root, "deviceCode");
			if (elm == null) {
				return "Lack of necessary Element: deviceCode";
			}
			setDeviceCode(Integer.parseInt(elm.getTextContent().trim()));

			elm = XmlUtils.findElementByTag(root, "operate");
			if (elm == null) {
				return "Lack of necessary Element: operate";
			}
			setOperate(Integer.parseInt(elm.getTextContent().trim()));

			elm = XmlUtils.findElementByTag(root, "addr");
			if (elm == null) {
				return "Lack of necessary Element: addr";
			}
			setAddr(elm.getTextContent().trim());

			return "ok";
		} catch (Exception e) {
			return "fromXml error: " + e.getMessage();
		}
	}

}
