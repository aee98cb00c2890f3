package bizcal.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Stand-in for the bizcal library's date helpers, in the default time zone.
 */
public class DateUtil {

	/**
	 * The start of the date's day.
	 */
	public static Date round2Day(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * The date moved by the given number of days, keeping its time of day.
	 */
	public static Date getDiffDay(Date date, int days) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DAY_OF_MONTH, days);
		return cal.getTime();
	}
}
