// Stand-in for the outside utility library ssin.util (MyConverter): a small working replacement on JDK classes.
package ssin.util;

import java.util.Arrays;

public class MyConverter {

	// hex text of the bytes, space separated, 16 a line
	public static String showByteArray16(byte[] array) {
		if (array == null)
			return "null";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < array.length; i++) {
			sb.append(String.format("%02X", array[i])).append(i % 16 == 15 ? "\n" : " ");
		}
		return sb.toString().trim();
	}

	// elements start..endInclusive
	public static byte[] gnrNewArray(byte[] array, int start, int endInclusive) {
		return Arrays.copyOfRange(array, start, endInclusive + 1);
	}

	public static byte[] gnrNewArray2(byte[] array, int start, int length) {
		return Arrays.copyOfRange(array, start, start + length);
	}
}
