/*
 * Decodes an uploaded device message into open and alert records, doing all the work in the
 * constructor. The raw bytes are split into TLVs, and the device code, secure head and secure data
 * are each looked up by tag. The head's first byte selects the cipher, the key number and whether
 * a CRC is used, and it decides whether a padding byte and a two-byte CRC follow. The secure data
 * is then decrypted, trimmed by the padding, checked against the CRC and split into TLVs that
 * become records. Parsing stops at the first missing or invalid part, so later fields keep their
 * defaults or stay null.
 */
package com.eg.intf3.msg;

import com.eg.intf3.datapkg.Constants;
import com.eg.intf3.datapkg.TLV;
import com.eg.intf3.security.ByteBuffer;
import com.eg.intf3.security.ByteUtils;
import com.eg.intf3.security.CrcUtils;
import com.eg.intf3.security.Des2Utils;
import com.eg.intf3.security.KeyIVManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * 记录上送
 */
public class UploadRecord extends DeviceMsg {

	private static final long serialVersionUID = -5208145811101678132L;

	private byte[] rawData;

	/**
	 * Both lists stay null unless the secure data holds at least one item with the matching tag.
	 */
	private List<UploadOpenRecord> openRecordList;
	private List<UploadAlertRecord> alertRecordList;

	/**
	 * Set from the first byte of the secure head. 0 means the secure data is not encrypted, 1, 2
	 * and 5 select the cipher used by parse, and any other value stops parsing.
	 */
	private int headSPIEncodeMethod;
	private int headSPIKeyNumber;
	private boolean headSPIUseCRC16;
	/**
	 * Number of bytes cut from the end of the decrypted data; it is read only when the encode
	 * method is non-zero.
	 */
	private int padding;
	/**
	 * Expected CRC of the plain secure data; it is compared only when headSPIUseCRC16 is set.
	 */
	private short crc16;
	private List<TLV> headExtension;

	private List<TLV> secureData;

	public UploadRecord(String ctrlUUID, byte[] rawData) {
		setCtrlUUID(ctrlUUID);
		this.rawData = rawData;
		// parse runs here, so the object is fully or partly decoded as soon as it is constructed.
		parse();
	}

	private void parseSPIByte(byte spiByte) {
		// The movePos results for positions 2, 1 and 0 are joined in that order into a string that
		// parseBinary turns into the encode method; positions 4 and 3 give the key number the same
		// way.
		String spiString = "" + ByteUtils.movePos(spiByte, 2) + ByteUtils.movePos(spiByte, 1) + ByteUtils.movePos(spiByte, 0);
		headSPIEncodeMethod = ByteUtils.b2i(ByteUtils.parseBinary(spiString));
		spiString = "" + ByteUtils.movePos(spiByte, 4) + ByteUtils.movePos(spiByte, 3);
		headSPIKeyNumber = ByteUtils.b2i(ByteUtils.parseBinary(spiString));
		// A movePos result of 1 at position 5 turns on the CRC check.
		if (ByteUtils.movePos(spiByte, 5) == 1) {
			headSPIUseCRC16 = true;
		} else {
			headSPIUseCRC16 = false;
		}
	}

	private void parse() {
		// Input shorter than three bytes is ignored and leaves every field at its default.
		if (rawData == null || rawData.length < 3) {
			return;
		}

		List<TLV> rawTLVs = TLV.convertArrayToTLVList(rawData);
		if (ByteUtils.isEmpty(rawTLVs)) {
			return;
		}

		TLV tlv = TLV.findTLVByTag(rawTLVs, Constants.Tag_D_code);
		if (tlv == null || !tlv.isValidValueLen(4)) {
			return;
		}
		// The device code is set before any records are built, because each record receives it.
		int deviceCode = ByteUtils.getIntFromArray(tlv.getValue());
		this.setDeviceCode(deviceCode);

		tlv = TLV.findTLVByTag(rawTLVs, Constants.Tag_M_secureHead);
		if (tlv == null || ByteUtils.isEmpty(tlv.getValue())) {
			return;
		}

		// The head is consumed front to back: the SPI byte, an optional padding byte, an optional
		// CRC, then any remaining bytes as extension TLVs.
		Queue<Byte> queue = new LinkedList<Byte>();
		for (int i = 0; i < tlv.getValue().length; i++) {
			queue.offer(tlv.getValue()[i]);
		}
		// headSPI
		parseSPIByte(queue.poll());
		// Checks that the optional fields fit before polling them, since polling an empty queue
		// returns null and unboxing it would throw. For example, with encode method 1 and CRC on,
		// at least 3 bytes must follow the SPI byte.
		if (queue.size() < (headSPIEncodeMethod != 0 ? 1 : 0) + (headSPIUseCRC16 ? 2 : 0)) { // head too short
			return;
		}
		if (headSPIEncodeMethod != 0) {
			// padding
			padding = ByteUtils.b2i(queue.poll());
		}
		// Array initializer elements are evaluated left to right, so the first byte polled is the
		// first byte passed to getShortFromArray.
		if (headSPIUseCRC16) {
			// crc16
			crc16 = ByteUtils.getShortFromArray(new byte[] { queue.poll(), queue.poll() });
		}
		if (!queue.isEmpty()) {
			// headExtension
			ByteBuffer buffer = new ByteBuffer();
			while (!queue.isEmpty()) {
				buffer.add(queue.poll());
			}
			headExtension = TLV.convertArrayToTLVList(buffer.toArrayAndClose());
		}

		tlv = TLV.findTLVByTag(rawTLVs, Constants.Tag_M_secureData);
		if (tlv == null) {
			return;
		}
		byte[] codecUserDataArray = tlv.getValue();
		byte[] plainUserDataArray = null;
		// Methods 1, 2 and 5 decrypt in CBC mode, using a key chosen by method and key number and
		// an IV chosen by method; any other non-zero method stops parsing.
		if (headSPIEncodeMethod != 0) {
			if (headSPIEncodeMethod == 0x01) {
				codecUserDataArray = Des2Utils.doDesCBC(codecUserDataArray,
						KeyIVManager.getKey(headSPIEncodeMethod, headSPIKeyNumber),
						KeyIVManager.getIV(headSPIEncodeMethod), Des2Utils.OPER_DECRYPT);
			} else if (headSPIEncodeMethod == 0x02) {
				codecUserDataArray = Des2Utils.do3DesCBC(codecUserDataArray,
						KeyIVManager.getKey(headSPIEncodeMethod, headSPIKeyNumber),
						KeyIVManager.getIV(headSPIEncodeMethod), Des2Utils.OPER_DECRYPT);
			} else if (headSPIEncodeMethod == 0x05) {
				codecUserDataArray = Des2Utils.doAesCBC(codecUserDataArray,
						KeyIVManager.getKey(headSPIEncodeMethod, headSPIKeyNumber),
						KeyIVManager.getIV(headSPIEncodeMethod), Des2Utils.OPER_DECRYPT);
			} else { // unknown encode method
				return;
			}

			// Rejects a failed decryption, and also a padding larger than the data, which would
			// give a negative array size below.
			if (codecUserDataArray == null || padding > codecUserDataArray.length) {
				return;
			}
			// Keeps only the leading bytes; for example, 16 decrypted bytes with padding 3 leave
			// the first 13.
			if (padding > 0) {
				plainUserDataArray = new byte[codecUserDataArray.length - padding];
				for (int i = 0; i < plainUserDataArray.length; i++) {
					plainUserDataArray[i] = codecUserDataArray[i];
				}
			} else {
				plainUserDataArray = codecUserDataArray;
			}
		} else {
			plainUserDataArray = codecUserDataArray;
		}

		// The CRC is compared only for non-empty plain data, and a mismatch stops parsing before
		// any record is created.
		if (!ByteUtils.isEmpty(plainUserDataArray) && headSPIUseCRC16) {
			short crcPre = CrcUtils.crc16(plainUserDataArray);
			if (crcPre != crc16) {
				return;
			}
		}

		secureData = TLV.convertArrayToTLVList(plainUserDataArray);
		if (ByteUtils.isEmpty(secureData)) {
			return;
		}

		// Items with other tags are skipped, and each open or alert item gets this message's
		// controller UUID and device code.
		for (TLV item : secureData) {
			if (item.getTag() == Constants.Tag_L_openRecord3) { // 开锁记录
				if (openRecordList == null) {
					openRecordList = new ArrayList<UploadOpenRecord>();
				}
				UploadOpenRecord record = new UploadOpenRecord(getCtrlUUID(), getDeviceCode(), item.getValue());
				openRecordList.add(record);
			} else if (item.getTag() == Constants.Tag_L_alertRecord3) { // 警情记录
				if (alertRecordList == null) {
					alertRecordList = new ArrayList<UploadAlertRecord>();
				}
				UploadAlertRecord record = new UploadAlertRecord(getCtrlUUID(), getDeviceCode(), item.getValue());
				alertRecordList.add(record);
			}
		}
	}

	public byte[] getRawData() {
		return rawData;
	}

	public List<UploadOpenRecord> getOpenRecordList() {
		return openRecordList;
	}

	public List<UploadAlertRecord> getAlertRecordList() {
		return alertRecordList;
	}

	public int getHeadSPIEncodeMethod() {
		return headSPIEncodeMethod;
	}

	public int getHeadSPIKeyNumber() {
		return headSPIKeyNumber;
	}

	public boolean isHeadSPIUseCRC16() {
		return headSPIUseCRC16;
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

	public List<TLV> getSecureData() {
		return secureData;
	}

}
