/*
 * Decodes an alert report that a device sends as raw bytes into an alert type, a seconds timestamp
 * and a variable data area, then renders it as XML keyed by an MD5 record ID. The constructor
 * stores the bytes and parses them at once, so the getters reflect only what that parse found.
 * Input that is too short leaves the fields at their defaults. gnrRecordID and toXml both use the
 * formatted time from getTimeStampShow rather than the raw seconds.
 */
package com.eg.intf3.msg;

import com.eg.intf3.security.ByteUtils;
import com.eg.intf3.security.XmlUtils;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ssin.security.MD5;
import ssin.util.DateProcess;
import ssin.util.MyConverter;

/**
 * 上传警报记录协议
 */
public class UploadAlertRecord extends DeviceMsg{

	/**
	 * 序列化ID
	 */
	private static final long serialVersionUID = 9116984648022726179L;

	/**
	 * 拆柜报警
	 */
	public static final byte ALERT_TYPE_DISRUPT = 1;
	
	/**
	 * 强行开锁报警
	 */
	public static final byte ALERT_TYPE_FORCED_ENTER = 2;
	
	/**
	 * 掉电报警
	 */
	public static final byte ALERT_TYPE_POWER_OFF = 3;
	
	/**
	 * 备用电源低电量报警
	 */
	public static final byte ALERT_TYPE_BACKUP_POWER_LOW = 4;
	
	/**
	 * 动窗报警
	 */
	public static final byte ALERT_TYPE_WINDOW = 5;
	
	/**
	 * 红外报警
	 */
	public static final byte ALERT_TYPE_INFRAED = 6;
	
	/**
	 * 火警,烟雾报警
	 */
	public static final byte ALERT_TYPE_SMOKE = 7;
	
	/**
	 * 高温报警
	 */
	public static final byte ALERT_TYPE_TEMPERATURE = 8;
	
	/**
	 * 手动触发报警
	 */
	public static final byte ALERT_TYPE_MANUAL = 9;
	
	/**
	 * 卡门长延时未关闭报警
	 */
	public static final byte ALERT_TYPE_DOOR_LOCK_FAILED = 10;
	
	/**
	 * 无线终端电池电量不足报警(表示某个终端的电池电量不足)
	 */
	public static final byte ALERT_TYPE_BATTERY_POWER_LOW = 11;

	/**
	 * 指纹一直未按压长报警
	 */
	public static final byte ALERT_TYPE_FINGER_NOT_CHECKED = 12;
	
	/**
	 * PSAM卡服务即将过期报警
	 */
	public static final byte ALERT_TYPE_PSAM_EXPIRING = 13;

	/**
	 * PSAM卡服务已经过期报警
	 */
	public static final byte ALERT_TYPE_PSAM_EXPIRED = 14;
	
	/**
	 * PSAM卡无效报警
	 */
	public static final byte ALERT_TYPE_PSAM_INVALID = 15;
	
	/**
	 * 保险柜被长时间打开报警
	 */
	public static final byte ALERT_TYPE_LONG_TIME_OPENED = 16;
	
	/**
	 * 胁迫开锁报警
	 */
	public static final byte ALERT_TYPE_FORCE_PIN = 17;
	
	
	/**************抓拍序列有关**********************/
	/**
	 * 抓拍存储空间已满
	 */
	public static final byte ALERT_TYPE_CAPTURE_SD_OVERFLOW = 0x20;
	
	
	//原始数据
	private byte[] rawData;
	
	/**
	 * 报警类型
	 * 拆柜报警为1
	 * 强行开锁报警为2
	 * 掉电报警为3
	 * 备用电源低电量报警为4
	 * 动窗报警为5
	 * 红外报警为6
	 * 火警,烟雾报警为7
	 * 高温报警为8
	 * 手动触发报警为9
	 * 膅开锁报警为10
	 * 无线终端电池电量不足为11
	 * 指纹无法读取卡为12
	 * PSAM卡服务即将过期报警为13
	 * 对于终端号头字节为03和04的设备，PSAM卡服务即将过期表明某个PSAM卡还有多少天服务期便会过期
	 * （终端模块会通知中控和OCU，OCU屏幕要弹出窗口），PSAM过期为14，PSAM无效为15
	 * 保险柜被长时间打开报警为16
	 */
	private byte alertType;
	
	/**
	 * 本地时间戳记，与起始时间1970年相差的秒数
	 * 备注：只有当此刻能够确定时间时，才有报警时间，否则所有报警该记录的timeStamp均为0
	 */
	private int timeStamp;
	
	/**
	 * 报警数据区,根据不同报警类型而有所不同
	 */
	private byte[] alertData;
	
	
	/**
	 * 构造函数
	 * @param ctrlUUID 中控UUID
	 * @param deviceCode 设备编码
	 * @param rawData 原始数据
	 */
	public UploadAlertRecord(String ctrlUUID, int deviceCode, byte[] rawData){
		super(deviceCode, ctrlUUID);
		this.rawData = rawData;
		this.parse();
	}
	
	
	/**
	 * 定制数据解析
	 */
	private void parse(){
		// Fewer than five bytes leave alertType 0, timeStamp 0 and alertData null, so the record
		// later shows its time as "UnKnow".
		if(rawData == null || rawData.length < 5){
			return;
		}
		
		this.alertType = rawData[0];
		
		// Bytes 1 to 4 form the timestamp, combined by ByteUtils.getIntFromArray.
		this.timeStamp = ByteUtils.getIntFromArray(new byte[]{rawData[1], rawData[2], rawData[3], rawData[4]});
	
		
		// Byte 5 is not read; alertData is set only for seven or more bytes, taken from index 6 on
		// through MyConverter.gnrNewArray with end index length - 1, so a 10-byte array passes 6
		// and 9.
		if(rawData.length > 6){
			this.alertData = MyConverter.gnrNewArray(rawData, 6, rawData.length - 1);
		}
	}

	
	public byte[] getRawData() {
		return rawData;
	}

	public void setRawData(byte[] rawData) {
		this.rawData = rawData;
	}

	public byte getAlertType() {
		return alertType;
	}

	public void setAlertType(byte alertType) {
		this.alertType = alertType;
	}

	public int getTimeStamp() {
		return timeStamp;
	}
	
	public String getTimeStampShow(){
		// A zero timestamp means the device did not know the time, so it is shown as "UnKnow"
		// instead of the epoch.
		if(this.timeStamp == 0){
			return "UnKnow";
		}
		
		// The value is cast to long before multiplying, since seconds such as 1,700,000,000 times
		// 1000 would overflow an int.
		Date d = new Date((long)this.timeStamp * 1000);
		return DateProcess.toString(d, "yyyy-MM-dd HH:mm:ss");
	}

	public void setTimeStamp(int timeStamp) {
		this.timeStamp = timeStamp;
	}

	public byte[] getAlertData() {
		return alertData;
	}

	public void setAlertData(byte[] alertData) {
		this.alertData = alertData;
	}




	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("UploadAlertRecord [");
		builder.append("ctrlUUID=" + this.ctrlUUID);
		builder.append(", taskID=" + taskID);
		builder.append(", deviceCode=" + this.deviceCode);
		builder.append(", deviceType=" + this.getDeviceTypeShow());

		builder.append(", alertType=" + this.alertType);
		builder.append(", timeStamp=" + this.timeStamp);
		builder.append(", alertData=" + (this.alertData != null ? MyConverter.showByteArray16(this.alertData) : "null"));
		
		builder.append("]");
		return builder.toString();
	}


	/**
	 * 生成唯一记录ID
	 * @return
	 */
	public String gnrRecordID(){
		// The ID hashes controller UUID, device code, device type, alert type and formatted time
		// joined by "_". alertData is not part of it, so two alerts that differ only in data share
		// an ID. So do two alerts of the same type from one device when the time is unknown.
		String oriStr = this.getCtrlUUID(); 
		oriStr += "_" + this.getDeviceCode();
		oriStr += "_" + this.getDeviceType();
		oriStr += "_" + this.getAlertType();
		oriStr += "_" + this.getTimeStampShow();
	
		
		return MD5.encode(oriStr);
	}


	@Override
	public String toXml() {
		Document document = XmlUtils.createNewDocument();
		Element root = document.createElement("egintf3");
		root.setAttribute("name", "UploadAlertRecord");

		//RecordID: 记录唯一性ID
		root.appendChild(XmlUtils.createNewElement(document, "recordID", this.gnrRecordID()));
		
		root.appendChild(XmlUtils.createNewElement(document, "ctrlUUID", this.getCtrlUUID()));
		root.appendChild(XmlUtils.createNewElement(document, "deviceCode", ""+this.getDeviceCode()));
		root.appendChild(XmlUtils.createNewElement(document, "deviceType", ""+this.getDeviceType()));
		
		root.appendChild(XmlUtils.createNewElement(document, "alertType", "" + this.getAlertType()));
		// timeStamp is written as the formatted string or "UnKnow", not as raw seconds, and
		// alertData is not written at all.
		root.appendChild(XmlUtils.createNewElement(document, "timeStamp", this.getTimeStampShow()));

		document.appendChild(root);
		return XmlUtils.gnrXmlNoHead(document);
	}
}
