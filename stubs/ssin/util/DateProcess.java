// Stand-in for the outside utility library ssin.util (DateProcess): a small working replacement on JDK classes.
package ssin.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateProcess {

	public static String toString(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	// null when the text does not match the pattern
	public static Date toDate(String text, String pattern) {
		try {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			format.setLenient(false);
			return format.parse(text);
		} catch (Exception e) {
			return null;
		}
	}

	public static Date getNextNday(Date date, int n) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DAY_OF_MONTH, n);
		return calendar.getTime();
	}
}
