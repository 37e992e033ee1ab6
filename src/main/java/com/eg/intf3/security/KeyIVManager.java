/*
 * Keeps four slots of 8-byte single-DES keys and four slots of 16-byte keys that double DES and
 * AES share, all filled with derived defaults when the class loads. Keys are looked up by method
 * number and slot. Setters store copies in slots 1 to 3, so slot 0 always keeps its default. The
 * current method and key number are static state for the whole process, and only init and unInit
 * are synchronized.
 */
package com.eg.intf3.security;

import java.util.Arrays;

/**
 * 密钥与IV管理。加密方式：1单DES(8字节密钥)，2双DES(16字节)，5AES128(16字节)；密钥号0~3，0号为内置密钥
 */
public class KeyIVManager {
	public static byte[] defaultIvSpecDESCBC = { 0x12, 0x34, 0x56, 0x78, (byte) 0x90, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF };
	/**
	 * Also the seed of every default key, so any change to these bytes changes all the defaults.
	 */
	public static byte[] defaultIvSpecAESCBC = { 0x45, 0x47, 0x49, 0x6E, 0x74, 0x66, 0x33, 0x2D,
			0x44, 0x6F, 0x6F, 0x72, 0x4B, 0x65, 0x79, 0x30 };

	private static final int KEY_COUNT = 4;
	private static byte[][] desKeys = new byte[KEY_COUNT][];
	private static byte[][] keys16 = new byte[KEY_COUNT][]; // 双DES/AES共用
	/**
	 * Starts at 2, and this class has no setter for it.
	 */
	private static int curUseEncodeMethod = 2;
	private static int curUseKeyNum = 0;

	static {
		init();
	}

	// 缺省密钥：由缺省IV按密钥号变化得到
	private static byte[] gnrDefaultKey(int keyNo, int len) {
		// For example, slot 1 with length 8 XORs the first 8 bytes with 0x11, 0x12, …, 0x18. The
		// 8-byte key of a slot is therefore the first half of its 16-byte key.
		byte[] key = Arrays.copyOf(defaultIvSpecAESCBC, len);
		for (int i = 0; i < len; i++)
			key[i] ^= (byte) (keyNo * 0x11 + i);
		return key;
	}

	// 未设置的密钥取缺省值
	public static synchronized void init() {
		for (int i = 0; i < KEY_COUNT; i++) {
			// Only empty slots are filled, so calling init again keeps keys that were set earlier.
			if (desKeys[i] == null)
				desKeys[i] = gnrDefaultKey(i, 8);
			if (keys16[i] == null)
				keys16[i] = gnrDefaultKey(i, 16);
		}
	}

	// 清除设置的密钥，下次init()恢复缺省值
	public static synchronized void unInit() {
		// New arrays drop every key set so far, and the current key number goes back to 0, before
		// init fills all slots with defaults again.
		desKeys = new byte[KEY_COUNT][];
		keys16 = new byte[KEY_COUNT][];
		curUseKeyNum = 0;
		init();
	}

	public static byte[] getKey(int method, int keyNo) {
		// Out-of-range slots and methods other than 1, 2 and 5 give null; otherwise the stored
		// array itself is returned.
		if (keyNo < 0 || keyNo >= KEY_COUNT)
			return null;
		if (method == 1)
			return desKeys[keyNo];
		if (method == 2 || method == 5)
			return keys16[keyNo];
		return null;
	}

	public static byte[] getIV(int method) {
		// Methods 1 and 2 share the 8-byte IV; method 5 uses the 16-byte one.
		if (method == 1 || method == 2)
			return defaultIvSpecDESCBC;
		if (method == 5)
			return defaultIvSpecAESCBC;
		return null;
	}

	public static int getCurUseEncodeMethod() {
		return curUseEncodeMethod;
	}

	public static int getCurUseKeyNum() {
		return curUseKeyNum;
	}

	public static void setCurUseKeyNum(int keyNum) {
		// A number outside 0 to 3 is ignored without any error.
		if (keyNum >= 0 && keyNum < KEY_COUNT)
			curUseKeyNum = keyNum;
	}

	// 按长度设置：8字节为单DES，16字节为双DES/AES；0号内置密钥不可改
	public static boolean setKey(int keyNo, byte[] key) {
		if (key != null && key.length == 8)
			return setDESKey(keyNo, key);
		// Any length other than 8, null included, goes to set3DESKey, which takes only 16 bytes,
		// so a 24-byte key returns false.
		return set3DESKey(keyNo, key);
	}

	public static boolean setDESKey(int keyNo, byte[] key) {
		// The lower bound of 1 keeps slot 0 fixed.
		if (keyNo < 1 || keyNo >= KEY_COUNT || key == null || key.length != 8)
			return false;
		// A clone is stored, so later changes to the caller's array do not reach the key.
		desKeys[keyNo] = key.clone();
		return true;
	}

	public static boolean set3DESKey(int keyNo, byte[] key) {
		if (keyNo < 1 || keyNo >= KEY_COUNT || key == null || key.length != 16)
			return false;
		keys16[keyNo] = key.clone();
		return true;
	}
}
