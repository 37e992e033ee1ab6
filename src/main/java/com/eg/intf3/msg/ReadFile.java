/*
 * Builds a request to read one chunk of a file from a device, identified by fileUUID, starting at
 * offset and spanning size bytes. toArray writes a request TLV with keyword and task bytes, then
 * TLVs for device code, file UUID, offset and size in that order, and stores the bytes as the raw
 * array. fromXml fills all five fields from XML and returns an error string when one is missing or
 * malformed. The answer is held by ReadFileResult.
 */
package com.eg.intf3.msg;

import com.eg.intf3.datapkg.Constants;
import com.eg.intf3.datapkg.Packet;
import com.eg.intf3.datapkg.TLV;
import com.eg.intf3.security.ByteBuffer;
import com.eg.intf3.security.ByteUtils;
import com.eg.intf3.security.XmlUtils;

import org.w3c.dom.Element;

/**
 * 读取文件
 *
 */
public class ReadFile extends DeviceMsg{
	private static final long serialVersionUID = 1978622187134784780L;

	/**
	 * 文件UUID号
	 */
	private String fileUUID;
	
	/**
	 * 文件偏移
	 */
	private int offset;
	
	/**
	 * 读取大小
	 */
	private int size;
	
	public ReadFile(){
		
	}
	
	public ReadFile(String ctrlUUID,int deviceCode){
		super(deviceCode,ctrlUUID);
	}
	
	public String getFileUUID() {
		return fileUUID;
	}

	public void setFileUUID(String fileUUID) {
		this.fileUUID = fileUUID;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	@Override
	public byte[] toArray() {
		this.packet = new Packet();
		ByteBuffer usData = new ByteBuffer();
		usData.add(Constants.Keyword_Read_File);
		usData.add(getTaskArray());
		TLV tlv_usCode = new TLV(Constants.Tag_M_request,usData.toArray());
		packet.addUserData(tlv_usCode);
		usData.close();
		
		packet.addUserData(new TLV(Constants.Tag_D_code,getDeviceCodeArray()));
		
		// fileUUID must be set before toArray, since a null value throws here; it is encoded with
		// the platform default charset.
		packet.addUserData(new TLV(Constants.Tag_M_file,fileUUID.getBytes()));
		// Offset and size are each sent as 4-byte values made by getArrayFromLong, e.g. offset
		// 1024 and size 512 become two 4-byte arrays.
		packet.addUserData(new TLV(Constants.Tag_M_offset,ByteUtils.getArrayFromLong(offset, 4)));
		packet.addUserData(new TLV(Constants.Tag_M_size,ByteUtils.getArrayFromLong(size, 4)));
		
		byte[] rt = packet.toArray();
		this.setRawArray(rt);
		return rt;
	}

	@Override
	public String toString() {
		StringBuilder ret = new StringBuilder();
		
		ret.append("ReadFile [");
		ret.append("ctrlUUID=" + ctrlUUID);
		ret.append(", taskID=" + this.taskID);
		ret.append(", deviceCode=" + this.deviceCode );
		ret.append(", deviceType=" + this.getDeviceTypeShow());	
		ret.append(", fileUUID=" + this.fileUUID);
		ret.append(", offset=" + this.offset);
		ret.append(", size=" + this.size);
		ret.append("]");
		
		return ret.toString();
	}

	@Override
	public String fromXml(Element root) {
		// Fields are read in the order ctrlUUID, deviceCode, fileUUID, offset, size; the first
		// missing one stops parsing with its name in the message, and the fields read before it
		// stay set.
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
			
			Element ele_fileUUID = XmlUtils.findElementByTag(root, "fileUUID");
			if(ele_fileUUID == null){
				return "Lack of necessary Element: fileUUID";
			}
			this.setFileUUID(ele_fileUUID.getTextContent().trim());
			
			Element ele_offset = XmlUtils.findElementByTag(root, "offset");
			if(ele_offset == null){
				return "Lack of necessary Element: offset";
			}
			// offset and size must be decimal integers; other text throws NumberFormatException,
			// which is returned below as "fromXml error: ...".
			this.setOffset(Integer.parseInt(ele_offset.getTextContent().trim()));
			
			Element ele_size = XmlUtils.findElementByTag(root, "size");
			if(ele_size == null){
				return "Lack of necessary Element: size";
			}
			this.setSize(Integer.parseInt(ele_size.getTextContent().trim()));

			return "ok";
		} catch (Exception e) {
			return "fromXml error: "+e.getMessage();
		} 
	}
}
