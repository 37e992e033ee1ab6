/*
 * Builds the device status query. toArray puts the query keyword and task bytes into one request
 * TLV, adds a TLV with the device code, and stores the packet bytes as the raw array. fromXml
 * fills ctrlUUID and deviceCode from an XML element and returns "ok", or a message naming a
 * missing field or the caught exception.
 */
package com.eg.intf3.msg;

import com.eg.intf3.datapkg.Constants;
import com.eg.intf3.datapkg.Packet;
import com.eg.intf3.datapkg.TLV;
import com.eg.intf3.security.ByteBuffer;
import com.eg.intf3.security.XmlUtils;

import org.w3c.dom.Element;

/**
 * 查询设备状态
 *
 */
public class QueryStatus extends DeviceMsg {
	private static final long serialVersionUID = 7552181372633062056L;

	public QueryStatus(){
	}
	
	public QueryStatus(int deviceCode){
		super(deviceCode);
	}
	
	public QueryStatus(int deviceCode,String ctrlUUID){
		super(deviceCode,ctrlUUID);
	}
	
	@Override
	public byte[] toArray() {
		this.packet = new Packet();
		ByteBuffer usData = new ByteBuffer();
		// The keyword comes first and the task bytes follow it inside the same request TLV value.
		usData.add(Constants.Keyword_Query_Status);
		usData.add(getTaskArray());
		TLV tlv_usCode = new TLV(Constants.Tag_M_request,usData.toArray());
		packet.addUserData(tlv_usCode);
		// The buffer is closed only after its bytes were taken for the TLV.
		usData.close();
		
		// The device code TLV always follows the request TLV.
		packet.addUserData(new TLV(Constants.Tag_D_code,getDeviceCodeArray()));
		
		byte[] rt = packet.toArray();
		this.setRawArray(rt);
		return rt;
	}

	@Override
	public String toString() {
		StringBuilder ret = new StringBuilder();
		
		ret.append("QueryStatus [");
		ret.append("ctrlUUID=" + ctrlUUID);
		ret.append(", taskID=" + this.taskID);
		ret.append(", deviceCode=" + this.deviceCode);
		ret.append(", deviceType=" + this.getDeviceTypeShow());	
		ret.append("]");
		
		return ret.toString();
	}

	@Override
	public String fromXml(Element root) {
		try {
			Element ele_ctrlUUID = XmlUtils.findElementByTag(root, "ctrlUUID");
			if(ele_ctrlUUID == null){
				return "Lack of necessary Element: ctrlUUID";
			}
			this.setCtrlUUID(ele_ctrlUUID.getTextContent().trim());
			
			Element ele_deviceCode = XmlUtils.findElementByTag(root, "deviceCode");
			if(ele_deviceCode == null){
				return "Lack of necessary Element: deviceCode";
			}
			// A non-numeric deviceCode throws here and is returned below as "fromXml error: ...".
			this.setDeviceCode(Integer.parseInt(ele_deviceCode.getTextContent().trim()));
			
			return "ok";
		} catch (Exception e) {
			return "fromXml error: "+e.getMessage();
		} 
	}
}
