/*
 * Computes a 4-byte value from a system key string once, at construction, and returns it either as
 * raw bytes or as 8 uppercase hex characters.
 */
package com.eg.intf3.security;

/**
 * 由系统密钥生成卡片系统码(4字节)和控制器匹配码：系统密钥MD5的前4字节，匹配码为其十六进制串
 */
public class ToCtrlAndCardSystemKeyGnr {
	private byte[] toCardPass;

	public ToCtrlAndCardSystemKeyGnr(String systemKey) {
		// getBytes uses the platform default charset, so a key with non-ASCII characters can hash
		// differently on other platforms.
		toCardPass = ByteUtils.gnrNewArray(Des2Utils.doMD5(systemKey.getBytes()), 0, 4);
	}

	public byte[] getToCardPass() {
		return toCardPass;
	}

	public String getToCtrlMatchCode() {
		return ByteUtils.byteArrayToHex(toCardPass);
	}
}
