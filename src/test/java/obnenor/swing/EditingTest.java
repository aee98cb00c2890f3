package obnenor.swing;

import static obnenor.swing.MainTest.button;
import static obnenor.swing.MainTest.dialog;
import static obnenor.swing.MainTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import bizcal.swing.DateTimeEditor;
import bizcal.util.DateInterval;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

import java.awt.Component;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import obnenor.model.Preferences;
import obnenor.model.ResourceBroker;
import obnenor.util.ICalUtil;

import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;

import org.dom4j.io.SAXReader;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * EventFrame and the attendee and category dialogs, with resources from the preferences or LDAP.
 */
public class EditingTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private Main main;
	private File file;

	private VEvent open(String preferences) throws Exception {
		MainTest.writePreferences(preferences);
		file = tmp.newFile("cal.ics");
		Files.writeString(file.toPath(), "BEGIN:VCALENDAR\r\nPRODID:-//test//EN\r\nVERSION:2.0\r\n"
				+ MainTest.event("1", "DTSTART:20270104T100000\r\nDTEND:20270104T110000\r\nSUMMARY:Before\r\n"
						+ "ORGANIZER:mailto:a@mail.example\r\n")
				+ "END:VCALENDAR\r\n");
		main = new Main();
		main.open(file.getPath());
		return main.getCalendarFile().getEvent("1");
	}

	@After
	public void tearDown() {
		MainTest.disposeAll();
	}

	static void type(Component field, String text, int keyCode) {
		((JTextField) field).setText(text);
		KeyEvent event = new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, keyCode, text.charAt(text.length() - 1));
		for (KeyListener listener : field.getKeyListeners()) {
			listener.keyPressed(event);
			listener.keyReleased(event);
		}
	}

	@Test
	public void okWritesEveryFieldAndTheFileKeepsIt() throws Exception {
		VEvent vevent = open(MainTest.PREFERENCES);
		EventFrame frame = new EventFrame(vevent, main);
		assertEquals("Anna Smith", ((JTextField) MainTest.components(frame, JTextField.class).get(3)).getText());
		((JTextField) field(frame, "summaryField")).setText("After");
		((DateTimeEditor) field(frame, "startEditor")).setValue(format.parse("2027-01-05 09:00"));
		((DateTimeEditor) field(frame, "endEditor")).setValue(format.parse("2027-01-05 10:30"));
		((JComboBox) field(frame, "alarmCombo")).setSelectedIndex(2);
		((JTextArea) field(frame, "descArea")).setText("Agenda");
		((JTextField) field(frame, "attendeeField")).setText("Anna Smith; bob@mail.example; ");
		((JTextField) field(frame, "categoriesField")).setText("Work; ");
		RecurPanel recur = (RecurPanel) field(frame, "recurPanel");
		((JComboBox) field(recur, "freqCombo")).setSelectedIndex(2);
		((JTextField) field(recur, "countField")).setText("3");
		button(frame.getContentPane(), "OK").doClick();

		PropertyList props = vevent.getProperties();
		assertEquals("After", vevent.getSummary().getValue());
		assertEquals(format.parse("2027-01-05 09:00"), vevent.getStartDate().getDate());
		assertEquals(format.parse("2027-01-05 10:30"), vevent.getEndDate().getDate());
		assertEquals("PT15M", ((VAlarm) vevent.getAlarms().get(0)).getTrigger().getValue());
		assertEquals("Agenda", vevent.getDescription().getValue());
		assertEquals("a@mail.example", ((Property) props.getProperties("ATTENDEE").get(0)).getValue());
		assertEquals("bob@mail.example", ((Property) props.getProperties("ATTENDEE").get(1)).getValue());
		assertEquals("Work", props.getProperty("CATEGORIES").getValue());
		assertEquals("FREQ=WEEKLY;COUNT=3", props.getProperty("RRULE").getValue());
		assertNotNull(props.getProperty("DIRTY"));
		assertNotNull(props.getProperty("LAST-MODIFIED"));
		List instances = ICalUtil.createEventInstances(main.getCalendarFile().getEvents(null),
				new DateInterval(format.parse("2027-01-01 00:00"), format.parse("2027-03-01 00:00")));
		assertEquals(3, instances.size());

		main.save();
		String saved = Files.readString(file.toPath());
		for (String line : new String[] { "SUMMARY:After", "TRIGGER;VALUE=DURATION:PT15M", "DESCRIPTION:Agenda", "ATTENDEE:a@mail.example",
				"ATTENDEE:bob@mail.example", "CATEGORIES:Work", "RRULE:FREQ=WEEKLY;COUNT=3" }) {
			assertTrue(line, saved.contains(line));
		}
		assertEquals(1, new obnenor.model.LocalCalendar(file).getEvent("1").getAlarms().size());
	}

	/** Opens a dialog from the frame's button and cancels it. */
	private static void cancelDialog(EventFrame frame, String button, String title) throws Exception {
		SwingUtilities.invokeLater(() -> button(frame.getContentPane(), button).doClick());
		while (dialog(title) == null) {
			Thread.sleep(100);
		}
		SwingUtilities.invokeAndWait(() -> button(dialog(title), "Cancel").doClick());
		SwingUtilities.invokeAndWait(() -> { });
	}

	@Test(timeout = 20000)
	public void cancelChangesNothing() throws Exception {
		VEvent vevent = open(MainTest.PREFERENCES);
		EventFrame frame = new EventFrame(vevent, main);
		frame.setVisible(true);
		((JTextField) field(frame, "summaryField")).setText("After");
		((JComboBox) field((RecurPanel) field(frame, "recurPanel"), "freqCombo")).setSelectedIndex(1);
		((JTextField) field(frame, "attendeeField")).setText("Bob; ");
		((JTextField) field(frame, "categoriesField")).setText("Work; ");
		cancelDialog(frame, "Attendees...", "Search attendees");
		cancelDialog(frame, "Categories...", "Search resource");
		assertEquals("Bob; ", ((JTextField) field(frame, "attendeeField")).getText());
		assertEquals("Work; ", ((JTextField) field(frame, "categoriesField")).getText());
		button(frame.getContentPane(), "Cancel").doClick();
		assertEquals("Before", vevent.getSummary().getValue());
		assertEquals(null, vevent.getProperty("RRULE"));
	}

	@Test
	public void okKeepsEventsOfOtherShapes() throws Exception {
		open(MainTest.PREFERENCES);
		Files.writeString(file.toPath(), "BEGIN:VCALENDAR\r\nPRODID:-//test//EN\r\nVERSION:2.0\r\n"
				+ MainTest.event("2", "DTSTART:20270104T100000\r\nDURATION:PT1H\r\n"
						+ "BEGIN:VALARM\r\nACTION:DISPLAY\r\nTRIGGER:-PT10M\r\nEND:VALARM\r\n")
				+ MainTest.event("3", "DTSTART:20270104T100000\r\nDTEND:20270104T110000\r\nSUMMARY:Fixed\r\n"
						+ "BEGIN:VALARM\r\nACTION:DISPLAY\r\nTRIGGER;VALUE=DATE-TIME:20270104T090000Z\r\nEND:VALARM\r\n")
				+ "END:VCALENDAR\r\n");
		main.open(file.getPath());
		VEvent vevent = main.getCalendarFile().getEvent("2");
		EventFrame frame = new EventFrame(vevent, main);
		assertEquals(format.parse("2027-01-04 11:00"), ((DateTimeEditor) field(frame, "endEditor")).getValue());
		((JTextField) field(frame, "summaryField")).setText("Named");
		((DateTimeEditor) field(frame, "endEditor")).setValue(format.parse("2027-01-04 12:00"));
		((JTextField) field(frame, "attendeeField")).setText("Bob Lake; ");
		button(frame.getContentPane(), "OK").doClick();
		assertEquals("Named", vevent.getSummary().getValue());
		assertEquals(format.parse("2027-01-04 12:00"), vevent.getEndDate().getDate());
		assertEquals("-PT10M", ((VAlarm) vevent.getAlarms().get(0)).getTrigger().getValue());
		assertEquals("Bob Lake; ", new AttendeeField(vevent, main).getText());

		vevent = main.getCalendarFile().getEvent("3");
		button(new EventFrame(vevent, main).getContentPane(), "OK").doClick();
		assertEquals("20270104T090000Z", ((VAlarm) vevent.getAlarms().get(0)).getTrigger().getValue());
		main.save();
		assertEquals("Named", new obnenor.model.LocalCalendar(file).getEvent("2").getSummary().getValue());
	}

	private void pickAttendee(VEvent vevent, String search) throws Exception {
		AttendeePanel panel = new AttendeePanel(vevent, main);
		type((Component) field(panel, "searchField"), search, KeyEvent.VK_ENTER);
		JTable results = (JTable) field(panel, "resultList");
		assertEquals(1, results.getRowCount());
		results.setRowSelectionInterval(0, 0);
		assertEquals("Anna Smith; ", ((JTextField) field(panel, "choosenField")).getText());
		panel.populate();
		assertEquals("anna@mail.example", vevent.getProperty("ATTENDEE").getValue());
	}

	@Test
	public void attendeesFromTheResourcesListAreSuggestedAndStoredByEmail() throws Exception {
		VEvent vevent = open(MainTest.PREFERENCES.replace("a@mail.example", "anna@mail.example"));
		pickAttendee(vevent, "Smi");

		EventFrame frame = new EventFrame(vevent, main);
		frame.setVisible(true);
		AttendeeField field = (AttendeeField) field(frame, "attendeeField");
		type(field, "Bob; ann", KeyEvent.VK_N);
		((AbstractButton) ((JPopupMenu) field(field, "attendeePopup")).getComponent(0)).doClick();
		assertEquals("Bob; Anna Smith; ", field.getText());
	}

	private static void click(Robot robot, Component component) {
		Point p = component.getLocationOnScreen();
		robot.mouseMove(p.x + component.getWidth() / 2, p.y + component.getHeight() / 2);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
	}

	/** Types into the field with real keys while its suggestions show, then clicks the first one. */
	private static String typeAndPick(Robot robot, JTextField field, String popup, String text) throws Exception {
		click(robot, field);
		for (char c : text.toCharArray()) {
			int shift = Character.isUpperCase(c) ? KeyEvent.VK_SHIFT : 0;
			if (shift != 0) robot.keyPress(shift);
			robot.keyPress(KeyEvent.getExtendedKeyCodeForChar(c));
			robot.keyRelease(KeyEvent.getExtendedKeyCodeForChar(c));
			if (shift != 0) robot.keyRelease(shift);
			robot.waitForIdle();
		}
		assertEquals(text, field.getText());
		click(robot, ((JPopupMenu) field(field, popup)).getComponent(0));
		return field.getText();
	}

	@Test
	public void suggestionsLeaveTheKeysToTheField() throws Exception {
		VEvent vevent = open(MainTest.PREFERENCES);
		EventFrame frame = new EventFrame(vevent, main);
		frame.setVisible(true);
		Robot robot = new Robot();
		robot.waitForIdle();
		assertEquals("Anna Smith; ", typeAndPick(robot, (JTextField) field(frame, "attendeeField"), "attendeePopup", "anna"));
		assertEquals("Work; ", typeAndPick(robot, (JTextField) field(frame, "categoriesField"), "categoriesPopup", "Wor"));
	}

	@Test
	public void attendeesFoundOnLdapAreCachedOnSave() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.setSchema(null);
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
		server.add("dn: cn=Anna Smith,dc=example,dc=com", "objectClass: person", "cn: Anna Smith", "sn: Smith",
				"mail: anna@mail.example");
		server.add("dn: cn=Bob Stone,dc=example,dc=com", "objectClass: person", "cn: Bob Stone", "sn: Stone",
				"mail: bob@mail.example");
		server.startListening();
		try {
			String ldap = "<preferences><ldap host=\"127.0.0.1\" port=\"" + server.getListenPort()
					+ "\" base=\"dc=example,dc=com\"/></preferences>";
			VEvent vevent = open(ldap);
			pickAttendee(vevent, "Smi");
			assertEquals("Bob Stone", main.getResource("bob@mail.example").getCn());
			// a second search appends nothing
			AttendeePanel panel = new AttendeePanel(vevent, main);
			type((Component) field(panel, "searchField"), "S", KeyEvent.VK_ENTER);
			((JTable) field(panel, "resultList")).setRowSelectionInterval(1, 1);
			String picked = ((JTextField) field(panel, "choosenField")).getText();
			type((Component) field(panel, "searchField"), "S", KeyEvent.VK_ENTER);
			assertEquals(picked, ((JTextField) field(panel, "choosenField")).getText());

			String project = new File(tmp.getRoot(), "obnenor").getPath();
			org.dom4j.Element element = new SAXReader().read(new java.io.StringReader(ldap)).getRootElement();
			ResourceBroker broker = new Preferences(element, project).getResourceBroker();
			broker.search("S", false);
			broker.saveCache();
			server.shutDown(true);
			assertEquals(2, new Preferences(element, project).getResourceBroker().search("S", true).size());
			assertEquals(0, new Preferences(element, project).getResourceBroker().search("S", false).size());
		} finally {
			server.shutDown(true);
		}
	}

	@Test
	public void categoriesArePickedFromThePreferencesList() throws Exception {
		VEvent vevent = open(MainTest.PREFERENCES);
		CategoriesPanel panel = new CategoriesPanel(vevent, main);
		JTable results = (JTable) field(panel, "resultList");
		assertEquals(3, results.getRowCount());
		type((Component) field(panel, "searchField"), "Ho", KeyEvent.VK_O);
		assertEquals(2, results.getRowCount());
		results.setRowSelectionInterval(1, 1);
		assertEquals("Home; ", ((JTextField) field(panel, "choosenField")).getText());
		type((Component) field(panel, "searchField"), "Hom", KeyEvent.VK_M);
		assertEquals("Home; ", ((JTextField) field(panel, "choosenField")).getText());

		EventFrame frame = new EventFrame(vevent, main);
		frame.setVisible(true);
		CategoriesField field = (CategoriesField) field(frame, "categoriesField");
		type(field, "Home; Wo", KeyEvent.VK_O);
		((AbstractButton) ((JPopupMenu) field(field, "categoriesPopup")).getComponent(0)).doClick();
		field.populate();
		assertEquals("Home,Work", vevent.getProperty("CATEGORIES").getValue());
	}
}
