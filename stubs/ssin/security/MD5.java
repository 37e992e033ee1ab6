// Stand-in for the outside utility library ssin.security (MD5): a small working replacement on JDK classes.
package ssin.security;

import java.security.MessageDigest;

public class MD5 {

	// hex text of the MD5 digest of the string's bytes
	public static String encode(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
