// Stand-in for the outside utility library ssin.util (MyStringUtil): a small working replacement on JDK classes.
package ssin.util;

import java.util.regex.Pattern;

public class MyStringUtil {

	// the parts of str between separators; null for a null or empty string
	public static String[] getArrayFromStrByChar(String str, String sep) {
		if (str == null || str.isEmpty())
			return null;
		return str.split(Pattern.quote(sep));
	}
}
