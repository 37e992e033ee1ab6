/*
 * Holds optional door-lock settings that are read from XML by fromXml and written out as a TLV
 * byte stream by toArray. fromXml fills the fields through the setters, one child tag per field.
 * toArray writes one TLV per field that differs from its unset marker, in a fixed tag order.
 * Integer fields start at -1 (areaID at 0) and string fields at null, so a setting that was never
 * set or parsed is left out of the stream. fromXml only overwrites fields whose tags are found, so
 * calling it twice merges the values of both calls.
 */
package com.eg.intf3.msg;

import com.eg.intf3.datapkg.Constants;
import com.eg.intf3.datapkg.TLV;
import com.eg.intf3.security.ByteBuffer;
import com.eg.intf3.security.ByteUtils;
import com.eg.intf3.security.XmlUtils;

import org.w3c.dom.Element;

/**
 * 门锁信息参数
 */
public class LockParameter extends DeviceParameter 
{
	private static final long serialVersionUID = 4320787603550814423L;
	
	
	/** Optional: 所属区域. */
	private int areaID = 0;
	/** Optional: 开门延时. */
	private int openDelay = -1;
	/** Optional: 开锁用的PIN. */
	private String pin;
	/** Optional: pin重试的次数. */
	private int pinRetry = -1;
	/** Optional: 对指纹的校验方式. */
	private int fingerCheckMode = -1;
	/** Optional: 验证指纹参数. */
	private String fingerCheckParam;
	/** Optional: 允许的开锁方式. */
	private String allowedOpenMode;
	/** Optional: 是否进行火警联动开锁. */
	private int fireLink = -1;
	/** Optional: 防盗模式. */
	private int defenceMode = -1;
	/** Optional: 参数值. */
	private String paramValue;

	/** Optional: 楼栋ID. */
	private int buildingID = -1;
	/** Optional: 楼层ID. */
	private int floorID = -1;
	/** Optional: 门锁音量大小调整. */
	private int soundMode = -1;
	/** Optional: 是否允许长期把门打开. */
	private int allowAlwaysOpen = -1;
	/** Optional: 是否允许门长期打开状态的报警. */
	private int allowLongTimeOpenedAlert = -1;
	/** Optional: 工作区域. */
	private String workSector;
	
	/**
	 * Builds a new ByteBuffer and appends one TLV for each set field. The tests differ by field:
	 * areaID, openDelay and pinRetry need a value above 0, so 0 is dropped just like the default,
	 * while the other ints need 0 or more, so 0 is sent. For example, fingerCheckMode 0 gives a
	 * one-byte TLV holding 0x00, but openDelay 0 gives no TLV at all.
	 */
	@Override
	public byte[] toArray() {
		ByteBuffer buf = new ByteBuffer();
		if(areaID>0) {
			// areaID is the only field encoded in four bytes; buildingID and floorID use two, and
			// the other ints use one.
			TLV tlv = new TLV(Constants.Tag_L_areaID, ByteUtils.getArrayFromLong(areaID, 4));
			buf.add(tlv);
		}
		if(openDelay>0) {
			// The (byte) cast keeps only the low 8 bits, so one-byte fields wrap around: an
			// openDelay of 300 is sent as 44 (300 - 256).
			TLV tlv = new TLV(Constants.Tag_L_openDelay, new byte[] {(byte)openDelay});
			buf.add(tlv);
		}
		if(pin!=null) {
			// String fields are encoded with String.getBytes(), which uses the platform default
			// charset, so the byte length of non-ASCII text depends on the running JVM.
			TLV tlv = new TLV(Constants.Tag_L_PIN, pin.getBytes());
			buf.add(tlv);
		}
		if(pinRetry>0) {
			TLV tlv = new TLV(Constants.Tag_L_PINRetry, new byte[] {(byte)pinRetry});
			buf.add(tlv);
		}
		if(fingerCheckMode>=0) {
			TLV tlv = new TLV(Constants.Tag_L_fingerCheckMode, new byte[] {(byte)fingerCheckMode});
			buf.add(tlv);
		}
		if(fingerCheckParam!=null) {
			TLV tlv = new TLV(Constants.Tag_L_fingerCheckParam, fingerCheckParam.getBytes());
			buf.add(tlv);
		}
		if(allowedOpenMode!=null) {
			TLV tlv = new TLV(Constants.Tag_L_allowedOpenMode, allowedOpenMode.getBytes());
			buf.add(tlv);
		}
		if(fireLink>=0) {
			TLV tlv = new TLV(Constants.Tag_L_fireLink, new byte[] {(byte)fireLink});
			buf.add(tlv);
		}
		if(defenceMode>=0) {
			TLV tlv = new TLV(Constants.Tag_L_defenceMode, new byte[] {(byte)defenceMode});
			buf.add(tlv);
		}
		if(paramValue!=null) {
			// paramValue is written under Tag_M_paramValue, while every other field here uses a
			// Tag_L_ tag.
			TLV tlv = new TLV(Constants.Tag_M_paramValue, paramValue.getBytes());
			buf.add(tlv);
		}
		if(buildingID>=0) {
			// buildingID and floorID are sent whenever they are 0 or more, in two bytes each.
			TLV tlv = new TLV(Constants.Tag_L_buildingID, ByteUtils.getArrayFromLong(buildingID, 2));
			buf.add(tlv);
		}
		if(floorID>=0) {
			TLV tlv = new TLV(Constants.Tag_L_floorID, ByteUtils.getArrayFromLong(floorID, 2));
			buf.add(tlv);
		}
		if(soundMode>=0) {
			TLV tlv = new TLV(Constants.Tag_L_SoundModeID, new byte[] {(byte)soundMode});
			buf.add(tlv);
		}
		if(allowAlwaysOpen>=0) {
			TLV tlv = new TLV(Constants.Tag_L_AllowAlwaysOpen, new byte[] {(byte)allowAlwaysOpen});
			buf.add(tlv);
		}
		if(allowLongTimeOpenedAlert>=0) {
			TLV tlv = new TLV(Constants.Tag_L_AllowLongTimeOpenedAlert, new byte[] {(byte)allowLongTimeOpenedAlert});
			buf.add(tlv);
		}
		if(workSector!=null) {
			TLV tlv = new TLV(Constants.Tag_L_WorkSector, workSector.getBytes());
			buf.add(tlv);
		}
		
		// The encoded bytes are read out before close() is called, because the buffer is not used
		// again after it is closed.
		byte[] res = buf.toArray();
		buf.close();
		return res;
	}
	
	
	public int getAreaID() {
		return areaID;
	}
	/**
	 * The setters do no range checks. The thresholds in toArray decide what is sent, so
	 * setAreaID(0) has the same effect as never setting the area.
	 */
	public void setAreaID(int areaID) {
		this.areaID = areaID;
	}
	public int getOpenDelay() {
		return openDelay;
	}
	/**
	 * setOpenDelay(0) or setPinRetry(0) also removes that field from the byte stream, because
	 * toArray requires a value above 0 for both.
	 */
	public void setOpenDelay(int openDelay) {
		this.openDelay = openDelay;
	}
	public String getPin() {
		return pin;
	}
	/**
	 * Passing null for any String field removes it from the byte stream; an empty string is still
	 * sent as a TLV with an empty value.
	 */
	public void setPin(String pin) {
		this.pin = pin;
	}
	public int getPinRetry() {
		return pinRetry;
	}
	public void setPinRetry(int pinRetry) {
		this.pinRetry = pinRetry;
	}
	public int getFingerCheckMode() {
		return fingerCheckMode;
	}
	public void setFingerCheckMode(int fingerCheckMode) {
		this.fingerCheckMode = fingerCheckMode;
	}
	public String getFingerCheckParam() {
		return fingerCheckParam;
	}
	public void setFingerCheckParam(String fingerCheckParam) {
		this.fingerCheckParam = fingerCheckParam;
	}
	public String getAllowedOpenMode() {
		return allowedOpenMode;
	}
	public void setAllowedOpenMode(String allowedOpenMode) {
		this.allowedOpenMode = allowedOpenMode;
	}
	public int getFireLink() {
		return fireLink;
	}
	public void setFireLink(int fireLink) {
		this.fireLink = fireLink;
	}
	public int getDefenceMode() {
		return defenceMode;
	}
	public void setDefenceMode(int defenceMode) {
		this.defenceMode = defenceMode;
	}
	public String getParamValue() {
		return paramValue;
	}
	public void setParamValue(String paramValue) {
		this.paramValue = paramValue;
	}
	public int getBuildingID() {
		return buildingID;
	}
	public void setBuildingID(int buildingID) {
		this.buildingID = buildingID;
	}
	public int getFloorID() {
		return floorID;
	}
	public void setFloorID(int floorID) {
		this.floorID = floorID;
	}
	public int getSoundMode() {
		return soundMode;
	}
	public void setSoundMode(int soundMode) {
		this.soundMode = soundMode;
	}
	public int getAllowAlwaysOpen() {
		return allowAlwaysOpen;
	}
	public void setAllowAlwaysOpen(int allowAlwaysOpen) {
		this.allowAlwaysOpen = allowAlwaysOpen;
	}
	public int getAllowLongTimeOpenedAlert() {
		return allowLongTimeOpenedAlert;
	}
	public void setAllowLongTimeOpenedAlert(int allowLongTimeOpenedAlert) {
		this.allowLongTimeOpenedAlert = allowLongTimeOpenedAlert;
	}
	public String getWorkSector() {
		return workSector;
	}
	public void setWorkSector(String workSector) {
		this.workSector = workSector;
	}


	/**
	 * Prints every field with its raw value, so unset fields appear as -1, 0 (areaID) or null
	 * rather than being left out.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("LockParameter [");
		sb.append("areaID=" + areaID);
		sb.append(", openDelay=" + openDelay);
		sb.append(", pin=" + pin);
		sb.append(", pinRetry=" + pinRetry);
		sb.append(", fingerCheckMode=" + fingerCheckMode);
		sb.append(", fingerCheckParam=" + fingerCheckParam);
		sb.append(", allowedOpenMode=" + allowedOpenMode);
		sb.append(", fireLink=" + fireLink);
		sb.append(", defenceMode=" + defenceMode);
		sb.append(", paramValue=" + paramValue);
		sb.append(", buildingID=" + buildingID);
		sb.append(", floorID=" + floorID);
		sb.append(", soundMode=" + soundMode);
		sb.append(", allowAlwaysOpen=" + allowAlwaysOpen);
		sb.append(", allowLongTimeOpenedAlert=" + allowLongTimeOpenedAlert);
		sb.append(", workSector=" + workSector);
		sb.append("]");
		return sb.toString();
	}


	/**
	 * Looks up each child element by tag name and passes its trimmed text to the matching setter;
	 * numeric tags go through Integer.parseInt. Any exception stops the parse and returns "fromXml
	 * error: " followed by the message. For example, an empty or non-numeric tag throws a
	 * NumberFormatException. Fields assigned before the failing tag keep their new values.
	 */
	@Override
	public String fromXml(Element root) {
		try {
        	Element element = XmlUtils.findElementByTag(root, "areaID");
        	if(element!=null) {
        		// Trimming lets padded content such as " 5 " parse as 5 instead of throwing.
        		setAreaID(Integer.parseInt(element.getTextContent().trim()));
        	}
        	element = XmlUtils.findElementByTag(root, "openDelay");
        	if(element!=null) {
        		setOpenDelay(Integer.parseInt(element.getTextContent().trim()));
        	}
        	element = XmlUtils.findElementByTag(root, "pin");
        	if(element!=null) {
        		setPin(element.getTextContent().trim());
        	}
        	element = XmlUtils.findElementByTag(root, "pinRetry");
        	if(element!=null) {
        		setPinRetry(Integer.parseInt(element.getTextContent().trim()));
        	}
        	element = XmlUtils.findElementByTag(root, "fingerCheckMode");
        	if(element!=null) {
        		setFingerCheckMode(Integer.parseInt(element.getTextContent().trim()));
        	}
        	element = XmlUtils.findElementByTag(root, "fingerCheckParam");
        	if(element!=null) {
        		setFingerCheckParam(element.getTextContent().trim());
        	}
        	element = XmlUtils.findElementByTag(root, "allowedOpenMode");
        	if(element!=null) {
        		setAllowedOpenMode(element.getTextContent().trim());
        	}
        	element = XmlUtils.findElementByTag(root, "fireLink");
        	if(element!=null) {
        		setFireLink(Integer.parseInt(element.getTextContent().trim()));
        	}
        	element = XmlUtils.findElementByTag(root, "defenceMode");
        	if(element!=null) {
        		setDefenceMode(Integer.parseInt(element.getTextContent().trim()));
        	}
        	element = XmlUtils.findElementByTag(root, "paramValue");
        	if(element!=null) {
        		setParamValue(element.getTextContent().trim());
        	}
        	element = XmlUtils.findElementByTag(root, "buildingID");
        	if(element!=null) {
        		setBuildingID(Integer.parseInt(element.getTextContent().trim()));
        	}
        	element = XmlUtils.findElementByTag(root, "floorID");
        	if(element!=null) {
        		setFloorID(Integer.parseInt(element.getTextContent().trim()));
        	}
        	element = XmlUtils.findElementByTag(root, "soundMode");
        	if(element!=null) {
        		setSoundMode(Integer.parseInt(element.getTextContent().trim()));
        	}
        	element = XmlUtils.findElementByTag(root, "allowAlwaysOpen");
        	if(element!=null) {
        		setAllowAlwaysOpen(Integer.parseInt(element.getTextContent().trim()));
        	}
        	element = XmlUtils.findElementByTag(root, "allowLongTimeOpenedAlert");
        	if(element!=null) {
        		setAllowLongTimeOpenedAlert(Integer.parseInt(element.getTextContent().trim()));
        	}
        	element = XmlUtils.findElementByTag(root, "workSector");
        	if(element!=null) {
        		setWorkSector(element.getTextContent().trim());
        	}
        	
        	// "ok" is returned only when every tag that was found has been parsed and stored.
        	return "ok";
		}
		catch(Exception err) {
			return "fromXml error: " + err.getMessage();
		}
	}
}
