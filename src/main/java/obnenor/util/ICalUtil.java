package obnenor.util;

import bizcal.util.DateInterval;
import bizcal.util.Tuple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.DateList;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.parameter.Value;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.component.VEvent;

public class ICalUtil {

	/**
	 * One Tuple (vevent, start, end) for each occurrence that overlaps the interval. A recurring
	 * event is expanded as PeriodFilter does: each date of its rule gets the time of day of DTSTART
	 * and the event's own duration. An event without DTSTART is skipped; without DTEND or DURATION
	 * it lasts no time.
	 */
	public static List createEventInstances(Collection events, DateInterval interval) {
		List result = new ArrayList();
		Iterator i = events.iterator();
		while (i.hasNext()) {
			VEvent vevent = (VEvent) i.next();
			DtStart dtstart = (DtStart) vevent.getProperty("DTSTART");
			if (dtstart == null) {
				continue;
			}
			Date start = dtstart.getDate();
			DtEnd dtend = vevent.getEndDate();
			long duration = dtend == null ? 0 : dtend.getDate().getTime() - start.getTime();
			RRule rrule = (RRule) vevent.getProperty("RRULE");
			if (rrule == null) {
				addInstance(result, vevent, start, duration, interval);
				continue;
			}
			// Occurrences starting up to one duration before the interval still reach into it.
			DateList dates = rrule.getRecur().getDates(dtstart.getDate(),
					new DateTime(interval.getStart().getTime() - duration),
					new DateTime(interval.getEnd()), Value.DATE_TIME);
			java.util.Calendar cal = java.util.Calendar.getInstance();
			cal.setTime(start);
			int[] fields = { java.util.Calendar.HOUR_OF_DAY, java.util.Calendar.MINUTE,
					java.util.Calendar.SECOND, java.util.Calendar.MILLISECOND };
			int[] time = new int[fields.length];
			for (int f = 0; f < fields.length; f++) {
				time[f] = cal.get(fields[f]);
			}
			Iterator j = dates.iterator();
			while (j.hasNext()) {
				cal.setTime((Date) j.next());
				for (int f = 0; f < fields.length; f++) {
					cal.set(fields[f], time[f]);
				}
				addInstance(result, vevent, cal.getTime(), duration, interval);
			}
		}
		return result;
	}

	private static void addInstance(List result, VEvent vevent, Date start, long duration, DateInterval interval) {
		Date end = new Date(start.getTime() + duration);
		if (start.before(interval.getEnd()) && (end.after(interval.getStart()) || !start.before(interval.getStart()))) {
			result.add(new Tuple(vevent, start, end));
		}
	}

	/**
	 * UID value to component; components without a UID are left out.
	 */
	public static Map createIndex(Calendar calendar) {
		Map index = new HashMap();
		Iterator i = calendar.getComponents().iterator();
		while (i.hasNext()) {
			Component comp = (Component) i.next();
			Uid uid = (Uid) comp.getProperty("UID");
			if (uid != null) {
				index.put(uid.getValue(), comp);
			}
		}
		return index;
	}
}
