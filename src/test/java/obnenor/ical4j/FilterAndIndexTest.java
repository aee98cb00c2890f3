/*
 * JUnit tests for the filter, index and cache classes, run against test2.ics in the working
 * directory. Two helpers turn "yyyy-MM-dd HH:mm" strings into ical4j DateTimes and Periods, and
 * runMain captures what a class's static main prints by swapping System.out. The tests check the
 * demos' output, how And, Or and HasAttendeeFilter combine inside a FilteredCalendar, PeriodFilter
 * on single and recurring events, that IndexedCalendar's UID, property and start-time lookups
 * follow add and remove, and that a saved Cache can be read back by a new one.
 */
package obnenor.ical4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;

import obnenor.ical4j.filter.And;
import obnenor.ical4j.filter.FilteredCalendar;
import obnenor.ical4j.filter.HasAttendeeFilter;
import obnenor.ical4j.filter.Or;
import obnenor.ical4j.filter.PeriodFilter;
import obnenor.ical4j.filter.PropertyFilter;
import obnenor.ical4j.index.IndexedCalendar;
import obnenor.model.Cache;
import obnenor.model.Resource;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Period;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Attendee;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.Summary;
import net.fortuna.ical4j.model.property.Uid;

import org.junit.Test;

public class FilterAndIndexTest {

	/**
	 * Parses in the JVM's default time zone, so every DateTime built from it is a local time.
	 */
	private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	private static Calendar test2() throws Exception {
		return new CalendarBuilder().build(new FileInputStream("test2.ics"));
	}

	private static Period period(String start, String end) throws Exception {
		return new Period(new DateTime(format.parse(start)), new DateTime(format.parse(end)));
	}

	private static String runMain(Class c) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes));
		// System.out is restored in finally even when invoke throws, so a failing demo cannot
		// swallow later output.
		try {
			// The cast to Object passes the String[] as main's single argument instead of
			// spreading it as varargs.
			c.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
		} finally {
			System.setOut(out);
		}
		return bytes.toString();
	}

	@Test
	public void demosPrintWhatTheyPromise() throws Exception {
		String text = runMain(IndexedCalendar.class);
		assertTrue(text.contains("UID:7"));
		assertTrue(text.contains("UID:9"));
		assertFalse(text.contains("UID:8"));
		// trim drops surrounding whitespace such as a trailing line break.
		assertEquals("true", runMain(PeriodFilter.class).trim());
	}

	@Test
	public void filtersCombine() throws Exception {
		Calendar cal = test2();
		PropertyFilter review = new PropertyFilter(new Summary("Review"));
		PropertyFilter jane = new PropertyFilter(new Attendee("jane_doe@mail.example"));
		// These counts pin down test2.ics: no event has both summary Review and attendee Jane, yet
		// three have one or the other.
		assertEquals(0, new FilteredCalendar(new And(review, jane), cal).getComponents().size());
		assertEquals(3, new FilteredCalendar(new Or(review, jane), cal).getComponents().size());
		FilteredCalendar filtered = new FilteredCalendar(new And(new HasAttendeeFilter(), jane), cal);
		assertEquals(2, filtered.getComponents().size());
		filtered.setFilter(null);
		// With no filter the wrapped calendar's own component list comes back, not a copy.
		assertSame(cal.getComponents(), filtered.getComponents());
	}

	@Test
	public void periodFilterMatchesSpanAndRecurrences() throws Exception {
		VEvent vevent = new VEvent(new DateTime(format.parse("2006-02-04 10:00")),
				new DateTime(format.parse("2006-02-04 12:00")), "daily");
		// The event runs from 10:00 to 12:00, so 11:00–13:00 overlaps its second hour, while
		// next-day 10:30–11:00 misses it until the RRULE is added.
		assertTrue(new PeriodFilter(period("2006-02-04 11:00", "2006-02-04 13:00")).match(vevent));
		assertFalse(new PeriodFilter(period("2006-02-05 10:30", "2006-02-05 11:00")).match(vevent));
		vevent.getProperties().add(new net.fortuna.ical4j.model.property.RRule(
				new net.fortuna.ical4j.model.Recur("FREQ=DAILY;COUNT=3")));
		// COUNT=3 gives occurrences on the start day and the two days after, so next-day
		// 10:30–11:00 falls inside the second one.
		assertTrue(new PeriodFilter(period("2006-02-05 10:30", "2006-02-05 11:00")).match(vevent));
		// outside the occurrence's hours, and after the last occurrence
		assertFalse(new PeriodFilter(period("2006-02-05 13:00", "2006-02-05 14:00")).match(vevent));
		assertFalse(new PeriodFilter(period("2006-02-07 10:30", "2006-02-07 11:00")).match(vevent));

		// a missing DTSTART or DTEND leaves that side open
		Calendar cal = new Calendar();
		cal.getComponents().add(new net.fortuna.ical4j.model.component.VToDo());
		VEvent endOnly = new VEvent();
		endOnly.getProperties().add(new net.fortuna.ical4j.model.property.DtEnd(new DateTime(format.parse("2006-02-05 10:45"))));
		cal.getComponents().add(endOnly);
		// The VToDo has neither date, and endOnly ends at 10:45 inside the period, so both pass.
		assertEquals(2, new FilteredCalendar(new PeriodFilter(period("2006-02-05 10:30", "2006-02-05 11:00")), cal).getComponents().size());
	}

	@Test
	public void indexStaysInStepWithAddAndRemove() throws Exception {
		IndexedCalendar cal = new IndexedCalendar(test2());
		Attendee jane = new Attendee("jane_doe@mail.example");
		assertEquals(2, cal.findByProperty(jane).size());
		assertEquals("Lunch with Jane", ((Summary) cal.findByUid(new Uid("9")).getProperty("SUMMARY")).getValue());
		// Two events of test2.ics list Jane and two start within this period.
		assertEquals(2, cal.findByStartTime(period("2006-02-06 09:00", "2006-02-07 14:00")).size());

		cal.addIndex("ATTENDEE");
		VEvent added = new VEvent(new DateTime(format.parse("2006-02-06 09:00")), "added");
		added.getProperties().add(new Uid("10"));
		added.getProperties().add(new Attendee("jane_doe@mail.example"));
		// The added event has UID 10, Jane as attendee and a start inside the period, so each of
		// the three lookups should grow by one.
		cal.add(added);
		assertEquals(3, cal.findByProperty(jane).size());
		assertSame(added, cal.findByUid(new Uid("10")));
		assertEquals(3, cal.findByStartTime(period("2006-02-06 09:00", "2006-02-07 14:00")).size());
		// Four components after one add means test2.ics holds three.
		assertEquals(4, cal.getComponents().size());

		// Removal must undo every index entry, bringing all counts back to their starting values.
		cal.remove(added);
		assertEquals(2, cal.findByProperty(jane).size());
		assertNull(cal.findByUid(new Uid("10")));
		assertEquals(2, cal.findByStartTime(period("2006-02-06 09:00", "2006-02-07 14:00")).size());
		assertEquals(3, cal.getComponents().size());
	}

	@Test
	public void cacheFindsSavesAndLoads() throws Exception {
		File file = new File("obnenor-cache.xml");
		// Deleted before and after so no earlier run's cache file can feed the load below.
		file.delete();
		try {
			Cache cache = new Cache();
			Resource anna = new Resource("Anna Smith", "anna@mail.example");
			anna.setLastName("Smith");
			cache.addResource(anna);
			cache.addResource(new Resource("Bob Stone", "bob@mail.example"));
			// Name lookup ignores case, and the email finds the same resource.
			assertSame(anna, cache.getResource("anna smith"));
			assertSame(anna, cache.getResource("anna@mail.example"));
			assertEquals(1, cache.getResourcesStartingWith("Smi").size());
			assertEquals(2, cache.getResourcesStartingWith("b").size());
			cache.save();
			// A new Cache reads the saved file, so these lookups, including by last name alone,
			// test what was loaded rather than kept in memory.
			Cache loaded = new Cache();
			assertEquals("Anna Smith", loaded.getResource("Smith").getCn());
			assertEquals("Bob Stone", loaded.getResource("bob@mail.example").getCn());
		} finally {
			file.delete();
		}
	}
}
