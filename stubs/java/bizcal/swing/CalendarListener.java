/*
 * Declares the view's callbacks; BaseImpl ignores every call, so a subclass overrides only the
 * ones it needs.
 */
package bizcal.swing;

import bizcal.common.Event;
import bizcal.util.DateInterval;

import java.util.Date;

/**
 * Stand-in for the bizcal library's view listener: what a calendar view reports.
 */
public interface CalendarListener {

	void showEvent(Object calId, Event event) throws Exception;

	void selectionReset() throws Exception;

	void eventSelected(Object calId, Event event) throws Exception;

	void newEvent(Object calId, DateInterval interval) throws Exception;

	void newEvent(Object calId, Date date) throws Exception;

	void closeCalendar(Object calId) throws Exception;

	/**
	 * Does nothing on any call.
	 */
	public static class BaseImpl implements CalendarListener {

		public void showEvent(Object calId, Event event) throws Exception {
		}

		public void selectionReset() throws Exception {
		}

		public void eventSelected(Object calId, Event event) throws Exception {
		}

		public void newEvent(Object calId, DateInterval interval) throws Exception {
		}

		public void newEvent(Object calId, Date date) throws Exception {
		}

		public void closeCalendar(Object calId) throws Exception {
		}
	}
}
