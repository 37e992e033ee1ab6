/*
 * Request asking a device, through a controller, for entries selected by card number, fingerprint
 * ID, remote controller ID or identification card ID, within a range given by offset and size.
 * Setters hold the query state, clamping offset to zero or above and size to
 * 1..GetPopedom_Max_Size. toArray turns that state into TLVs inside a Forward addressed by task ID
 * and device code. It then wraps the Forward in a Packet and keeps the bytes with setRawArray.
 */
package com.eg.intf3.msg;

import com.eg.intf3.datapkg.Constants;
import com.eg.intf3.datapkg.Forward;
import com.eg.intf3.datapkg.Packet;
import com.eg.intf3.datapkg.TLV;
import com.eg.intf3.security.ByteUtils;

import ssin.util.MyConverter;

public class GetPopedom extends DeviceMsg {

	private static final long serialVersionUID = -7079895421651185865L;

	/**
	 * Values for operateType, sent as one byte under Tag_M_GetOperateType. The field's default of
	 * 1 equals GetOperateType_Single_Card.
	 */
	public static final int GetOperateType_Single_Card=1; // 指定卡号
	public static final int GetOperateType_Single_Finger=2; // 指定指纹ID
	public static final int GetOperateType_Multi_Pin=3;
	public static final int GetOperateType_Multi_Common=4;
	public static final int GetOperateType_Multi_Finger=5;
	
	/**
	 * Upper bound enforced by setSize.
	 */
	public static final int GetPopedom_Max_Size=20;
	
	private int operateType=1;
	/**
	 * The ID fields stay null until set. toArray sends only those that ByteUtils.isEmpty does not
	 * report as empty. The byte[] setters store the caller's array itself rather than a copy.
	 */
	private byte[] cardNo = null;
	private byte[] fingerID = null;
	private byte[] remoteControllerID = null;
	private byte[] identificationCardID = null;
	
	private int offset=0;
	private int size=1; // if size<1   size=1;  if size>MAX_SIZE   size=MAX_SIZE;
	
	public GetPopedom(String ctrlUUID,int deviceCode) {
		super(deviceCode,ctrlUUID);
	}

	/**
	 * Always sends request, operate type, offset and size. The four ID TLVs appear only when set,
	 * between operate type and offset. The inherited packet field is replaced on each call.
	 */
	public byte[] toArray() {
		Forward forward = new Forward(getTaskID(), getDeviceCode());
		// function tag 80 with function code 25
		forward.addUserData(new TLV(Constants.Tag_M_request,new byte[]{Constants.Keyword_Get_Popedom}));
		forward.addUserData(new TLV(Constants.Tag_M_GetOperateType,ByteUtils.getArrayFromLong(this.operateType, 1)));
		if (!ByteUtils.isEmpty(cardNo)) {
			forward.addUserData(new TLV(Constants.Tag_L_cardNo, cardNo));
		}
		if (!ByteUtils.isEmpty(fingerID)) {
			forward.addUserData(new TLV(Constants.Tag_M_fingerID, fingerID));
		}
		if (!ByteUtils.isEmpty(remoteControllerID)) {
			forward.addUserData(new TLV(Constants.Tag_L_RemoteControllerID, remoteControllerID));
		}
		if (!ByteUtils.isEmpty(identificationCardID)) {
			forward.addUserData(new TLV(Constants.Tag_L_IdentificationCardID,identificationCardID ));
		}
		forward.addUserData(new TLV(Constants.Tag_M_offset,ByteUtils.getArrayFromLong(this.offset, 4)));
		forward.addUserData(new TLV(Constants.Tag_M_size,ByteUtils.getArrayFromLong(this.size,4)));

		packet = new Packet();
		packet.setForward(forward);
		byte[] array = packet.toArray();
		setRawArray(array);
		return array;
	}
	
	/**
	 * Returns 0 when no card number is set, so a stored card number of 0 reads the same as none.
	 */
	public long getCardNoLong() {
		if(ByteUtils.isEmpty(cardNo)) {
			return 0l;
		}
		return ByteUtils.getLongFromArray(cardNo);
	}
	
	/**
	 * The long and int helpers convert through ByteUtils. Card and identification card IDs become
	 * 8 bytes; fingerprint and remote controller IDs become 4 bytes.
	 */
	public void setCardNoLong(long ll)
	{
		cardNo=ByteUtils.getArrayFromLong(ll, 8);
	}
	
	public long getIdentificationCardIDLong() {
		if(ByteUtils.isEmpty(identificationCardID)) {
			return 0l;
		}
		return ByteUtils.getLongFromArray(identificationCardID);
	}
	
	public void setIdentificationCardIDLong(long ll)
	{
		identificationCardID=ByteUtils.getArrayFromLong(ll, 8);
	}
	
	public int getFingerIDInt()
	{
		if(ByteUtils.isEmpty(fingerID)) {
			return 0;
		}
		return ByteUtils.getIntFromArray(fingerID);
	}
	
	public void setFingerIDInt(int ii)
	{
		fingerID=ByteUtils.getArrayFromLong(ii, 4);
	}
	
	public int getRemoteControllerIDInt()
	{
		if(ByteUtils.isEmpty(remoteControllerID)) {
			return 0;
		}
		return ByteUtils.getIntFromArray(remoteControllerID);
	}
	
	public void setRemoteControllerIDInt(int ii)
	{
		remoteControllerID=ByteUtils.getArrayFromLong(ii, 4);
	}
	
	public byte[] getCardNo() {
		return cardNo;
	}

	public void setCardNo(byte[] cardNo) {
		this.cardNo = cardNo;
	}

	public int getOperateType() {
		return operateType;
	}

	public void setOperateType(int operateType) {
		this.operateType = operateType;
	}

	public byte[] getFingerID() {
		return fingerID;
	}

	public void setFingerID(byte[] fingerID) {
		this.fingerID = fingerID;
	}

	public byte[] getRemoteControllerID() {
		return remoteControllerID;
	}

	public void setRemoteControllerID(byte[] remoteControllerID) {
		this.remoteControllerID = remoteControllerID;
	}

	public byte[] getIdentificationCardID() {
		return identificationCardID;
	}

	public void setIdentificationCardID(byte[] identificationCardID) {
		this.identificationCardID = identificationCardID;
	}

	public int getOffset() {
		return offset;
	}

	/**
	 * Negative offsets are stored as 0, so -5 becomes 0.
	 */
	public void setOffset(int offset) {
		this.offset = offset;
		if(this.offset<0){
			this.offset=0;
		}
	}

	public int getSize() {
		return size;
	}

	/**
	 * Clamps to 1..20: 0 or -3 become 1, 50 becomes 20, and 7 stays 7.
	 */
	public void setSize(int size) {
		this.size = size;
		
		if(this.size<1){
			this.size=1;
		} else if(this.size>GetPopedom_Max_Size)
		{
			this.size=GetPopedom_Max_Size;
		}
	}

	/**
	 * Byte-array fields are shown with MyConverter.showByteArray16, or as null when unset.
	 */
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("GetPopedom [");
		builder.append("ctrlUUID=").append(ctrlUUID);
		builder.append(", taskID=").append(taskID);
		builder.append(", deviceCode=").append(deviceCode);
		builder.append(", deviceType=").append(getDeviceTypeShow());

		builder.append(", operateType=").append(getOperateType());
		builder.append(", cardNo=").append((cardNo != null) ? MyConverter.showByteArray16(cardNo) : "null");
		builder.append(", fingerID=").append((fingerID != null) ? MyConverter.showByteArray16(fingerID) : "null");
		builder.append(", remoteControllerID=").append((remoteControllerID != null) ? MyConverter.showByteArray16(remoteControllerID) : "null");
		builder.append(", identificationCardID=").append((identificationCardID != null) ? MyConverter.showByteArray16(identificationCardID) : "null");
		
		builder.append(", offset=").append(offset);
		builder.append(", size=").append(size);
		
		builder.append("]");
		return builder.toString();
	}


}
