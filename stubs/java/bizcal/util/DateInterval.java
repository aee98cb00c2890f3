package bizcal.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Stand-in for the bizcal library's date interval: a start and an end.
 */
public class DateInterval {

	private Date start;
	private Date end;

	public DateInterval(Date start, Date end) {
		this.start = start;
		this.end = end;
	}

	/**
	 * From start to start plus amount of the given java.util.Calendar field.
	 */
	public DateInterval(Date start, int field, int amount) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(start);
		cal.add(field, amount);
		this.start = start;
		this.end = cal.getTime();
	}

	public Date getStart() {
		return start;
	}

	public Date getEnd() {
		return end;
	}
}
