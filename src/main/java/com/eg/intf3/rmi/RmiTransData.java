/*
 * Carries one payload between modules as the serializable argument of IRmiOper.trans, together
 * with an identifier, the sender's IP and port, and a flag for queuing on failure.
 * RmiService.gnrRmiTransData fills in the sender from the local endpoint, and transTo reads reSend
 * to decide whether a failed send is kept for a later retry.
 */
package com.eg.intf3.rmi;

import com.eg.intf3.security.ByteUtils;

import java.io.Serializable;

/**
 * 
 * RMI数据传输包，在模块间传递
 * 
 */
public class RmiTransData implements Serializable {

	private static final long serialVersionUID = -8880875351859151991L;

	private String dataUUID; // 每个RmiTransData的唯一标识
	private byte[] data; // 数据
	private String fromIp; // 来自哪个模块的ip
	private int fromPort; // 来自哪个模块的端口

	/**
	 * False unless the five-argument constructor or setReSend sets it; when true, a failed transTo
	 * keeps this object in that endpoint's resend queue.
	 */
	private boolean reSend = false; // 发送失败后是否允许重发

	public RmiTransData() {
	}

	public RmiTransData(String dataUUID, byte[] data, String fromIp, int fromPort) {
		this.dataUUID = dataUUID;
		this.data = data;
		this.fromIp = fromIp;
		this.fromPort = fromPort;
		this.reSend = false;
	}

	public RmiTransData(String dataUUID, byte[] data, String fromIp, int fromPort, boolean reSend) {
		this(dataUUID, data, fromIp, fromPort);
		this.reSend = reSend;
	}

	public String getDataUUID() {
		return dataUUID;
	}

	public void setDataUUID(String dataUUID) {
		this.dataUUID = dataUUID;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public String getFromIp() {
		return fromIp;
	}

	public void setFromIp(String fromIp) {
		this.fromIp = fromIp;
	}

	public int getFromPort() {
		return fromPort;
	}

	public void setFromPort(int fromPort) {
		this.fromPort = fromPort;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("RmiTransData [");
		builder.append("from=rmi://" + fromIp + ":" + fromPort + "/IRmiOper");
		builder.append(",dataUUID=" + dataUUID);
		builder.append(",reSend=" + reSend);
		builder.append(",data=" + ByteUtils.byteArrayToHex(data));
		builder.append("]");
		return builder.toString();
	}

	public boolean isReSend() {
		return reSend;
	}

	public void setReSend(boolean reSend) {
		this.reSend = reSend;
	}

}
