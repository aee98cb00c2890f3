/*
 * Drives Main through its public methods and its Swing components, then checks results in two
 * ways: by finding labels, buttons and menu items by their text, and by reading events back from
 * the calendar file. setUp writes preferences under user.home/.obnenor and a four-event .ics file
 * dated relative to today, then opens it; tearDown disposes every window. The lookup helpers are
 * static so InstallerTest can reuse them. The timed tests poll Window.getWindows every 100 ms for
 * dialogs shown from other threads and rely on the JUnit timeout to fail.
 */
package obnenor.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bizcal.common.Event;
import bizcal.util.DateInterval;
import bizcal.util.DateUtil;
import bizcal.util.Tuple;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JTextField;

import obnenor.model.LocalCalendar;

import net.fortuna.ical4j.model.component.VEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The program as a user runs it, on a calendar file of timed, full-day, daily-recurring,
 * two-attendee and background-category events.
 */
public class MainTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Holiday as background category is why event 4 colours its day instead of getting a label in
	 * viewShowsEachKindOfEvent; the organizer address is what a created event must carry as
	 * mailto; the day view is expected to be replaced by month in
	 * viewChoiceIsKeptAndRecentFileReopens.
	 */
	static final String PREFERENCES = "<preferences><organizer>me@mail.example</organizer>"
			+ "<categories><Work/><Holiday/><Home/></categories><background-category>Holiday</background-category>"
			+ "<resources><anna cn=\"Anna Smith\" email=\"a@mail.example\" last-name=\"Smith\"/></resources>"
			+ "<curr-view>day</curr-view></preferences>";

	private File file;
	private Main main;

	/**
	 * Writes under whatever user.home is at the time. Deleting recent-files.xml means a new Main
	 * lists only files opened after this call.
	 */
	static void writePreferences(String xml) throws Exception {
		File folder = new File(System.getProperty("user.home"), ".obnenor");
		folder.mkdirs();
		new File(folder, "recent-files.xml").delete();
		Files.writeString(new File(folder, "preferences.xml").toPath(), xml);
	}

	/**
	 * The date offset days from now, in the default time zone. For example, day(1) is tomorrow,
	 * used as the end date of the full-day event.
	 */
	static String day(int offset) {
		return new SimpleDateFormat("yyyyMMdd").format(DateUtil.getDiffDay(new Date(), offset));
	}

	/**
	 * Every entry in lines must already end with CRLF, since they are joined without separators.
	 */
	static String event(String uid, String lines) {
		return "BEGIN:VEVENT\r\nUID:" + uid + "\r\n" + lines + "END:VEVENT\r\n";
	}

	@Before
	public void setUp() throws Exception {
		writePreferences(PREFERENCES);
		file = tmp.newFile("cal.ics");
		// Event 3 starts yesterday at 08:00 and repeats daily five times, so today holds an
		// occurrence. Event 2 runs from today's date to tomorrow's.
		Files.writeString(file.toPath(), "BEGIN:VCALENDAR\r\nPRODID:-//test//EN\r\nVERSION:2.0\r\n"
				+ event("1", "DTSTART:" + day(0) + "T100000\r\nDTEND:" + day(0) + "T113000\r\nSUMMARY:Timed meeting\r\n"
						+ "ATTENDEE:a@mail.example\r\nATTENDEE:b@mail.example\r\n")
				+ event("2", "DTSTART;VALUE=DATE:" + day(0) + "\r\nDTEND;VALUE=DATE:" + day(1) + "\r\nSUMMARY:Full day\r\n")
				+ event("3", "DTSTART:" + day(-1) + "T080000\r\nDTEND:" + day(-1) + "T083000\r\nRRULE:FREQ=DAILY;COUNT=5\r\n"
						+ "SUMMARY:Daily standup\r\n")
				+ event("4", "DTSTART:" + day(0) + "T130000\r\nDTEND:" + day(0) + "T170000\r\nSUMMARY:Holiday block\r\n"
						+ "CATEGORIES:Holiday\r\n")
				+ "END:VCALENDAR\r\n");
		main = new Main();
		main.open(file.getPath());
	}

	@After
	public void tearDown() {
		disposeAll();
	}

	static void disposeAll() {
		for (Window window : Window.getWindows()) {
			window.dispose();
		}
	}

	/**
	 * The first calendar of the open file; viewChoiceIsKeptAndRecentFileReopens expects its id to
	 * be the file's absolute path.
	 */
	Object calId() throws Exception {
		return ((bizcal.common.Calendar) main.getCalendarFile().getCalendars().get(0)).getId();
	}

	/**
	 * Depth-first, each parent before its children, searching the whole tree below container.
	 */
	static List components(Container container, Class type) {
		List result = new ArrayList();
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				result.add(c);
			}
			if (c instanceof Container) {
				result.addAll(components((Container) c, type));
			}
		}
		return result;
	}

	/**
	 * Returns the first label with exactly this text, or null, which the tests read as "not
	 * shown".
	 */
	JLabel label(String text) {
		for (Object label : components(main.getFrame().getContentPane(), JLabel.class)) {
			if (text.equals(((JLabel) label).getText())) {
				return (JLabel) label;
			}
		}
		return null;
	}

	static AbstractButton button(Container container, String text) {
		for (Object button : components(container, AbstractButton.class)) {
			if (text.equals(((AbstractButton) button).getText())) {
				return (AbstractButton) button;
			}
		}
		return null;
	}

	/**
	 * getDeclaredField sees only fields declared on the runtime class itself, not inherited ones,
	 * and throws NoSuchFieldException otherwise.
	 */
	static Object field(Object owner, String name) throws Exception {
		java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static EventFrame eventFrame() {
		for (Window window : Window.getWindows()) {
			if (window instanceof EventFrame && window.isVisible()) {
				return (EventFrame) window;
			}
		}
		return null;
	}

	static JDialog dialog(String title) {
		for (Window window : Window.getWindows()) {
			if (window instanceof JDialog && window.isVisible() && title.equals(((JDialog) window).getTitle())) {
				return (JDialog) window;
			}
		}
		return null;
	}

	List events() throws Exception {
		return main.getCalendarFile().getEvents(calId());
	}

	@Test
	public void viewShowsEachKindOfEvent() throws Exception {
		assertNotNull(label("10:00 Timed meeting").getIcon());
		assertNull(label("08:00 Daily standup").getIcon());
		assertNotNull(label("<html><i>Full day</i></html>"));
		assertNull(label("13:00 Holiday block"));
		boolean background = false;
		// Any panel painted 0xFFFFCC counts; the background event sets its day panel's colour
		// rather than adding a label.
		for (Object panel : components(main.getFrame().getContentPane(), JPanel.class)) {
			background |= new Color(0xFFFFCC).equals(((JPanel) panel).getBackground());
		}
		assertTrue(background);
		// 1:30 meeting, 0:30 standup and the 4:00 background block
		assertNotNull(label("6:00"));
	}

	@Test
	public void eventIsCreatedEditedCopiedPastedDeletedAndSaved() throws Exception {
		// 14:00 today; the interval is one hour (3600000 ms).
		Date start = new SimpleDateFormat("yyyyMMddHHmm").parse(day(0) + "1400");
		main.newEvent(calId(), new DateInterval(start, new Date(start.getTime() + 3600000)));
		EventFrame frame = eventFrame();
		((JTextField) field(frame, "summaryField")).setText("Created");
		button(frame.getContentPane(), "OK").doClick();
		assertNotNull(label("14:00 Created"));
		assertTrue(main.getFrame().getTitle().endsWith(" *"));
		// Index 4 because the new event is expected after the four read from the file.
		VEvent created = (VEvent) events().get(4);
		assertEquals("mailto:me@mail.example", created.getOrganizer().getValue());

		// Going by the counts, item 0 of the event menu copies and item 1 of the empty-day menu
		// pastes: five events become six, and the pasted copy must get a new UID.
		BizcalPopupCallback popup = new BizcalPopupCallback(main);
		Event event = new Event();
		event.setOrgEvent(created);
		((AbstractButton) popup.getEventPopupMenu(calId(), event).getComponent(0)).doClick();
		((AbstractButton) popup.getEmptyPopupMenu(calId(), start).getComponent(1)).doClick();
		assertEquals(6, events().size());
		VEvent pasted = (VEvent) events().get(5);
		assertEquals("Created", pasted.getSummary().getValue());
		assertFalse(created.getUid().getValue().equals(pasted.getUid().getValue()));

		// Item 1 of the event menu removes the pasted copy, taking six events back to five.
		event.setOrgEvent(pasted);
		((AbstractButton) popup.getEventPopupMenu(calId(), event).getComponent(1)).doClick();
		assertEquals(5, events().size());

		// The first event (the timed meeting) is selected through the selection list itself,
		// copied, deleted and pasted back, so it ends last.
		main.getSelectedEvents().add(new Tuple(calId(), events().get(0)));
		main.copySelected();
		main.deleteSelected();
		assertEquals(4, events().size());
		assertNull(label("10:00 Timed meeting"));
		main.paste(calId());
		assertNotNull(label("10:00 Timed meeting"));

		main.save();
		assertFalse(main.getFrame().getTitle().endsWith(" *"));
		// A null id reads every event. After the meeting moves to the end, the list is: full day,
		// standup, holiday block, Created, meeting. That puts Created at index 3 if saving keeps
		// list order.
		List reopened = new LocalCalendar(file).getEvents(null);
		assertEquals(5, reopened.size());
		assertEquals("Created", ((VEvent) reopened.get(3)).getSummary().getValue());
	}

	@Test
	public void calendarIsHiddenAndShownAgain() throws Exception {
		// Closing the calendar must hide its events and uncheck the menu item named after the
		// file; clicking that item shows them again.
		new BizcalListener(main).closeCalendar(calId());
		assertNull(label("10:00 Timed meeting"));
		JCheckBoxMenuItem item = (JCheckBoxMenuItem) menuItem(main.getMenuBar(), "cal.ics");
		assertFalse(item.isSelected());
		item.doClick();
		assertNotNull(label("10:00 Timed meeting"));
	}

	@Test
	public void viewChoiceIsKeptAndRecentFileReopens() throws Exception {
		menuItem(main.getMenuBar(), "Month").doClick();
		// close must return true here, and it is what writes the month choice into
		// preferences.xml.
		assertTrue(main.close());
		String saved = Files.readString(new File(System.getProperty("user.home"), ".obnenor/preferences.xml").toPath());
		assertTrue(saved.contains("<curr-view>month</curr-view>"));

		main = new Main();
		// A new Main opens no file until the recent-files item, whose text is the path passed to
		// open, is clicked.
		assertNull(main.getCalendarFile());
		menuItem(main.getMenuBar(), file.getPath()).doClick();
		assertEquals(file.getAbsolutePath(), calId());
		assertNotNull(label("10:00 Timed meeting"));
	}

	@Test(timeout = 20000)
	public void alarmDialogAppearsBeforeTheStart() throws Exception {
		// Five minutes and 1.5 s ahead; the test expects the alarm choice at index 1 to fire well
		// within the 20 s timeout.
		Date start = new Date(System.currentTimeMillis() + 5 * 60000 + 1500);
		main.newEvent(calId(), new DateInterval(start, new Date(start.getTime() + 60000)));
		EventFrame frame = eventFrame();
		((javax.swing.JComboBox) field(frame, "alarmCombo")).setSelectedIndex(1);
		button(frame.getContentPane(), "OK").doClick();
		while (dialog("Alarm") == null) {
			Thread.sleep(100);
		}
	}

	@Test(timeout = 20000)
	public void alarmsDaysAheadWithoutSummaryAndAtAFixedTimeAppear() throws Exception {
		// Times are written in UTC with a Z suffix so the triggers do not depend on the default
		// time zone.
		SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		long soon = System.currentTimeMillis() + 2000;
		// Event 5 has no SUMMARY; it starts one day plus 2 s ahead (86400000 ms) and ends at 25 h
		// (90000000 ms), so its -P1D trigger falls about 2 s from now. Event 6's absolute trigger
		// is also 2 s ahead.
		Files.writeString(file.toPath(), "BEGIN:VCALENDAR\r\nPRODID:-//test//EN\r\nVERSION:2.0\r\n"
				+ event("5", "DTSTART:" + utc.format(new Date(soon + 86400000)) + "\r\nDTEND:" + utc.format(new Date(soon + 90000000))
						+ "\r\nBEGIN:VALARM\r\nACTION:DISPLAY\r\nTRIGGER:-P1D\r\nEND:VALARM\r\n")
				+ event("6", "DTSTART:" + utc.format(new Date(soon + 3600000)) + "\r\nDTEND:" + utc.format(new Date(soon + 7200000))
						+ "\r\nSUMMARY:Fixed\r\nBEGIN:VALARM\r\nACTION:DISPLAY\r\nTRIGGER;VALUE=DATE-TIME:" + utc.format(new Date(soon))
						+ "\r\nEND:VALARM\r\n")
				+ "END:VCALENDAR\r\n");
		main.open(file.getPath());
		int seen = 0;
		// Each alarm is disposed once seen so the next dialog("Alarm") call finds the other; two
		// must appear.
		while (seen < 2) {
			JDialog alarm = dialog("Alarm");
			if (alarm != null) {
				alarm.dispose();
				seen++;
			}
			Thread.sleep(100);
		}
	}

	@Test(timeout = 20000)
	public void brokenFileAtTheStartShowsTheErrorThenTheWindow() throws Exception {
		// A DTSTART with a non-digit cannot be parsed.
		Files.writeString(file.toPath(), "BEGIN:VCALENDAR\r\n" + event("1", "DTSTART:2026121XT100000\r\n") + "END:VCALENDAR\r\n");
		// Main.main runs on its own thread so this one can keep polling and close the error
		// dialog.
		new Thread(() -> Main.main(new String[] { file.getPath() })).start();
		boolean error = false;
		while (true) {
			JDialog dialog = dialog("Error");
			if (dialog != null) {
				dialog.dispose();
				error = true;
			}
			// At the first visible frame, the error dialog must already have been seen, so the
			// window may appear only after the error.
			for (Window window : Window.getWindows()) {
				if (window instanceof javax.swing.JFrame && window.isVisible()) {
					assertTrue(error);
					return;
				}
			}
			Thread.sleep(100);
		}
	}

	@Test
	public void firstRunSavesThePreferences() throws Exception {
		String home = System.getProperty("user.home");
		// An empty folder as user.home means no preferences exist yet. The finally restores it
		// because the other tests and writePreferences read this property.
		System.setProperty("user.home", tmp.newFolder().getPath());
		try {
			assertTrue(new Main().close());
			assertTrue(new File(System.getProperty("user.home"), ".obnenor/preferences.xml").exists());
		} finally {
			System.setProperty("user.home", home);
		}
	}

	/**
	 * Looks only at the direct items of each top-level menu, not inside submenus.
	 */
	static AbstractButton menuItem(JMenuBar bar, String text) {
		for (int i = 0; i < bar.getMenuCount(); i++) {
			for (Component item : bar.getMenu(i).getMenuComponents()) {
				if (item instanceof AbstractButton && text.equals(((AbstractButton) item).getText())) {
					return (AbstractButton) item;
				}
			}
		}
		return null;
	}
}
