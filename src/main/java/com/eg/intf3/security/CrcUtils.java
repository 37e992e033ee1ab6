/*
 * Computes two checksums over a whole array in one pass; the 16-bit value comes back as a signed
 * short and the CRC32 as a signed int.
 */
package com.eg.intf3.security;

import java.util.zip.CRC32;

/**
 * CRC校验：CRC16(CCITT-FALSE，多项式0x1021，初值0xFFFF)和标准CRC32
 */
public class CrcUtils {

	public static short crc16(byte[] data) {
		int crc = 0xFFFF;
		for (byte b : data) {
			crc ^= (b & 0xFF) << 8;
			for (int i = 0; i < 8; i++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		// crc grows past 16 bits as it shifts, but only bit 15 feeds back, so the cast keeps the
		// low 16 bits as the result.
		return (short) crc;
	}

	public static int crc32(byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(data);
		return (int) crc.getValue();
	}
}
