/*
 * Decides whether a component's time span, or any of its recurrences, overlaps a fixed period. The
 * span comes from DTSTART and DTEND. If it misses the period and an RRULE exists, the rule's dates
 * are expanded across a window widened backwards by the event's length. Each occurrence is then
 * rebuilt with the original time of day and tested again.
 */
package obnenor.ical4j.filter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.DateList;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Period;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.Value;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.RRule;

public class PeriodFilter implements ComponentFilter
{
    private Period period;

    public PeriodFilter(Period period)
    {
        this.period = period;
    }

    public boolean match(Component component)
    {
        PropertyList props = component.getProperties();
        DtStart dtstart = (DtStart) props.getProperty("DTSTART");
        Date start;

        // A missing DTSTART or DTEND leaves that side of the span open. DateTime rounds down to
        // whole seconds, so the open start keeps a second above Long.MIN_VALUE.
        if (dtstart != null)
        {
            start = dtstart.getDate();
        }
        else
        {
            start = new Date(Long.MIN_VALUE + 1000);
        }

        DtEnd dtend = (DtEnd) props.getProperty("DTEND");
        Date end;

        if (dtend != null)
        {
            end = dtend.getDate();
        }
        else
        {
            end = new Date(Long.MAX_VALUE);
        }

        // First test the base occurrence itself; a component with no RRULE can only match here.
        Period componentPeriod = new Period(new DateTime(start), new DateTime(end));
        if (period.intersects(componentPeriod))
        {
            return true;
        }

        RRule rrule = (RRule) props.getProperty("RRULE");
        if (rrule == null)
        {
            return false;
        }

        Recur recur = rrule.getRecur();

        // Time of day is read in the JVM's default time zone, so occurrences are rebuilt in that
        // zone too.
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTime(start);
        int startHour = cal.get(java.util.Calendar.HOUR_OF_DAY);
        int startMinute = cal.get(java.util.Calendar.MINUTE);
        int startSecond = cal.get(java.util.Calendar.SECOND);
        int startMillis = cal.get(java.util.Calendar.MILLISECOND);
        // Length of one occurrence in milliseconds; for 10:00 to 12:00 it is 7,200,000.
        long duration = end.getTime() - start.getTime();

        // Check each recurrence reaching into the period, using the original time of day
        DateList dateList = recur.getDates(dtstart.getDate(), new DateTime(period.getStart().getTime() - duration), period.getEnd(), Value.DATE_TIME);
        Iterator dateIterator = dateList.iterator();

        while (dateIterator.hasNext())
        {
            Date date = (Date) dateIterator.next();
            cal.setTime(date);
            // Each generated date is reset to DTSTART's hour, minute, second and millisecond
            // before building its period.
            cal.set(java.util.Calendar.HOUR_OF_DAY, startHour);
            cal.set(java.util.Calendar.MINUTE, startMinute);
            cal.set(java.util.Calendar.SECOND, startSecond);
            cal.set(java.util.Calendar.MILLISECOND, startMillis);
            Date endDate = new Date(date.getTime() + duration);
            componentPeriod = new Period(new DateTime(cal.getTime()), new DateTime(endDate));
            if (period.intersects(componentPeriod))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Demonstration: a two-hour event repeating daily ten times is tested against a four-hour
     * window on a later day, and the result is printed.
     */
    public static void main(String[] args) throws Exception
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        VEvent vevent = new VEvent();
        PropertyList props = vevent.getProperties();
        props.add(new DtStart(new DateTime(format.parse("2006-02-04 10:00"))));
        props.add(new DtEnd(new DateTime(format.parse("2006-02-04 12:00"))));
        Recur recur = new Recur("DAILY", 10);
        props.add(new RRule(recur));

        Date startMatch = format.parse("2006-02-13 09:00");
        Date endMatch = format.parse("2006-02-13 13:00");
        Period matchPeriod = new Period(new DateTime(startMatch), new DateTime(endMatch));

        PeriodFilter filter = new PeriodFilter(matchPeriod);
        System.out.println(filter.match(vevent));
    }
}
