/*
 * Encodes and decodes one length-prefixed, optionally encrypted frame of TLV data. toArray writes
 * the frame in this order: a 2-byte total length, a 1-byte head length, the SPI byte, an optional
 * padding byte, an optional CRC16, head extension TLVs, then the encrypted user-data TLVs.
 * fromArray reverses this: it validates the lengths, unpacks the SPI byte, decrypts, strips
 * padding, checks the CRC and rebuilds the TLV lists. Both methods set valid and rawArray only at
 * the end, on success. A Forward can be attached so that its TLVs join the user data before
 * encoding.
 */
package com.eg.intf3.datapkg;

import com.eg.intf3.security.ByteUtils;
import com.eg.intf3.security.CrcUtils;
import com.eg.intf3.security.Des2Utils;
import com.eg.intf3.security.FileLog4jMgr;
import com.eg.intf3.security.KeyIVManager;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Packet implements Serializable{

	private static final long serialVersionUID = -3049718335257346256L;
	
	private static final Logger logger = LoggerFactory.getLogger(Packet.class);
	
	//数据包头部长度
	private int packLen;
	/**
	 * Counts the head-length byte itself, the SPI byte, the optional padding and CRC fields and
	 * the head extensions. It does not count the 2-byte packet length.
	 */
	private int headLen;
	
	private int headSPIEncodeMethod;
	private int headSPIKeyNumber;
	private boolean headSPIUseCRC16;
	
	private int padding;        //填充字节长度，0表示末尾未填充
	private short crc16;        //头部->CRC16校验码
	
	private List<TLV> headExtension;    //头部->扩展字段
	private List<TLV> userData;         //用户数据字段（不含包头长度字段2字节）
	
	private byte[] rawArray;
	private boolean valid;
	
	/**
	 * Kept so that getKeyword can delegate to it. Its TLVs are copied into userData when it is
	 * set.
	 */
	private Forward forward;

	/**
	 * Called both by the constructor and at the start of fromArray, so a reused object never keeps
	 * data from an earlier frame. The encode method and key number from KeyIVManager are defaults
	 * only; parseSPIByte replaces them when decoding.
	 */
	private void initField(){
		//数据包头部长度
		packLen = -1;
		headLen = -1;
		
		headSPIEncodeMethod = KeyIVManager.getCurUseEncodeMethod();
		headSPIKeyNumber = KeyIVManager.getCurUseKeyNum();
		headSPIUseCRC16 = true;
		
		padding = -1;
		crc16 = -1;
		headExtension = null;
		userData = null;
		
		rawArray = null;
		valid = false;
	}
	
	public Packet(){
		initField();	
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
	 * Calls toTLVList immediately, so the Forward is encrypted now, and later changes to it are
	 * not reflected in userData. Each call appends another set of TLVs to any already present.
	 */
	public void setForward(Forward fw){
		this.forward = fw;
		if(forward != null){
			if(userData == null){
				userData = new ArrayList<TLV>();
			}
			
			List<TLV> list = forward.toTLVList();
			for(TLV tlv : list){
				userData.add(tlv);
			}
		}
	}
	
	/**
	 * Returns null and sets valid to false if any step throws. On success it stores the frame in
	 * rawArray and also updates headLen, packLen, crc16 and padding.
	 */
	public byte[] toArray(){
		try {
			byte[] plainArray = TLV.convertTLVListToArray(userData);	//将“用户数据字段”转换为数组
			byte[] codecArray = plainArray;
			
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
			
			// Example: method 5, CRC on and no extensions give 2 + 1 + 2 = 5.
			headLen = 2; //headlen+spi
			if(headSPIEncodeMethod != 0){
				headLen += 1;	//添加填充字节长度字段
			}
			if(headSPIUseCRC16){
				headLen += 2;	//添加CRC16校验码字段
			}
			if(!ByteUtils.isEmpty(plainArray)){
				headLen += plainArray.length;	//头部扩展的长度
			}
			
			// Continuing the example with 32 bytes of ciphertext: 2 + 5 + 32 = 39, which must
			// equal the whole array length when the frame is read back.
			packLen = 2 + headLen; //自身两个字节的packlen + headlen
			
			if (!ByteUtils.isEmpty(codecArray))
			{
				packLen += codecArray.length; //用户数据
			}
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			baos.write(ByteUtils.getArrayFromLong(packLen, 2));	//int -> 长度为2的字节数组
			// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so headLen, like padding
			// below, must fit in one byte.
			baos.write(headLen);
			baos.write(spiByte);
			if(headSPIEncodeMethod != 0){
				baos.write(padding < 0 ? 0 : padding); // no user data: no padding
			}
			if(headSPIUseCRC16){
				baos.write(ByteUtils.getArrayFromLong(crc16, 2));
			}
			
			if(!ByteUtils.isEmpty(plainArray)){
				baos.write(plainArray);	//加入头部扩展内容
			}

			if (!ByteUtils.isEmpty(codecArray))
			{
				baos.write(codecArray);	//加入用户数据
			}

			rawArray = baos.toByteArray();
			baos.close();
			valid = true;
		} catch (Exception e) {
			logger.error("toArray error: " + e.getMessage(), e);
			rawArray = null;
			valid = false;
		}
		
		return rawArray;
	}
	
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
	 * Reverses gnrSPIByte. Bit positions 2–0 give the encode method, 4–3 the key number and 5 the
	 * CRC flag.
	 */
	private void parseSPIByte(byte spiByte){
		String binaryStr = "" + ByteUtils.movePos(spiByte, 2)
				+ ByteUtils.movePos(spiByte, 1) + ByteUtils.movePos(spiByte, 0);
		headSPIEncodeMethod = ByteUtils.b2i(ByteUtils.parseBinary(binaryStr));

		binaryStr = "" + ByteUtils.movePos(spiByte, 4)
				+ ByteUtils.movePos(spiByte, 3);
		headSPIKeyNumber = ByteUtils.b2i(ByteUtils.parseBinary(binaryStr));

		if (ByteUtils.movePos(spiByte, 5) == 1) {
			headSPIUseCRC16 = true;
		} else {
			headSPIUseCRC16 = false;
		}
	}

	public byte[] getRawArray() {
		return rawArray;
	}
	
	/**
	 * Any failed check returns early, leaving valid false and rawArray null, though fields parsed
	 * up to that point keep their values. The frame is accepted only after length, head, padding,
	 * CRC and TLV checks all pass.
	 */
	public void fromArray(byte[] array){
		initField();
		if(ByteUtils.isEmpty(array)){
			logger.debug("Packet.fromArray: array is empty");
			FileLog4jMgr.getDefault().error(FileLog4jMgr.formatLog("Packet.fromArray: array is empty", null, "Error", null, null, ""));
			return;
		}
		
		if(array.length < 4){
			logger.debug("Packet.fromArray: array is too short. arrayLen=" + array.length);
			FileLog4jMgr.getDefault().error(FileLog4jMgr.formatLog("Packet.fromArray: array is too short. arrayLen=" + array.length, null, "Error", null, null, ""));
			return;
		}
		
		// The queue lets each field be consumed in order without tracking an index. The length
		// checks below guarantee the polls never run past the end.
		Queue<Byte> queue = new LinkedList<Byte>();
		for(int i=0; i<array.length; i++){
			queue.offer(array[i]);
		}
		
		packLen = ByteUtils.getIntFromArray(new byte[]{queue.poll(), queue.poll()});
		// The declared length must match the buffer exactly, so neither trailing bytes nor a
		// truncated frame are accepted.
		if(packLen != array.length){
			logger.debug("Packet.fromArray: packet len is not equal to array len. packLen=" + packLen + ", arrayLen=" + array.length);
			FileLog4jMgr.getDefault().error(FileLog4jMgr.formatLog("Packet.fromArray: packet len is not equal to array len. packLen=" + packLen + ", arrayLen=" + array.length, null, "Error", null, null, ""));
			return;
		}
		
		headLen = ByteUtils.b2i(queue.poll());
		parseSPIByte(queue.poll());
		
		// The smallest head the SPI flags allow: 2 bytes, plus 1 for padding, plus 2 for the CRC.
		int minHeadLen = 2;
		if(headSPIEncodeMethod != 0){
			minHeadLen += 1;
		}
		if(headSPIUseCRC16){
			minHeadLen += 2;
		}
		// The first test keeps headExtDataLen from going negative; the second ensures the head
		// fits inside the frame.
		if(headLen < minHeadLen || 2 + headLen > packLen){
			logger.debug("Packet.fromArray: head len is invalid. headLen=" + headLen + ", packLen=" + packLen);
			FileLog4jMgr.getDefault().error(FileLog4jMgr.formatLog("Packet.fromArray: head len is invalid. headLen=" + headLen + ", packLen=" + packLen, null, "Error", null, null, ""));
			return;
		}
		
		int headExtDataLen = headLen - 2;
		
		if(headSPIEncodeMethod != 0){
			padding = ByteUtils.b2i(queue.poll());
			headExtDataLen--;
		}
		if(headSPIUseCRC16){
			crc16 = ByteUtils.getShortFromArray(new byte[]{queue.poll(), queue.poll()});
			headExtDataLen -= 2;
		}
			
		if (headExtDataLen > 0)
		{
			byte[] plainArray = new byte[headExtDataLen];
			for(int i=0; i<plainArray.length; i++){
				plainArray[i] = queue.poll();
			}
			
			headExtension = TLV.convertArrayToTLVList(plainArray);	//转换“头部扩展字段”
		}
		
		// Example: packLen 39 and headLen 5 leave 32 bytes of ciphertext.
		int userDataLen = packLen - 2 - headLen;
		
		if (userDataLen > 0)
		{
			byte[] codecArray = new byte[userDataLen];
			
			for(int j=0; j<userDataLen; j++)
			{
				codecArray[j] = queue.poll();
			}
			
			byte[] plainArray = null;
			if(headSPIEncodeMethod != 0){
				if(headSPIEncodeMethod == 1){
					codecArray = Des2Utils.doDesCBC(codecArray, KeyIVManager.getKey(headSPIEncodeMethod, headSPIKeyNumber), KeyIVManager.getIV(headSPIEncodeMethod), Des2Utils.OPER_DECRYPT);
				}
				else{
					if(headSPIEncodeMethod == 2){
						codecArray = Des2Utils.do3DesCBC(codecArray, KeyIVManager.getKey(headSPIEncodeMethod, headSPIKeyNumber), KeyIVManager.getIV(headSPIEncodeMethod), Des2Utils.OPER_DECRYPT);
					}
					else{
						if(headSPIEncodeMethod == 5){
							codecArray = Des2Utils.doAesCBC(codecArray, KeyIVManager.getKey(headSPIEncodeMethod, headSPIKeyNumber), KeyIVManager.getIV(headSPIEncodeMethod), Des2Utils.OPER_DECRYPT);
						}
						else{ // unknown encode method
							// A null here makes the check below reject the frame.
							codecArray = null;
						}
					}
				}
				
				if(codecArray == null || padding > codecArray.length){
					logger.debug("Packet.fromArray: padding is invalid. padding=" + padding);
					FileLog4jMgr.getDefault().error(FileLog4jMgr.formatLog("Packet.fromArray: padding is invalid. padding=" + padding, null, "Error", null, null, ""));
					return;
				}
				
				// The decrypted array is trimmed by the padding count the sender wrote. For
				// example, 32 bytes with padding 12 leave 20 plain bytes.
				if(padding > 0){
					plainArray = new byte[codecArray.length-padding];
					for(int i=0; i<plainArray.length; i++){
						plainArray[i] = codecArray[i];
					}
				}
				else{
					plainArray = codecArray;
				}
			}
			else{
				plainArray = codecArray;
			} 
			
			// The CRC is taken over the unpadded plaintext, which matches toArray computing it
			// before padding is added.
			if(!ByteUtils.isEmpty(plainArray)){
				if(headSPIUseCRC16){
					short crcPre = CrcUtils.crc16(plainArray);
					if(crcPre != crc16){
						logger.debug("Packet.fromArray: crc error. crcCal=" + crcPre + ", crcGet=" + crc16);
						FileLog4jMgr.getDefault().error(FileLog4jMgr.formatLog("Packet.fromArray: crc error. crcCal=" + crcPre + ", crcGet=" + crc16, null, "Error", null, null, ""));
						return;
					}
				}
			}
			
			userData = TLV.convertArrayToTLVList(plainArray);
			// A non-empty payload that cannot be parsed as TLVs leaves the frame invalid.
			if(userData == null && !ByteUtils.isEmpty(plainArray)){ // not TLVs
				return;
			}
		}
		
		rawArray = array;
		valid = true;
	}

	public boolean isValid() {
		return valid;
	}
	
	/**
	 * Delegates to the Forward when one is attached. Otherwise it returns the first byte of the
	 * first request or response TLV, or -1 when there is none or its value is empty.
	 */
	public byte getKeyword(){
		if(ByteUtils.isEmpty(userData)){
			return -1;
		}
		
		if(forward != null){
			return forward.getKeyword();
		}
		else{
			for(TLV tlv : userData){
				if(tlv.getTag() == Constants.Tag_M_request || tlv.getTag() == Constants.Tag_M_response){
					return ByteUtils.isEmpty(tlv.getValue()) ? -1 : tlv.getValue()[0];
				}
			}
			
			return -1;
		}
	}
	
	public TLV findTLVByTag(int tag){
		return TLV.findTLVByTag(userData, tag);
	}
	
	public List<TLV> findTLVsByTag(int tag){
		return TLV.findTLVsByTag(userData, tag);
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

	public int getPackLen() {
		return packLen;
	}

	public int getHeadLen() {
		return headLen;
	}

	public int getPadding() {
		return padding;
	}

	public short getCrc16() {
		return crc16;
	}

	public List<TLV> getHeadExtension() {
		return headExtension;
	}

	public List<TLV> getUserData() {
		return userData;
	}

	/**
	 * Re-encodes the current userData list rather than returning stored bytes, so it reflects any
	 * TLVs added after decoding.
	 */
	public byte[] getPlainUserData(){
		return TLV.convertTLVListToArray(userData);
	}

	public Forward getForward() {
		return forward;
	}

}
