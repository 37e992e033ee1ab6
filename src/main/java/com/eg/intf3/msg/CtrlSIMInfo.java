/*
 * Cell number and IMSI for a controller's SIM; it has no byte encoding, so toArray and therefore
 * getArray yield null.
 */
package com.eg.intf3.msg;

public class CtrlSIMInfo extends BasicMsg {
	private static final long serialVersionUID = 4808007295084310922L;

	private String cellNo;
	private String imsi;

	public CtrlSIMInfo() {
		super();
	}

	public CtrlSIMInfo(String ctrlUUID, String cellNo) {
		super(ctrlUUID);
		this.cellNo = cellNo;
	}

	public String getCellNo() {
		return cellNo;
	}

	public void setCellNo(String cellNo) {
		this.cellNo = cellNo;
	}

	public String getImsi() {
		return imsi;
	}

	public void setImsi(String imsi) {
		this.imsi = imsi;
	}
	
	@Override
	public void fromArray(byte[] buf) {
	}
	
	@Override
	public byte[] toArray() {
		return null;
	}



	/**
	 * Replaces the parent rule instead of extending it: only a non-empty cellNo is required, so an
	 * empty ctrlUUID still passes.
	 */
	@Override
	public boolean isValid() {
		if (cellNo != null && !cellNo.equals("") ) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("CtrlSIMInfo [");
		builder.append("ctrlUUID=" + ctrlUUID);
		builder.append(", taskID=" + taskID);
		builder.append(", cellNo=" + cellNo);
		builder.append(", imsi=" + imsi);
		builder.append("]");
		return builder.toString();
	}

}
