/*
 * Static conversions between big-endian byte arrays and numbers, uppercase hex text and binary
 * strings, plus zero padding, sums and sub-arrays. Each method is pure and keeps no state. Byte
 * values are masked with 0xFF wherever they must count as unsigned.
 */
package com.eg.intf3.security;

import java.util.Arrays;
import java.util.List;

/**
 * 字节工具：大端整数与数组转换、十六进制、二进制位、填充
 */
public class ByteUtils {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	// 取value的低n个字节，大端
	public static byte[] getArrayFromLong(long value, int n) {
		// Fills from the last index backwards, so bytes above the n-th are dropped; for example
		// (0x0102, 3) gives {0x00, 0x01, 0x02}.
		byte[] array = new byte[n];
		for (int i = n - 1; i >= 0; i--) {
			array[i] = (byte) value;
			value >>= 8;
		}
		return array;
	}

	public static long getLongFromArray(byte[] array) {
		long value = 0;
		for (byte b : array) {
			// The mask stops sign extension, so {0x01, 0xFF} gives 0x01FF = 511 and not a negative
			// value; with more than 8 bytes, only the last 8 remain.
			value = (value << 8) | (b & 0xFF);
		}
		return value;
	}

	public static int getIntFromArray(byte[] array) {
		// The cast keeps only the low 4 bytes of the unsigned value, so a 4-byte array with the
		// top bit set comes back negative.
		return (int) getLongFromArray(array);
	}

	public static short getShortFromArray(byte[] array) {
		return (short) getLongFromArray(array);
	}

	public static int b2i(byte b) {
		return b & 0xFF;
	}

	public static String byteToHex(byte b) {
		// The mask after the shift removes the sign bits of a negative byte, so (byte)0x8B gives
		// "8B".
		return "" + HEX[(b >> 4) & 0x0F] + HEX[b & 0x0F];
	}

	public static String byteArrayToHex(byte[] array) {
		if (array == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (byte b : array) {
			sb.append(byteToHex(b));
		}
		return sb.toString();
	}

	public static byte[] hexToByteArray(String hex) {
		// Two characters make one byte, so an odd trailing character is ignored, and a non-hex
		// pair makes parseInt throw NumberFormatException.
		byte[] array = new byte[hex.length() / 2];
		for (int i = 0; i < array.length; i++) {
			array[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return array;
	}

	// "0x8B" -> (byte)0x8B
	public static byte hexToByteWith0x(String hex) {
		// The first two characters are skipped whatever they hold.
		return (byte) Integer.parseInt(hex.substring(2), 16);
	}

	public static boolean isEmpty(byte[] array) {
		return array == null || array.length == 0;
	}

	public static boolean isEmpty(List<?> list) {
		return list == null || list.isEmpty();
	}

	public static boolean isTwoArrayEquals(byte[] a, byte[] b) {
		// Null on either side counts as not equal, even when both are null.
		return a != null && b != null && Arrays.equals(a, b);
	}

	public static byte[] padding8(byte[] array) {
		return padding(array, 8);
	}

	public static byte[] padding16(byte[] array) {
		return padding(array, 16);
	}

	private static byte[] padding(byte[] array, int unit) {
		// Rounds the length up to a multiple of unit and fills the added bytes with zeros; for
		// example 13 bytes with unit 8 gives (13+7)/8*8 = 16, while a length that is already a
		// multiple stays the same and an empty array stays empty.
		int len = (array.length + unit - 1) / unit * unit;
		return Arrays.copyOf(array, len);
	}

	// 高位在前的width位二进制串
	public static String toBinary(int value, int width) {
		StringBuilder sb = new StringBuilder();
		// Writes bits from width-1 down to 0; for example (5, 4) gives "0101".
		for (int i = width - 1; i >= 0; i--) {
			sb.append(movePos(value, i));
		}
		return sb.toString();
	}

	public static byte parseBinary(String binary) {
		// parseInt reads up to 31 bits and the cast keeps the low 8, so "10001011" gives
		// (byte)0x8B.
		return (byte) Integer.parseInt(binary, 2);
	}

	// 第bit位(0为最低位)的值：0或1
	public static int movePos(int value, int bit) {
		return (value >> bit) & 1;
	}

	// 从高位hi到低位lo的二进制串
	public static String curBinaryString(byte value, int hi, int lo) {
		// Bit hi sits at string index 7-hi; for example 0xB4 = "10110100" with hi 5 and lo 2 gives
		// substring(2, 6) = "1101".
		return toBinary(value, 8).substring(7 - hi, 8 - lo);
	}

	public static int sumOfArray(byte[] array) {
		int sum = 0;
		for (byte b : array) {
			// Each byte counts as unsigned, so {0xFF, 0x01} sums to 256.
			sum += b & 0xFF;
		}
		return sum;
	}

	public static byte[] gnrNewArray(byte[] src, int offset, int length) {
		// A range past the end of src is filled with zeros, while a negative length throws
		// IllegalArgumentException.
		return Arrays.copyOfRange(src, offset, offset + length);
	}
}
