/*
 * Holds the values a device returned for a read-data request, keyed by tag byte, and decodes known
 * tags into strings, a list of DeviceSetupInfo or a DeviceParameter. The map starts empty in the
 * constructor and is filled by callers through getDataMap. The getters that decode look up their
 * tag and return null when the value is absent or empty. Setup and parameter values are themselves
 * TLV-encoded, so they are parsed again into nested TLVs before their fields are read.
 */
package com.eg.intf3.msg;

import com.eg.intf3.datapkg.Constants;
import com.eg.intf3.datapkg.TLV;
import com.eg.intf3.security.ByteUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReadDataResult implements Serializable {
	private static final long serialVersionUID = -7167383418846842424L;
	
	private String ctrlUUID;
	private int deviceCode;
	/**
	 * Keyed by boxed tag bytes; getValue boxes its byte argument so it matches these keys.
	 */
	private Map<Byte,byte[]> dataMap;
	
	public ReadDataResult(String ctrlUUID,int deviceCode){
		this.ctrlUUID = ctrlUUID;
		this.deviceCode = deviceCode;
		dataMap = new HashMap<Byte,byte[]>();
	}
	
	public Map<Byte,byte[]> getDataMap(){
		// Returns the live map, not a copy, so callers store results by putting into it.
		return this.dataMap;
	}
	
	public byte[] getValue(byte tag){
		return dataMap.get(tag);
	}
	
	/**
	 * IMSI
	 * @return
	 */
	public String getIMSI(){
		byte[] datas = dataMap.get(Constants.Tag_M_IMSI);
		if(ByteUtils.isEmpty(datas)) return null;
		
		// Decoded with the platform default charset.
		return new String(datas);
	}
	
	/**
	 * 门禁连接状态
	 * @return
	 */
	public byte[] getDoorComState(){
		// Returned as stored, possibly null, without the empty check the string getters apply.
		return dataMap.get(Constants.Tag_M_DoorComState);
	}
	
	/**
	 * 当前版本参数
	 * @return
	 */
	public String getParamValue(){
		byte[] datas = dataMap.get(Constants.Tag_M_paramValue);
		if(ByteUtils.isEmpty(datas)) return null;
		
		return new String(datas);
	}
	
	/**
	 * 获取下级设备关联配置
	 * @return
	 */
	public List<DeviceSetupInfo> getSetupInfos(){
		byte[] datas = dataMap.get(Constants.Tag_D_setup);
		// Absent or empty data gives null, while data that parses into no TLVs gives an empty
		// list, so callers can tell the two apart.
		if(ByteUtils.isEmpty(datas)) return null;
		
		List<DeviceSetupInfo> infos = new ArrayList<DeviceSetupInfo>();
		List<TLV> tlv_d_setups = TLV.convertArrayToTLVList(datas);
		if(ByteUtils.isEmpty(tlv_d_setups)) return infos;
		
		for(TLV tlv_d_setup : tlv_d_setups){
			// Each outer TLV holds one device's fields as nested TLVs.
			List<TLV> standTlvs = TLV.convertArrayToTLVList(tlv_d_setup.getValue());
				
			if(ByteUtils.isEmpty(standTlvs)) continue;

			DeviceSetupInfo info = new DeviceSetupInfo();
			
			// Code, type, address and COM port are all required; if any one is missing the whole
			// entry is skipped, so a device lacking only its COM port does not appear in the list.
			TLV t_standDeviceCode = TLV.findTLVByTag(standTlvs, Constants.Tag_D_code);
			if(t_standDeviceCode == null) continue;
			info.setDeviceCode(ByteUtils.getIntFromArray(t_standDeviceCode.getValue()));
			
			TLV t_standDeviceType = TLV.findTLVByTag(standTlvs, Constants.Tag_D_type);
			if(t_standDeviceType == null) continue;
			info.setDeviceType(ByteUtils.getIntFromArray(t_standDeviceType.getValue()));
			
			TLV t_standCode = TLV.findTLVByTag(standTlvs, Constants.Tag_D_address);
			if(t_standCode == null) continue;
			info.setAddr(new String(t_standCode.getValue()));
			
			TLV t_comPort = TLV.findTLVByTag(standTlvs, Constants.Tag_D_ComPort);
			if(t_comPort == null) continue;
			info.setComPort(ByteUtils.getIntFromArray(t_comPort.getValue()));
			
			infos.add(info);
		}
		
		return infos;
	}
	
	/**
	 * 获取设备参数实例
	 * @return deviceCode=0，返回 ControllerParameter ;deviceCode=1，返回 LockParameter
	 */
	public DeviceParameter getDeviceParameter(){
		byte[] datas = dataMap.get(Constants.Tag_D_parameter);
		if(ByteUtils.isEmpty(datas)) return null;
		
		List<TLV> tlvs = TLV.convertArrayToTLVList(datas);
		if(ByteUtils.isEmpty(tlvs)) return null;
		
		// The kind of parameter is chosen by this result's deviceCode: 0 decodes controller
		// fields, 1 decodes lock fields, and any other code returns null.
		if(deviceCode == 0){
			ControllerParameter param = new ControllerParameter();
			// Each field is optional; a missing tag leaves the parameter's default value in place.
			TLV t_matchCode = TLV.findTLVByTag(tlvs, Constants.Tag_D_matchCode);
			if(t_matchCode != null) param.setMatchCode(new String(t_matchCode.getValue()));
			TLV t_RefresInterval = TLV.findTLVByTag(tlvs, Constants.Tag_D_refreshInterval);
			if(t_RefresInterval != null) param.setRefreshInterval(ByteUtils.getIntFromArray(t_RefresInterval.getValue()));
			TLV t_SeverURL = TLV.findTLVByTag(tlvs, Constants.Tag_M_serverURL);
			if(t_SeverURL != null) param.setServerURL(new String(t_SeverURL.getValue()));
			TLV t_SourceMSISDN = TLV.findTLVByTag(tlvs, Constants.Tag_M_sourceMsisdn);
			if(t_SourceMSISDN != null) param.setSourceMsisdn(new String(t_SourceMSISDN.getValue()));
			TLV t_BusyTime = TLV.findTLVByTag(tlvs, Constants.Tag_M_busyTime);
			if(t_BusyTime != null) param.setBusyTime(new String(t_BusyTime.getValue()));
			TLV t_CUSTOM_PARAM = TLV.findTLVByTag(tlvs, Constants.Tag_M_customParam);
			if(t_CUSTOM_PARAM != null) param.setCustomParam(new String(t_CUSTOM_PARAM.getValue()));
			
			return param;
		}
		if(deviceCode == 1){
			LockParameter param = new LockParameter();
			TLV t_areaID = TLV.findTLVByTag(tlvs, Constants.Tag_L_areaID);
			if(t_areaID != null) param.setAreaID(ByteUtils.getIntFromArray(t_areaID.getValue()));
			TLV t_openDelay = TLV.findTLVByTag(tlvs, Constants.Tag_L_openDelay);
			if(t_openDelay != null) param.setOpenDelay(ByteUtils.getIntFromArray(t_openDelay.getValue()));
			TLV t_pinErrorTimes = TLV.findTLVByTag(tlvs, Constants.Tag_L_PINRetry);
			if(t_pinErrorTimes != null) param.setPinRetry(ByteUtils.getIntFromArray(t_pinErrorTimes.getValue()));
			TLV t_fingerDetectMode = TLV.findTLVByTag(tlvs, Constants.Tag_L_fingerCheckMode);
			if(t_fingerDetectMode != null) param.setFingerCheckMode(ByteUtils.getIntFromArray(t_fingerDetectMode.getValue()));
			TLV t_fingerDetectParam = TLV.findTLVByTag(tlvs, Constants.Tag_L_fingerCheckParam);
			if(t_fingerDetectParam != null) param.setFingerCheckParam(new String(t_fingerDetectParam.getValue()));
			TLV t_AllowedOpenMode = TLV.findTLVByTag(tlvs, Constants.Tag_L_allowedOpenMode);
			if(t_AllowedOpenMode != null) param.setAllowedOpenMode(new String(t_AllowedOpenMode.getValue()));
			TLV t_fireLink = TLV.findTLVByTag(tlvs, Constants.Tag_L_fireLink);
			if(t_fireLink != null) param.setFireLink(ByteUtils.getIntFromArray(t_fireLink.getValue()));
			TLV t_DefenceMode = TLV.findTLVByTag(tlvs, Constants.Tag_L_defenceMode);
			if(t_DefenceMode != null) param.setDefenceMode(ByteUtils.getIntFromArray(t_DefenceMode.getValue()));
			// The same Tag_M_paramValue that getParamValue reads from the top-level map is read
			// here from the nested TLVs.
			TLV t_ParameterVerNo = TLV.findTLVByTag(tlvs, Constants.Tag_M_paramValue);
			if(t_ParameterVerNo != null) param.setParamValue(new String(t_ParameterVerNo.getValue()));
			
			TLV t_BuildingID = TLV.findTLVByTag(tlvs, Constants.Tag_L_buildingID);
			if(t_BuildingID != null) param.setBuildingID(ByteUtils.getIntFromArray(t_BuildingID.getValue()));
			
			TLV t_FloorID = TLV.findTLVByTag(tlvs, Constants.Tag_L_floorID);
			if(t_FloorID != null) param.setFloorID(ByteUtils.getIntFromArray(t_FloorID.getValue()));
			
			TLV t_SoundMode = TLV.findTLVByTag(tlvs, Constants.Tag_L_SoundModeID);
			if(t_SoundMode != null) param.setSoundMode(ByteUtils.getIntFromArray(t_SoundMode.getValue()));
			
			TLV t_allowAlwaysOpen = TLV.findTLVByTag(tlvs, Constants.Tag_L_AllowAlwaysOpen);
			if(t_allowAlwaysOpen != null) param.setAllowAlwaysOpen(ByteUtils.getIntFromArray(t_allowAlwaysOpen.getValue()));
			
			TLV t_allowLongTimeOpenedAlert = TLV.findTLVByTag(tlvs, Constants.Tag_L_AllowLongTimeOpenedAlert);
			if(t_allowLongTimeOpenedAlert != null) param.setAllowLongTimeOpenedAlert(ByteUtils.getIntFromArray(t_allowLongTimeOpenedAlert.getValue()));
			
			TLV t_workSector = TLV.findTLVByTag(tlvs, Constants.Tag_L_WorkSector);
			if(t_workSector != null) param.setWorkSector(new String(t_workSector.getValue()));
			
			return param;
			
			
		}
		
		
		return null;
	}

	public String getCtrlUUID() {
		return ctrlUUID;
	}

	public int getDeviceCode() {
		return deviceCode;
	}
	
	
	
}
