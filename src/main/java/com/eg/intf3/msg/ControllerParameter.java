/*
 * Controller settings that are filled from XML and serialized to a TLV byte sequence. fromXml
 * reads each optional tag into its field, and toArray then emits one TLV per field that is set, in
 * a fixed order: match code, refresh interval, server URL, sourceMsisdn, busy time, custom
 * parameter. Unset fields are left out of the encoding.
 */
package com.eg.intf3.msg;

import com.eg.intf3.datapkg.Constants;
import com.eg.intf3.datapkg.TLV;
import com.eg.intf3.security.ByteBuffer;
import com.eg.intf3.security.ByteUtils;
import com.eg.intf3.security.ToCtrlAndCardSystemKeyGnr;
import com.eg.intf3.security.XmlUtils;

import org.w3c.dom.Element;

public class ControllerParameter extends DeviceParameter {
	private static final long serialVersionUID = 82454551011873101L;
	private String matchCode;
	/**
	 * Zero means not set: toArray writes it only when greater than 0, so zero or negative values
	 * are never encoded.
	 */
	private int refreshInterval=0;
	private String serverURL;
	private String sourceMsisdn;
	private String busyTime;
	private String customParam; // 用户自定义参数

	@Override
	public byte[] toArray() {
		ByteBuffer paramBuffer = new ByteBuffer();
		if (matchCode != null) {
			// The match code is not sent as given; its bytes come from
			// ToCtrlAndCardSystemKeyGnr.getToCtrlMatchCode().
			ToCtrlAndCardSystemKeyGnr matchCodeGnr = new ToCtrlAndCardSystemKeyGnr(matchCode);
			TLV matchCodetlv = new TLV(Constants.Tag_D_matchCode, matchCodeGnr.getToCtrlMatchCode().getBytes());
			paramBuffer.add(matchCodetlv);
		}
		if (refreshInterval > 0) {
			// Widened to long and written as a 4-byte field.
			TLV tlvRefreshInterval = new TLV(Constants.Tag_D_refreshInterval, ByteUtils.getArrayFromLong(refreshInterval, 4));
			paramBuffer.add(tlvRefreshInterval);
		}
		if (serverURL != null) {
			// String.getBytes() here and below uses the platform default charset, so the encoding
			// of non-ASCII text depends on the JVM's setting.
			TLV tlvServerURL = new TLV(Constants.Tag_M_serverURL, serverURL.getBytes());
			paramBuffer.add(tlvServerURL);
		}
		if (sourceMsisdn != null) {
			TLV tlvSourceMsisdn = new TLV(Constants.Tag_M_sourceMsisdn, sourceMsisdn.getBytes());
			paramBuffer.add(tlvSourceMsisdn);
		}
		if (busyTime != null) {
			TLV tlvBusyTime = new TLV(Constants.Tag_M_busyTime, busyTime.getBytes());
			paramBuffer.add(tlvBusyTime);
		}
		if (customParam != null) {
			TLV tlvCustomParam = new TLV(Constants.Tag_M_customParam, customParam.getBytes());
			paramBuffer.add(tlvCustomParam);
		}
		// The bytes are taken before close, while the buffer is still open.
		byte[] bufArray = paramBuffer.toArray();
		paramBuffer.close();

		return bufArray;
	}

	public String getMatchCode() {
		return matchCode;
	}

	public void setMatchCode(String matchCode) {
		this.matchCode = matchCode;
	}

	public int getRefreshInterval() {
		return refreshInterval;
	}

	public void setRefreshInterval(int refreshInterval) {
		this.refreshInterval = refreshInterval;
	}

	public String getServerURL() {
		return serverURL;
	}

	public void setServerURL(String serverURL) {
		this.serverURL = serverURL;
	}

	public String getSourceMsisdn() {
		return sourceMsisdn;
	}

	public void setSourceMsisdn(String sourceMsisdn) {
		this.sourceMsisdn = sourceMsisdn;
	}

	public String getBusyTime() {
		return busyTime;
	}

	public void setBusyTime(String busyTime) {
		this.busyTime = busyTime;
	}

	public String getCustomParam() {
		return customParam;
	}

	public void setCustomParam(String customParam) {
		this.customParam = customParam;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ControllerParameter [");
		builder.append("matchCode=" + matchCode);
		builder.append(", refreshInterval=" + refreshInterval);
		builder.append(", serverURL=" + serverURL);
		builder.append(", sourceMsisdn=" + sourceMsisdn);
		builder.append(", busyTime=" + busyTime);
		builder.append(", customParam=" + customParam);
		builder.append("]");
		return builder.toString();
	}

	@Override
	public String fromXml(Element root) {
		// Each tag is optional: a missing element leaves its field unchanged. Any exception, such
		// as a non-numeric refreshInterval raising NumberFormatException, returns "fromXml error:
		// ..." while fields set above it, like matchCode, keep their new values.
		try {
			Element elm;

			elm = XmlUtils.findElementByTag(root, "matchCode");
			if (elm != null)
				setMatchCode(elm.getTextContent().trim());

			elm = XmlUtils.findElementByTag(root, "refreshInterval");
			if (elm != null)
				setRefreshInterval(Integer.parseInt(elm.getTextContent().trim()));

			elm = XmlUtils.findElementByTag(root, "serverURL");
			if (elm != null)
				setServerURL(elm.getTextContent().trim());

			elm = XmlUtils.findElementByTag(root, "sourceMsisdn");
			if (elm != null)
				setSourceMsisdn(elm.getTextContent().trim());

			elm = XmlUtils.findElementByTag(root, "busyTime");
			if (elm != null)
				setBusyTime(elm.getTextContent().trim());

			elm = XmlUtils.findElementByTag(root, "customParam");
			if (elm != null)
				setCustomParam(elm.getTextContent().trim());

			return "ok";
		} catch (Exception e) {
			return "fromXml error: " + e.getMessage();
		}
	}

}
