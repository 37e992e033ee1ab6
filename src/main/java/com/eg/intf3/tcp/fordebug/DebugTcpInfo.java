package com.eg.intf3.tcp.fordebug;

/**
 * Fit For Telnet Input Output
 */
public class DebugTcpInfo {
	private String information;
	private String from;
	private String to;
	private String type;
	
	private String ctrlUUID;

	public DebugTcpInfo(String information, String from, String to,String type) {
		this.information = information;
		this.from = from;
		this.to = to;
		this.type = type;
	}
	
	public DebugTcpInfo(String information, String from, String to,String type,String ctrlUUID) {
		this.information = information;
		this.from = from;
		this.to = to;
		this.type = type;
		this.ctrlUUID = ctrlUUID;
	}
	
	public String getSendString() {
		String msgInfo = ">";
		if (from != null && to != null) {
			msgInfo += (from + "->" + to + ": ");
		}
		if (this.type != null) {
			msgInfo += ("[" + this.type + "]: ");
		}
		if(this.ctrlUUID != null) {
			msgInfo += ("[ctrlUUID=" +this.ctrlUUID +"]: ");
		}
		msgInfo += information;
		return (msgInfo +"\r\n>");
	}

	/**
	 * @return the information
	 */
	public String getInformation() {
		return information;
	}

	/**
	 * @param information
	 *            the information to set
	 */
	public void setInformation(String information) {
		this.information = information;
	}

	/**
	 * @return the from
	 */
	public String getFrom() {
		return from;
	}

	/**
	 * @param from
	 *            the from to set
	 */
	public void setFrom(String from) {
		this.from = from;
	}

	/**
	 * @return the to
	 */
	public String getTo() {
		return to;
	}

	/**
	 * @param to
	 *            the to to set
	 */
	public void setTo(String to) {
		this.to = to;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}
	
	public String getCtrlUUID() {
		return ctrlUUID;
	}

	public void setCtrlUUID(String ctrlUUID) {
		this.ctrlUUID = ctrlUUID;
	}

	@Override
	public String toString() {
		return getSendString();
	}

}
