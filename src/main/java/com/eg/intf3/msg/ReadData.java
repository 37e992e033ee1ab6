/*
 * Builds a request to read tagged data items from a device. Tags are collected without duplicates
 * in the order added; toArray sends a request TLV with the keyword and task bytes, followed, when
 * any tags exist, by one TLV whose value is all the tag bytes. fromXml reads ctrlUUID, deviceCode
 * and one or more hex readTag elements. The reply is held by ReadDataResult, which maps each tag
 * to its value.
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

/**
 * 读取设备数据
 *
 */
public class ReadData extends DeviceMsg {
	private static final long serialVersionUID = 8599504203082480495L;
	
	private List<Byte> readTags;
	
	public ReadData(){
	}
	
	public ReadData(String ctrlUUID,int deviceCode){
		super(deviceCode,ctrlUUID);
	}
	
	public void addReadTag(byte tag){
		if(readTags == null){
			readTags = new ArrayList<Byte>();
		}
		// Duplicate tags are dropped, so adding the same tag twice sends it once; contains matches
		// because the byte is boxed to an equal Byte.
		if(!readTags.contains(tag))
			readTags.add(Byte.valueOf(tag));
	}
	
	public byte[] getReadTags(){
		// Returns null rather than an empty array when no tag was added.
		if(readTags == null || readTags.size() == 0) return null;
		
		byte[] tags = new byte[readTags.size()];
		for(int i=0;i<tags.length;i++){
			tags[i] = readTags.get(i).byteValue();
		}
		
		return tags;
	}
	
	private String getTagsShow(){
		byte[] tags = getReadTags();
		if(tags == null) return null;
		
		// Joins the tag names with ", ", e.g. three tags give "A, B, C" where A, B and C are the
		// names getTagName returns.
		String showStr = null;
		for(byte tag : tags){
			if(showStr == null){
				showStr = Constants.getTagName(tag);
			}else{
				showStr = showStr+", "+Constants.getTagName(tag);
			}
		}
		
		return showStr;
	}
	
	@Override
	public byte[] toArray() {
		this.packet = new Packet();
		ByteBuffer usData = new ByteBuffer();
		usData.add(Constants.Keyword_Read_IMSI);
		usData.add(getTaskArray());
		TLV tlv_usCode = new TLV(Constants.Tag_M_request,usData.toArray());
		packet.addUserData(tlv_usCode);
		usData.close();
		
		// With no tags the tag TLV is left out and the packet holds only the request TLV.
		if(readTags != null && readTags.size() > 0)
			packet.addUserData(new TLV(Constants.Tag_M_tag,getReadTags()));
		
		byte[] rt = packet.toArray();
		this.setRawArray(rt);
		return rt;
	}

	@Override
	public String toString() {
		StringBuilder ret = new StringBuilder();
		
		ret.append("ReadData [");
		ret.append("ctrlUUID=" + ctrlUUID);
		ret.append(", taskID=" + this.taskID);
		ret.append(", deviceCode=" + this.deviceCode);
		if(readTags != null && readTags.size() > 0)
			ret.append(", readTags=" + this.getTagsShow());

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
			this.setDeviceCode(Integer.parseInt(ele_deviceCode.getTextContent().trim()));
			
			// At least one readTag element is needed; each text is parsed by hexToByteWith0x, and
			// a parse failure is caught below and returned as an error string.
			List<Element> readTagElmList = XmlUtils.findElementsByTag(root, "readTag");
			if(readTagElmList.size() == 0){
				return "Lack of necessary Element: readTag";
			}
			for(Element readTagElm : readTagElmList){
				this.addReadTag(ByteUtils.hexToByteWith0x(readTagElm.getTextContent().trim()));
			}
			
			return "ok";
		} catch (Exception e) {
			return "fromXml error: "+e.getMessage();
		} 
	}
}
