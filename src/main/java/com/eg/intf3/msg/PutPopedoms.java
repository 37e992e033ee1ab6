/*
 * Builds the request that writes a list of Popedom entries to a device, filled either through
 * constructors and addPopedom or from an XML element, and turns it into packet bytes. Entries go
 * into a list that is created on first add. gnrSubPopedoms splits a long list into several
 * messages of at most MAX_Popedom_SET_COUNT entries each, copying the routing and session settings
 * to each part, before each part is serialized by toArray. A message holding exactly one entry
 * flagged as just-time is treated as a time-sync request, and toString reports it that way instead
 * of listing entries.
 */
package com.eg.intf3.msg;

import com.eg.intf3.datapkg.Constants;
import com.eg.intf3.datapkg.Forward;
import com.eg.intf3.datapkg.Packet;
import com.eg.intf3.datapkg.TLV;
import com.eg.intf3.security.ByteUtils;
import com.eg.intf3.security.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * 设置人员权限
 *
 */
public class PutPopedoms extends DeviceMsg {
	private static final long serialVersionUID = 2491520370479214712L;

	/** 每条设置行数的默认最大值 **/
	public static int MAX_Popedom_SET_COUNT = 20;
	
	/**
	 * Stays null until the first addPopedom, so every reader checks for null first.
	 */
	private List<Popedom> popedomList;
	
	public PutPopedoms(){
	}
	
	public PutPopedoms(String ctrlUUID,int deviceCode){
		super(deviceCode, ctrlUUID);
	}
	
	/**
	 * 返回同步的时间的消息对象
	 * @param ctrlUUID
	 * @param deviceCode
	 * @param justTime
	 */
	public PutPopedoms(String ctrlUUID,int deviceCode,boolean justTime){
		super(deviceCode, ctrlUUID);
		// The single entry built here carries the justTime flag that isJustTime later looks for.
		Popedom popedom = new Popedom(justTime);
		addPopedom(popedom);
	}
	
	/**
	 * 是否仅同步时间
	 * @return
	 */
	public boolean isJustTime(){
		if(popedomList != null){
			// True only for a list of exactly one entry flagged just-time; two such entries, or
			// one among others, count as a normal update.
			if(popedomList.size() == 1 && popedomList.get(0).isJustTime()) return true;
		}
		
		return false;
	}
	
	/**
	 * 返回权限条数，列表为空时返回0
	 * @return
	 */
	public int sizePopedom(){
		if(popedomList == null) return 0;
		
		return popedomList.size();
	}
	
	public List<Popedom> getPopedomList() {
		return popedomList;
	}

	public boolean addPopedom(Popedom popedom){
		if(popedomList == null){
			this.popedomList = new ArrayList<Popedom>();
		}
		return this.popedomList.add(popedom);
	}
	
	/**
	 * 把Popedoms按行数分成多个Popedoms，生成返回的消息集合
	 * @return 如果无需拆分，返回的消息集合就是自己。
	 */
	public List<PutPopedoms> gnrSubPopedoms(){
		List<PutPopedoms> putPopedomsList = new ArrayList<PutPopedoms>();
		// With the default of 20, a null list or a list of 20 or fewer returns a one-element list
		// holding this same object, not a copy.
		if(popedomList == null || popedomList.size() <= PutPopedoms.MAX_Popedom_SET_COUNT){
			putPopedomsList.add(this);
			return putPopedomsList;
		}
		
		PutPopedoms tmpPP = null;
		// Entries are taken from the front of this message's own list, so afterwards this object
		// holds an empty list and only the returned parts carry entries; e.g. 45 entries with a
		// limit of 20 give parts of 20, 20 and 5, in the original order.
		while(popedomList.size() > 0){
			if(tmpPP == null){
				// Each new part copies ctrlUUID, deviceCode, session id, package id, user db
				// fields, custom info and the listener, so each part is set up like the whole
				// message.
				tmpPP = new PutPopedoms(this.getCtrlUUID(),this.getDeviceCode());
				tmpPP.setAppSessionId(this.getAppSessionId());
				tmpPP.setAppPkgId(this.getAppPkgId());
				tmpPP.setUserDbId(this.getUserDbId());
				tmpPP.setUserDbInfo(this.getUserDbInfo());
				tmpPP.setCustomInfo(this.getCustomInfo());
				tmpPP.setTaskStateChangeListner(this.getTaskStateChangeListner());
			}
			tmpPP.addPopedom(this.popedomList.remove(0));
			// A part is closed as soon as it reaches the limit; whatever is left in tmpPP after
			// the loop becomes the last, shorter part.
			if(tmpPP.sizePopedom() == PutPopedoms.MAX_Popedom_SET_COUNT){
				putPopedomsList.add(tmpPP);
				tmpPP = null;
			}
		}
		
		if(tmpPP != null && tmpPP.sizePopedom() > 0){
			putPopedomsList.add(tmpPP);
		}
		
		return putPopedomsList;
	}
	
	@Override
	public byte[] toArray() {
		// Here the request is wrapped in a Forward built from task id and device code instead of
		// being added to the packet directly.
		Forward userData = new Forward(this.getTaskID(),this.getDeviceCode());
		
		// The first TLV names the request type; entries follow in list order, one Popedom TLV
		// each.
		TLV tlv_usCode = new TLV(Constants.Tag_M_request,new byte[]{Constants.Keyword_Put_Popedom});
		userData.addUserData(tlv_usCode);
		
		if(popedomList != null && popedomList.size() > 0){
			for(Popedom popedom : this.popedomList){
				userData.addUserData(new TLV(Constants.Tag_L_popedom,popedom.toArray()));
			}
		}

		// Each call builds a new packet and stores its bytes with setRawArray, so the raw array
		// matches the latest serialization.
		this.packet = new Packet();
		this.packet.setForward(userData);
		
		byte[] rt = this.packet.toArray();
		this.setRawArray(rt);
		return rt;
	}
	
	@Override
	public String toString() {
		StringBuilder ret = new StringBuilder();
		
		ret.append("PutPopedoms [");
		ret.append("ctrlUUID=" + ctrlUUID);
		ret.append(", taskID=" + this.taskID);
		ret.append(", deviceCode=" + this.deviceCode );
		ret.append(", deviceType=" + this.getDeviceTypeShow());
		
		if(isJustTime()){
			ret.append(", isJustTime=true");
		}else{
		
			// Entries are numbered from 1 in the output.
			if(!ByteUtils.isEmpty(popedomList)){
				
				ret.append(", popedomSize="+popedomList.size());
				int seq = 1;
				for(Popedom popedom : popedomList){
					ret.append(", Popedom"+(seq++)+"="+popedom.toString());
				}
				
			}
			
		}
		ret.append("]");
		
		return ret.toString();
	}

	@Override
	public String fromXml(Element root) {
		// Failures come back as a message string instead of an exception; "ok" means success.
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
			// A non-numeric deviceCode throws NumberFormatException, which is caught below and
			// returned as "fromXml error: ...".
			this.setDeviceCode(Integer.parseInt(ele_deviceCode.getTextContent().trim()));
			
			
			// At least one popedom element is needed; the first entry whose own fromXml does not
			// return "ok" stops parsing and its message is returned, while entries parsed before
			// it stay in the list.
			List<Element> pwdElmList = XmlUtils.findElementsByTag(root, "popedom");
			if(pwdElmList.size() == 0){
				return "Lack of necessary Element: popedom";
			}
			for(Element pwdElm : pwdElmList){
				Popedom popedom = new Popedom();
				String result = popedom.fromXml(pwdElm);
				if(!result.equals("ok")){
					return result;
				}
				this.addPopedom(popedom);
			}
			
			return "ok";
		} catch (Exception e) {
			return "fromXml error: "+e.getMessage();
		} 
	}

}
