/*
 * A numbered key with its type and plain bytes, checked by isValid and encoded by toArray into
 * four TLVs: key number, key type, the key encrypted with a KeyIVManager key and IV, and a 4-byte
 * CRC32 check value of the plain key. fromXml fills it from text, with keyPlain given as hex.
 */
package com.eg.intf3.msg;

import com.eg.intf3.datapkg.Constants;
import com.eg.intf3.datapkg.TLV;
import com.eg.intf3.security.ByteBuffer;
import com.eg.intf3.security.ByteUtils;
import com.eg.intf3.security.CrcUtils;
import com.eg.intf3.security.Des2Utils;
import com.eg.intf3.security.KeyIVManager;
import com.eg.intf3.security.XmlUtils;

import java.io.Serializable;

import org.w3c.dom.Element;

public class DESKeyInfo implements Serializable {
	private static final long serialVersionUID = -7125319387185353757L;
	private int keyNo;
	private int keyType; // 密钥加密算法类型：0x01：单DES； 0x02：双DES； 0x05：AES128
	private byte[] keyPlain;
	/**
	 * Last computed CRC32; it stays 0, and shows as 0 in toString, until getKeyCRC32, getKeyKCV or
	 * toArray runs.
	 */
	private int keyCRC32;

	public DESKeyInfo() {
	}

	public DESKeyInfo(int keyNo, int keyType, byte[] keyPlain) {
		super();
		this.keyNo = keyNo;
		this.keyType = keyType;
		this.keyPlain = keyPlain;
	}

	/**
	 * Checks number, type and length together: keyNo must be positive, type 1 needs 8 bytes and
	 * types 2 and 5 need 16, so a 16-byte key with type 1 fails.
	 */
	public boolean isValid() {
		if (keyNo <= 0)
			return false;
		if (keyType != 1 && keyType != 2 && keyType != 5)
			return false;
		if (keyPlain == null)
			return false;
		if (keyType == 1 && keyPlain.length != 8)
			return false;
		if (keyType == 2 && keyPlain.length != 16)
			return false;
		if (keyType == 5 && keyPlain.length != 16)
			return false;

		return true;
	}

	public int getKeyNo() {
		return keyNo;
	}

	public int getKeyType() {
		return keyType;
	}

	public byte[] getKeyPlain() {
		return keyPlain;
	}

	public byte[] getKeyDataCodec() {
		return Des2Utils.do3DesCBC(keyPlain, KeyIVManager.getKey(2, 0), KeyIVManager.getIV(2), Des2Utils.OPER_ENCRYPT);
	}

	public int getKeyCRC32() {
		keyCRC32 = CrcUtils.crc32(keyPlain);
		return keyCRC32;
	}

	public byte[] getKeyKCV() {
		return ByteUtils.getArrayFromLong(this.getKeyCRC32(), 4);
	}

	public void setKeyNo(int keyNo) {
		this.keyNo = keyNo;
	}

	public void setKeyType(int keyType) {
		this.keyType = keyType;
	}

	public void setKeyPlain(byte[] keyPlain) {
		this.keyPlain = keyPlain;
	}

	@Override
	public boolean equals(Object obj) {
		// Identity is keyNo plus keyType only, so two keys differing just in keyPlain are equal;
		// hashCode matches that, e.g. keyNo 3 with type 2 hashes to 95.
		if (obj instanceof DESKeyInfo) {
			DESKeyInfo key = (DESKeyInfo) obj;
			if (key.keyNo == keyNo && key.keyType == keyType) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		return keyNo * 31 + keyType;
	}

	public byte[] toArray() {
		ByteBuffer buffer = new ByteBuffer();
		// Number and type are cast to one byte each, so only the low 8 bits are sent; keyNo 300
		// would go out as 44.
		buffer.add(new TLV(Constants.Tag_M_keyNo, new byte[] { (byte) keyNo }));
		buffer.add(new TLV(Constants.Tag_M_keyIndex, new byte[] { (byte) keyType }));
		buffer.add(new TLV(Constants.Tag_M_keyData, getKeyDataCodec()));
		buffer.add(new TLV(Constants.Tag_M_KCV, getKeyKCV()));

		return buffer.toArrayAndClose();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("DESKeyInfo [");
		builder.append("keyNo=" + keyNo);
		builder.append(", keyType=" + keyType);
		builder.append(", keyCRC32=" + keyCRC32);
		builder.append("]");
		return builder.toString();
	}
	
	/**
	 * All three elements are required and read in order; a later failure leaves earlier fields
	 * already set. Lengths are not checked here, so call isValid afterwards.
	 */
	public String fromXml(Element root) {
		try {
			Element elm;
			
			elm = XmlUtils.findElementByTag(root, "keyNo");
			if (elm == null )
				return "Lack of necessary Element: keyNo";
			setKeyNo(Integer.parseInt(elm.getTextContent().trim()));
			
			elm = XmlUtils.findElementByTag(root, "keyType");
			if (elm == null )
				return "Lack of necessary Element: keyType";
			setKeyType(Integer.parseInt(elm.getTextContent().trim()));
			
			elm = XmlUtils.findElementByTag(root, "keyPlain");
			if (elm == null )
				return "Lack of necessary Element: keyPlain";
			setKeyPlain(ByteUtils.hexToByteArray(elm.getTextContent().trim()));
			
			return "ok";
		} catch (Exception e) {
			return "fromXml error: " + e.getMessage();
		}
	}
}
