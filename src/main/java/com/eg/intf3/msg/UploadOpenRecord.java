/*
 * Decodes an unlock record sent by a device: a fixed eight-byte header followed by optional fields
 * chosen by a flag byte. It exposes derived values and renders the record as XML under an MD5
 * record ID. The constructor stores the raw bytes and parses them at once. The flag byte
 * optionalIdentifier is read by parse, gnrRecordID and toXml, all three taking bits 0 to 4 in the
 * same order, so a layout change must be made in each. recordType packs both the operation code
 * read by getOperation and the open method mapped by getOpenType.
 */
package com.eg.intf3.msg;

import com.eg.intf3.security.ByteUtils;
import com.eg.intf3.security.XmlUtils;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ssin.security.MD5;
import ssin.util.DateProcess;

/**
 * 上传开锁记录协议
 */
public class UploadOpenRecord extends DeviceMsg{

	/**
	 * 序列化ID
	 */
	private static final long serialVersionUID = 3165303723163083454L;

	/**
	 * 操作过程中有一项未定义,默认为0,如操作过程当中没有执行到开门动作
	 */
	public final static int Operation_UnKnow = 0;
	
	/**
	 * 开锁
	 */
	public final static int Operation_OpenLock = 1;
	
	/**
	 * 夜巡
	 */
	public final static int Operation_NightPatrol = 2;
	
	/**
	 * 身份识别
	 */
	public final static int Operation_Identification = 3;
	
	/**
	 * 关锁(从OPU上闭合)
	 */
	public final static int Operation_CloseLock = 4;
	
	
	/**
	 * 开锁类型->未定义
	 */
	public final static int OpenType_UnKnow = 0;
	
	/**
	 * 开锁类型->卡
	 */
	public final static int OpenType_Card = 1;
	
	/**
	 * 开锁类型->口令
	 */
	public final static int OpenType_PIN = 2;
	
	/**
	 * 开锁类型->指纹
	 */
	public final static int OpenType_Finger = 3;
	
	/**
	 * 开锁类型->卡加密码
	 */
	public final static int OpenType_Card_PIN = 4;

	/**
	 * 开锁类型->卡加指纹
	 */
	public final static int OpenType_Card_Finger = 5;
	
	/**
	 * 开锁类型->卡加指纹加密码
	 */
	public final static int OpenType_Card_PIN_Finger = 6;
	
	/**
	 * 开锁类型->指纹加密码
	 */
	public final static int OpenType_PIN_Finger = 7;
	
	/**
	 * 开锁类型->钥匙
	 */
	public final static int OpenType_Key = 8;

	/**
	 * 开锁类型->出门按钮(卡门系统)
	 */
	public final static int OpenType_ExitButton = 9;
	
	/**
	 * 开锁类型->手柄(保险柜脚踏开关)
	 */
	public final static int OpenType_Handler = 10;
	
	/**
	 * 开锁类型->外部信号(保险柜)
	 */
	public final static int OpenType_External_Signal = 11;
	
	/**
	 * 开锁类型->远程遥控(保险柜)
	 */
	public final static int OpenType_Remote_Control = 12;
	
	/**
	 * 开锁类型->强行闯入(保险柜)
	 */
	public final static int OpenType_Force_Intrude = 13;

	//原始数据
	private byte[] rawData;
	
	//记录类型
	private byte recordType;
	
	//开锁结果
	private byte resultCode;
	
	//时间戳记，与起始时间相差的秒数
	private int timeStamp;
	
	//锁状态
	private byte lockerStatus;
	
	//警报标志
	private byte alarmFlags;
	
	//可选标识符
	private byte optionalIdentifier;
	
	//卡类型
	private byte cardType;
	
	//卡号
	private byte[] cardNumber;
	
	//卡号扩展号
	private byte[] cardExtension;
	
	//指纹号
	private byte[] fingerID;
	
	/**
	 * 构造函数
	 * @param ctrlUUID 中控UUID
	 * @param deviceCode 设备编码
	 * @param rawData 原始数据
	 */
	public UploadOpenRecord(String ctrlUUID, int deviceCode, byte[] rawData){
		super(deviceCode, ctrlUUID);
		this.rawData = rawData;
		this.parse();
	}
	
	/**
	 * 定制数据解析
	 */
	private void parse(){
		int pos;
		// Under eight bytes nothing is parsed and every field stays at its default.
		if(rawData == null || rawData.length < 8){
			return;
		}
		
		int len;
	
		// Header layout: byte 0 record type, byte 1 result, bytes 2 to 5 timestamp, byte 6 lock
		// status, byte 7 alarm flags.
		this.recordType = rawData[0];
		
		this.resultCode = rawData[1];
		
		this.timeStamp = ByteUtils.getIntFromArray(new byte[]{rawData[2], rawData[3], rawData[4], rawData[5]});
	
		this.lockerStatus = rawData[6];
		
		this.alarmFlags = rawData[7];
	
		// Exactly eight bytes means there is no flag byte, so optionalIdentifier stays 0 and no
		// optional field is read. Otherwise the optional fields follow from index 9, each present
		// only when its bit is set, in the order card type, card number, card extension,
		// fingerprint, custom info.
		if(rawData.length > 8){
			this.optionalIdentifier = rawData[8];
			pos = 9;
			
			//bit0 卡类型
			if(ByteUtils.movePos(optionalIdentifier, 0) == 1){
				// Each optional field checks the remaining length first and stops parsing on a
				// short array, leaving that field and all later ones unset while keeping the
				// earlier ones.
				if(pos >= rawData.length){
					return;
				}
				this.cardType = rawData[pos++];
			}
			
			//bit1 卡号
			if(ByteUtils.movePos(optionalIdentifier, 1) == 1){
				if(pos >= rawData.length){
					return;
				}
				// The card number is length-prefixed: one length byte, then that many bytes. With
				// bits 0 and 1 set and bytes 9 to 14 equal to 01 04 AA BB CC DD, cardType is 1,
				// the length is 4, cardNumber is AA BB CC DD and pos ends at 15.
				len = ByteUtils.b2i(rawData[pos++]);
				if(len < 0 || len > rawData.length - pos){
					return;
				}
				this.cardNumber = new byte[len];
				for(int i = 0; i < this.cardNumber.length; i++){
					this.cardNumber[i] = rawData[pos++];
				}
			}
			
			//bit2 卡号扩展
			if(ByteUtils.movePos(optionalIdentifier, 2) == 1){
				if(pos >= rawData.length){
					return;
				}
				len = ByteUtils.b2i(rawData[pos++]);
				if(len < 0 || len > rawData.length - pos){
					return;
				}
				this.cardExtension = new byte[len];
				for(int i = 0; i < this.cardExtension.length; i++){
					this.cardExtension[i] = rawData[pos++];
				}
			}
			
			//bit3 指纹
			if(ByteUtils.movePos(optionalIdentifier, 3) == 1){
				// The fingerprint has no length byte and takes a fixed four bytes.
				if(4 > rawData.length - pos){
					return;
				}
				this.fingerID = new byte[4];
				for(int i = 0; i < this.fingerID.length; i++){
					this.fingerID[i] = rawData[pos++];
				}
			}
			
		
			//bit4 定制信息
			if(ByteUtils.movePos(optionalIdentifier, 4) == 1){
				if(pos >= rawData.length){
					return;
				}
				len = ByteUtils.b2i(rawData[pos++]);
				if(len < 0 || len > rawData.length - pos){
					return;
				}
				byte[] customBytes = new byte[len];
				for(int i = 0; i < customBytes.length; i++){
					customBytes[i] = rawData[pos++];
				}
				// The custom bytes become a String in the platform default charset and are stored
				// through the inherited setCustomInfo.
				this.setCustomInfo(new String(customBytes));
			}
		}
	}

	
	public long getCardNoL(){
		// No card number, or an empty one, gives 0 rather than an exception.
		if(ByteUtils.isEmpty(this.cardNumber)){
			return 0L;
		}
		else{
			return ByteUtils.getLongFromArray(this.cardNumber);
		}
	}
	
	public int getFingerIDInt(){
		if(ByteUtils.isEmpty(this.fingerID)){
			return 0;
		}
		else{
			return ByteUtils.getIntFromArray(this.fingerID);
		}
	}
	
	public byte[] getRawData() {
		return rawData;
	}

	public byte getRecordType() {
		return recordType;
	}
	
	/**
	 * 获取操作类型
	 * @return
	 */
	public int getOperation(){
		// The operation is the bit field of recordType that ByteUtils.curBinaryString selects with
		// bounds 2 and 0, parsed as a binary number.
		return ByteUtils.parseBinary(ByteUtils.curBinaryString(this.recordType, 2, 0)); 
	}
	
	/**
	 * 获取开锁类型
	 * @return
	 */
	public int getOpenType(){
		int tmp;
		// Bit 3 of recordType picks one of two code tables: 0 selects the card, PIN and
		// fingerprint combinations, and any other value selects key, exit button, handler,
		// external signal, remote control and forced intrusion.
		int bit3 = ByteUtils.movePos(this.recordType, 3);
		if(bit3 == 0){
			// The codes here do not equal the constant values: 3 maps to OpenType_Card_PIN (4), 4
			// to OpenType_Finger (3), 6 to OpenType_PIN_Finger (7) and 7 to
			// OpenType_Card_PIN_Finger (6), so the table cannot be replaced by returning tmp.
			tmp = ByteUtils.parseBinary(ByteUtils.curBinaryString(this.recordType, 6, 4));
			if(tmp == 0){
				return OpenType_UnKnow;
			}
			else if(tmp == 1){
				return OpenType_Card;
			}
			else if(tmp == 2){
				return OpenType_PIN;
			}
			else if(tmp == 3){
				return OpenType_Card_PIN;
			}
			else if(tmp == 4){
				return OpenType_Finger;
			}
			else if(tmp == 5){
				return OpenType_Card_Finger;
			}
			else if(tmp == 6){
				return OpenType_PIN_Finger;
			}
			else if(tmp == 7){
				return OpenType_Card_PIN_Finger;
			}
		}
		else{
			// In this table code n maps to the constant 7 + n for n from 1 to 6, so 2 gives
			// OpenType_ExitButton (9); code 0 and any code above 6 give OpenType_UnKnow.
			tmp = ByteUtils.parseBinary(ByteUtils.curBinaryString(this.recordType, 7, 4));
			if(tmp == 0){
				return OpenType_UnKnow;
			}
			else if(tmp == 1){
				return OpenType_Key;
			}
			else if(tmp == 2){
				return OpenType_ExitButton;
			}
			else if(tmp == 3){
				return OpenType_Handler;
			}
			else if(tmp == 4){
				return OpenType_External_Signal;
			}
			else if(tmp == 5){
				return OpenType_Remote_Control;
			}
			else if(tmp == 6){
				return OpenType_Force_Intrude;
			}
		}
		
		
		return OpenType_UnKnow;
	}

	public byte getResultCode() {
		return resultCode;
	}

	public int getTimeStamp() {
		return timeStamp;
	}
	
	public String getTimeStampShow(){
		// A zero timestamp is shown as "UnKnow"; otherwise the seconds are widened to long before
		// multiplying by 1000, so large values do not overflow an int.
		if(this.timeStamp == 0){
			return "UnKnow";
		}
		
		Date d = new Date((long)this.timeStamp * 1000);
		return DateProcess.toString(d, "yyyy-MM-dd HH:mm:ss");
	}

	public byte getLockerStatus() {
		return lockerStatus;
	}

	public byte getAlarmFlags() {
		return alarmFlags;
	}

	public byte getOptionalIdentifier() {
		return optionalIdentifier;
	}

	public byte getCardType() {
		return cardType;
	}

	public byte[] getCardNumber() {
		return cardNumber;
	}

	public byte[] getCardExtension() {
		return cardExtension;
	}

	public byte[] getFingerID() {
		return fingerID;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("UploadOpenRecord [");
		builder.append("ctrlUUID=" + this.ctrlUUID);
		builder.append(", taskID=" + taskID);
		builder.append(", deviceCode=" + this.deviceCode);
		builder.append(", deviceType=" + this.getDeviceTypeShow());
		
		builder.append(", recordType=" + this.recordType);
		builder.append(", resultCode=" + this.resultCode);
		builder.append(", timeStamp=" + this.timeStamp);
		
		builder.append(", lockerStatus=" + this.lockerStatus);
		builder.append(", alarmFlags=" + this.alarmFlags);
		builder.append(", optionalIdentifier=" + this.optionalIdentifier);
		
		builder.append(", cardType=" + this.cardType);
		// Card number and extension appear only when non-empty, while fingerID is printed every
		// time, as 0 when absent.
		if(!ByteUtils.isEmpty(this.cardNumber)){
			builder.append(", cardNumberArray=" + ByteUtils.byteArrayToHex(this.cardNumber));
			builder.append(", cardNumberLong=" + this.getCardNoL());
		}
		if(!ByteUtils.isEmpty(this.cardExtension)){
			builder.append(", cardExtension=" + ByteUtils.byteArrayToHex(this.cardExtension));
		}
		builder.append(", fingerID=" + this.getFingerIDInt());
			
		if(this.getCustomInfo() != null && !this.getCustomInfo().equals("")){
			builder.append(", customInfo=" + this.getCustomInfo());
		}
		
		builder.append("]");
		return builder.toString();
	}

	
	/**
	 * 生成唯一记录ID
	 * @return
	 */
	public String gnrRecordID(){
		// The ID hashes every header field plus each optional field whose flag bit is set, in
		// parse order, joined by "_". The time enters as the formatted string, so records with
		// timestamp 0 share "UnKnow" in that position.
		String oriStr = this.getCtrlUUID(); 
		oriStr += "_" + this.getDeviceCode();
		oriStr += "_" + this.getDeviceType();
		oriStr += "_" + this.getRecordType();
		oriStr += "_" + this.getResultCode();
		oriStr += "_" + this.getTimeStampShow();
	
		oriStr += "_" + this.getLockerStatus() + "_" + this.getAlarmFlags(); //这两个字段也是作用作唯一性标识符
		
		// Optional parts are chosen by the flag bits, not by whether the field was filled, so a
		// set bit adds a part even when parsing stopped before that field.
		if(ByteUtils.movePos(this.optionalIdentifier, 0) == 1){
			oriStr += "_" + this.getCardType();
		}
		if(ByteUtils.movePos(this.optionalIdentifier, 1) == 1){
			oriStr += "_" + ByteUtils.byteArrayToHex(this.cardNumber);
		}
		if(ByteUtils.movePos(this.optionalIdentifier, 2) == 1){
			oriStr += "_" + ByteUtils.byteArrayToHex(this.cardExtension);
		}
		if(ByteUtils.movePos(this.optionalIdentifier, 3) == 1){
			oriStr += "_" + ByteUtils.byteArrayToHex(this.fingerID);
		}
		if(ByteUtils.movePos(this.optionalIdentifier, 4) == 1){
			oriStr += "_" + this.getCustomInfo();
		}
		
		
		return MD5.encode(oriStr);
	}

	@Override
	public String toXml() {
		Document document = XmlUtils.createNewDocument();
		Element root = document.createElement("egintf3");
		root.setAttribute("name", "UploadOpenRecord");

		//RecordID: 记录唯一性ID
		root.appendChild(XmlUtils.createNewElement(document, "recordID", this.gnrRecordID()));
		
		root.appendChild(XmlUtils.createNewElement(document, "ctrlUUID", this.getCtrlUUID()));
		root.appendChild(XmlUtils.createNewElement(document, "deviceCode", ""+this.getDeviceCode()));
		root.appendChild(XmlUtils.createNewElement(document, "deviceType", ""+this.getDeviceType()));
		
		root.appendChild(XmlUtils.createNewElement(document, "recordType", "" + this.getRecordType()));
		root.appendChild(XmlUtils.createNewElement(document, "resultCode", "" + this.getResultCode()));
		
		root.appendChild(XmlUtils.createNewElement(document, "timeStamp", this.getTimeStampShow()));
		root.appendChild(XmlUtils.createNewElement(document, "lockerStatus", "" + this.getLockerStatus()));
		root.appendChild(XmlUtils.createNewElement(document, "alarmFlags", "" + this.getAlarmFlags()));

		// openType is derived from recordType through getOpenType and written alongside the raw
		// recordType; the operation code is not written separately.
		root.appendChild(XmlUtils.createNewElement(document, "openType", "" + this.getOpenType()));
	
		// Optional elements follow the same flag bits as parse and gnrRecordID, and byte fields
		// are written as hex.
		if(ByteUtils.movePos(this.optionalIdentifier, 0) == 1){
			root.appendChild(XmlUtils.createNewElement(document, "cardType", "" + this.getCardType()));
		}
		if(ByteUtils.movePos(this.optionalIdentifier, 1) == 1){
			root.appendChild(XmlUtils.createNewElement(document, "cardNumber", ByteUtils.byteArrayToHex(this.cardNumber)));
		}
		if(ByteUtils.movePos(this.optionalIdentifier, 2) == 1){
			root.appendChild(XmlUtils.createNewElement(document, "cardExtension", ByteUtils.byteArrayToHex(this.cardExtension)));
		}
		if(ByteUtils.movePos(this.optionalIdentifier, 3) == 1){
			root.appendChild(XmlUtils.createNewElement(document, "fingerID", ByteUtils.byteArrayToHex(this.fingerID)));
		}
		if(ByteUtils.movePos(this.optionalIdentifier, 4) == 1){
			root.appendChild(XmlUtils.createNewElement(document, "customInfo", this.getCustomInfo()));
		}
		
		document.appendChild(root);
		return XmlUtils.gnrXmlNoHead(document);
	}

}
