package bizcal.common;

import bizcal.util.DateInterval;

import java.util.Date;
import java.util.List;

/**
 * Stand-in for the bizcal library's calendar model: what a calendar view reads.
 */
public interface CalendarModel {

	List getSelectedCalendars() throws Exception;

	List getEvents(Object calId) throws Exception;

	String getDateHeader(Object calId, Date date) throws Exception;

	String getDateFooter(Object calId, Date date, List events) throws Exception;

	void refresh() throws Exception;

	void setInterval(DateInterval interval) throws Exception;

	DateInterval getInterval();

	/**
	 * Keeps the interval; the rest is left to the subclass.
	 */
	public static abstract class BaseImpl implements CalendarModel {

		private DateInterval interval;

		public void setInterval(DateInterval interval) throws Exception {
			this.interval = interval;
		}

		public DateInterval getInterval() {
			return interval;
		}
	}
}
