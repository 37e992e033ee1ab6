/*
 * Builds the forwarding envelope that a Packet carries as user data, as an ordered TLV list. The
 * list holds a request TLV (keyword plus 4-byte task ID), a device-code TLV, a secure-head TLV
 * and, when user data is present, a secure-data TLV. The secure head holds the SPI byte, then an
 * optional padding byte, then an optional CRC16, then any head extensions. User data is CRC'd over
 * its plain bytes, padded to the cipher block size and encrypted with the key KeyIVManager gives
 * for the chosen method and key number. Packet.setForward calls toTLVList once and appends the
 * result.
 */
package com.eg.intf3.datapkg;

import com.eg.intf3.security.ByteBuffer;
import com.eg.intf3.security.ByteUtils;
import com.eg.intf3.security.CrcUtils;
import com.eg.intf3.security.Des2Utils;
import com.eg.intf3.security.KeyIVManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Forward implements Serializable {

	private static final long serialVersionUID = 5561807131072167052L;

	private long taskID;
	private int deviceCode;
	
	//数据包头部安全与参数信息
	private int headSPIEncodeMethod;
	private int headSPIKeyNumber;
	private boolean headSPIUseCRC16;
	
	private int padding;            //填充字节长度，0表示末尾未填充
	private short crc16;            //头部->CRC16校验码
	
	private List<TLV> headExtension;    //头部->扩展字段
	private List<TLV> userData;         //用户数据字段（不含包头长度字段2字节）
	
	public Forward(long taskID, int deviceCode){
		this.taskID = taskID;
		this.deviceCode = deviceCode;
		
		// Method 5 selects the AES branch in toTLVList. The key number is read from KeyIVManager
		// only here, so later changes there reach this object only through setHeadSPIKeyNumber.
		headSPIEncodeMethod = 5;
		headSPIKeyNumber = KeyIVManager.getCurUseKeyNum();
		headSPIUseCRC16 = true;
		
		// -1 means "not yet computed". toTLVList overwrites both only when user data encodes to
		// non-empty bytes; otherwise padding is written as 0 and crc16 keeps -1.
		padding = -1;
		crc16 = -1;
		headExtension = null;
		userData = null;
	}
	
	public void addHeadExt(TLV tlv){
		if(headExtension == null){
			headExtension = new ArrayList<TLV>();
		}
		headExtension.add(tlv);
	}
	
	public void addUserData(TLV tlv){
		if(userData == null){
			userData = new ArrayList<TLV>();
		}
		userData.add(tlv);
	}
	
	/**
	 * Packs the bits as "00", then the CRC flag, then 2 key-number bits, then 3 method bits.
	 * Packet.parseSPIByte reads the same positions back. Example: CRC on, key 1, method 5 gives 00
	 * 1 01 101 = 0x2D.
	 */
	private byte gnrSPIByte(){
		String spiBinaryStr = "00";

		if(headSPIUseCRC16){
			spiBinaryStr += "1";
		}
		else{
			spiBinaryStr += "0";
		}
		spiBinaryStr += ByteUtils.toBinary(headSPIKeyNumber, 2);
		spiBinaryStr += ByteUtils.toBinary(headSPIEncodeMethod, 3);
		
		return ByteUtils.parseBinary(spiBinaryStr);
	}
	
	/**
	 * The TLVs come out in a fixed order: request, device code, secure head, then secure data.
	 * Each call recomputes and stores crc16 and padding. Setters must therefore be applied before
	 * calling this.
	 */
	public List<TLV> toTLVList(){
		List<TLV> list = new ArrayList<TLV>();
		
		ByteBuffer bb = new ByteBuffer();
		bb.add(Constants.Keyword_Forward);
		bb.add(ByteUtils.getArrayFromLong(taskID, 4));
		list.add(new TLV(Constants.Tag_M_request, bb.toArray()));
		
		list.add(new TLV(Constants.Tag_D_code, ByteUtils.getArrayFromLong(deviceCode, 4)));
		
		byte[] plainArray = TLV.convertTLVListToArray(userData);	//将“用户数据字段”转换为数组
		byte[] codecArray = plainArray;
		
		// With no user data, CRC, padding and encryption are all skipped, and no secure-data TLV
		// is added at the end.
		if(!ByteUtils.isEmpty(plainArray)){
			if(headSPIUseCRC16){
				crc16 = CrcUtils.crc16(plainArray);	//获取CRC校验码
			}
			
			if(headSPIEncodeMethod != 0){
				if(headSPIEncodeMethod == 1 
						|| headSPIEncodeMethod == 2){
					codecArray = ByteUtils.padding8(plainArray); //DES/3DES末尾填充用于8字节对齐
				}
				else{
					if(headSPIEncodeMethod == 5){
						codecArray = ByteUtils.padding16(plainArray); //AES末尾填充用于16字节对齐
					}
				}

				// Counts the bytes added by padding8/padding16 before encryption; for example, 20
				// plain bytes grown to 32 give 12. Methods other than 1, 2 and 5 leave the array
				// unchanged, so padding is 0 and the bytes go out unencrypted.
				padding = codecArray.length - plainArray.length;	//填充字节长度
					
				if (headSPIEncodeMethod == 1) // DES加密
				{
					codecArray = Des2Utils.doDesCBC(codecArray, KeyIVManager.getKey(headSPIEncodeMethod, headSPIKeyNumber), KeyIVManager.getIV(headSPIEncodeMethod), Des2Utils.OPER_ENCRYPT);
				}
				else
				{
					if (headSPIEncodeMethod == 2) // 3DES加密
					{
						codecArray = Des2Utils.do3DesCBC(codecArray, KeyIVManager.getKey(headSPIEncodeMethod, headSPIKeyNumber), KeyIVManager.getIV(headSPIEncodeMethod), Des2Utils.OPER_ENCRYPT);
					}
					else
					{
						if (headSPIEncodeMethod == 5) // AES加密
						{
							codecArray = Des2Utils.doAesCBC(codecArray,KeyIVManager.getKey(headSPIEncodeMethod, headSPIKeyNumber), KeyIVManager.getIV(headSPIEncodeMethod), Des2Utils.OPER_ENCRYPT);
						}
					}
				}
			}
		}
		
		plainArray = TLV.convertTLVListToArray(headExtension);
		byte spiByte = gnrSPIByte();
		// The same buffer is reused for the secure-head value once the request TLV has been built.
		bb.reset();
		bb.add(spiByte);
		// The padding byte exists only for a non-zero method, and the CRC only when the flag is
		// set. Packet.fromArray relies on this same layout to size the head.
		if(headSPIEncodeMethod != 0){
			bb.add((byte)(padding < 0 ? 0 : padding)); // no user data: no padding
		}
		
		if(headSPIUseCRC16){
			bb.add(ByteUtils.getArrayFromLong(crc16, 2));
		}
		
		if(!ByteUtils.isEmpty(plainArray)){
			bb.add(plainArray);
		}

		list.add(new TLV(Constants.Tag_M_secureHead, bb.toArray()));
		bb.close();
		
		if(!ByteUtils.isEmpty(codecArray)){
			list.add(new TLV(Constants.Tag_M_secureData, codecArray));
		}
		
		return list;
	}
	
	/**
	 * Scans only this object's own user-data list for the first request-tag TLV and returns its
	 * first byte. It returns -1 when the list is empty or has no such tag.
	 */
	public byte getKeyword(){
		if(ByteUtils.isEmpty(userData)){
			return -1;
		}
		
		for(TLV tlv : userData){
			if(tlv.getTag() == Constants.Tag_M_request){
				return tlv.getValue()[0];
			}
		}
		
		return -1;
	}

	public int getHeadSPIEncodeMethod() {
		return headSPIEncodeMethod;
	}

	public void setHeadSPIEncodeMethod(int headSPIEncodeMethod) {
		this.headSPIEncodeMethod = headSPIEncodeMethod;
	}

	public int getHeadSPIKeyNumber() {
		return headSPIKeyNumber;
	}

	public void setHeadSPIKeyNumber(int headSPIKeyNumber) {
		this.headSPIKeyNumber = headSPIKeyNumber;
	}

	public boolean isHeadSPIUseCRC16() {
		return headSPIUseCRC16;
	}

	public void setHeadSPIUseCRC16(boolean headSPIUseCRC16) {
		this.headSPIUseCRC16 = headSPIUseCRC16;
	}
}
