package obnenor.swing;

import bizcal.swing.CalendarView;
import bizcal.swing.util.ErrorHandler;
import bizcal.swing.util.ResourceIcon;
import bizcal.util.DateInterval;
import bizcal.util.DateUtil;
import bizcal.util.Tuple;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import obnenor.model.Alarm;
import obnenor.model.BizcalModel;
import obnenor.model.CalendarFile;
import obnenor.model.DefaultResourceBroker;
import obnenor.model.LocalCalendar;
import obnenor.model.Preferences;
import obnenor.model.RecentFiles;
import obnenor.model.RemoteCalendar;
import obnenor.model.Resource;
import obnenor.model.ResourceBroker;
import obnenor.model.StatusListener;
import obnenor.util.XURL;

import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Attendee;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.Organizer;
import net.fortuna.ical4j.model.property.Summary;
import net.fortuna.ical4j.model.property.Uid;

/**
 * The calendar program: one calendar file shown in the day, week or month view.
 * Start: java -jar bin/ObneNor.jar [file.ics | http, ftp or sftp URL]
 */
public class Main implements StatusListener {

	private JFrame frame = new JFrame();
	private Preferences preferences;
	private RecentFiles recentFiles;
	private CalendarFile calFile;
	private BizcalModel model = new BizcalModel();
	private CalendarView view = new CalendarView(model);
	private MainMenuBar menuBar;
	private JLabel statusLabel = new JLabel(" ");
	private Alarm alarm = new Alarm(frame, model);
	/**
	 * Tuples (calendar id, VEvent) of the events selected in the view.
	 */
	private List selectedEvents = new ArrayList();
	/**
	 * VEvents copied for a later paste.
	 */
	private List clipBoard = new ArrayList();
	private boolean dirty = false;
	/**
	 * A date within the period the view shows.
	 */
	private Date currDate = new Date();

	public Main() throws Exception {
		preferences = new Preferences();
		// AttendeeField searches the broker without a null check.
		if (preferences.getResourceBroker() == null) {
			preferences.setResourceBroker(new DefaultResourceBroker());
		}
		recentFiles = new RecentFiles();
		view.setListener(new BizcalListener(this));
		view.setPopupMenuCallback(new BizcalPopupCallback(this));
		menuBar = new MainMenuBar(this, model);
		menuBar.setRecentFiles(recentFiles.getFiles());
		frame.setJMenuBar(menuBar);
		frame.getContentPane().add(view.getComponent(), BorderLayout.CENTER);
		frame.getContentPane().add(statusLabel, BorderLayout.SOUTH);
		frame.setIconImage(new ResourceIcon("/obnenor/res/days.gif").getImage());
		frame.setSize(preferences.getMainFrameSize());
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				try {
					if (close()) {
						System.exit(0);
					}
				} catch (Exception ex) {
					ErrorHandler.handleError(ex);
				}
			}
		});
		setView(preferences.getCurrView());
		updateTitle();
	}

	public static void main(String[] args) {
		try {
			Main main = new Main();
			if (args.length > 0) {
				try {
					main.open(args[0]);
				} catch (Exception e) {
					ErrorHandler.handleError(e);
				}
			}
			main.getFrame().setVisible(true);
		} catch (Exception e) {
			ErrorHandler.handleError(e);
		}
	}

	public JFrame getFrame() {
		return frame;
	}

	/**
	 * Opens an .ics file, or an http, ftp or sftp URL as a remote calendar, in place of the current
	 * calendar.
	 */
	public void open(String name) throws Exception {
		if (!closeCalendar()) {
			return;
		}
		if (name.indexOf("://") > 0) {
			setCalendarFile(new RemoteCalendar(new XURL(name), null, this));
		} else {
			File file = new File(name);
			setCalendarFile(new LocalCalendar(file));
			recentFiles.add(file);
			menuBar.setRecentFiles(recentFiles.getFiles());
		}
	}

	public void open() throws Exception {
		JFileChooser chooser = new JFileChooser();
		if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
			open(chooser.getSelectedFile().getPath());
		}
	}

	private void setCalendarFile(CalendarFile calFile) throws Exception {
		this.calFile = calFile;
		dirty = false;
		selectedEvents.clear();
		model.setFile(calFile);
		menuBar.setCalendars(calFile.getCalendars());
		refresh();
		updateTitle();
	}

	/**
	 * Asks whether a changed calendar is to be saved; false when the user cancels.
	 */
	private boolean closeCalendar() throws Exception {
		if (!dirty) {
			return true;
		}
		int answer = JOptionPane.showConfirmDialog(frame, tr("Save the changed calendar?"), tr("Save"),
				JOptionPane.YES_NO_CANCEL_OPTION);
		if (answer == JOptionPane.YES_OPTION) {
			save();
		}
		return answer == JOptionPane.YES_OPTION || answer == JOptionPane.NO_OPTION;
	}

	/**
	 * Ends the program's work: saves the preferences and the resource cache. False when the user
	 * cancels.
	 */
	public boolean close() throws Exception {
		if (!closeCalendar()) {
			return false;
		}
		preferences.setMainFrameSize(frame.getSize());
		preferences.save();
		getResourceBroker().saveCache();
		return true;
	}

	public void save() throws Exception {
		calFile.save();
		dirty = false;
		updateTitle();
		refresh();
	}

	/**
	 * Reads the calendar file again; a remote one is merged with the server's.
	 */
	public void refreshFile() throws Exception {
		calFile.refresh();
		refresh();
	}

	public void setView(String viewName) throws Exception {
		preferences.setCurrView(viewName);
		step(0);
	}

	/**
	 * Moves the view by the given number of periods and shows the period around currDate.
	 */
	public void step(int periods) throws Exception {
		int field = Calendar.DAY_OF_MONTH;
		if (Preferences.WEEK_VIEW.equals(preferences.getCurrView())) {
			field = Calendar.WEEK_OF_YEAR;
		} else if (Preferences.MONTH_VIEW.equals(preferences.getCurrView())) {
			field = Calendar.MONTH;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(DateUtil.round2Day(currDate));
		cal.add(field, periods);
		currDate = cal.getTime();
		if (field == Calendar.WEEK_OF_YEAR) {
			cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
		} else if (field == Calendar.MONTH) {
			cal.set(Calendar.DAY_OF_MONTH, 1);
		}
		model.setInterval(new DateInterval(cal.getTime(), field, 1));
		refresh();
	}

	public void status(final String text) throws Exception {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				statusLabel.setText(text.length() == 0 ? " " : text);
			}
		});
	}

	/**
	 * Rebuilds the model, the view and the alarms, on the Swing thread.
	 */
	public void refresh() throws Exception {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					try {
						refresh();
					} catch (Exception e) {
						ErrorHandler.handleError(e);
					}
				}
			});
			return;
		}
		model.refresh();
		view.refresh();
		// The alarms read every event of the file, so they wait for one.
		if (calFile != null) {
			alarm.refresh();
		}
	}

	public void setDirty() {
		dirty = true;
		updateTitle();
	}

	private void updateTitle() {
		String title = "ObneNor";
		if (calFile != null) {
			try {
				title += " - " + ((bizcal.common.Calendar) calFile.getCalendars().get(0)).getSummary();
			} catch (Exception e) {
				ErrorHandler.handleError(e);
			}
		}
		frame.setTitle(dirty ? title + " *" : title);
	}

	/**
	 * Adds an event over the interval to calendar calId and opens it for editing.
	 */
	@SuppressWarnings("unchecked")
	public void newEvent(Object calId, DateInterval interval) throws Exception {
		VEvent vevent = new VEvent();
		PropertyList props = vevent.getProperties();
		props.add(new Uid(createUid()));
		props.add(new DtStart(new DateTime(interval.getStart())));
		props.add(new DtEnd(new DateTime(interval.getEnd())));
		props.add(new Summary(""));
		Attendee owner = calFile.getAttendee(calId);
		if (owner != null) {
			props.add(new Organizer(owner.getCalAddress()));
		}
		calFile.add(calId, vevent);
		setDirty();
		refresh();
		new EventFrame(vevent, this).setVisible(true);
	}

	/**
	 * Adds to calendar calId a copy of each clipboard event under a new UID, at its own time.
	 */
	@SuppressWarnings("unchecked")
	public void paste(Object calId) throws Exception {
		Iterator i = clipBoard.iterator();
		while (i.hasNext()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(i.next());
			out.close();
			VEvent copy = (VEvent) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
			PropertyList props = copy.getProperties();
			props.remove(props.getProperty(Property.UID));
			props.add(new Uid(createUid()));
			calFile.add(calId, copy);
		}
		setDirty();
		refresh();
	}

	@SuppressWarnings("unchecked")
	public void copySelected() {
		clipBoard.clear();
		Iterator i = selectedEvents.iterator();
		while (i.hasNext()) {
			clipBoard.add(((Tuple) i.next()).elementAt(1));
		}
	}

	public void deleteSelected() throws Exception {
		Iterator i = selectedEvents.iterator();
		while (i.hasNext()) {
			Tuple tuple = (Tuple) i.next();
			calFile.delete(tuple.elementAt(0), (VEvent) tuple.elementAt(1));
		}
		selectedEvents.clear();
		setDirty();
		refresh();
	}

	private static String createUid() {
		return UUID.randomUUID().toString();
	}

	public List getSelectedEvents() {
		return selectedEvents;
	}

	public List getClipBoard() {
		return clipBoard;
	}

	public MainMenuBar getMenuBar() {
		return menuBar;
	}

	public CalendarFile getCalendarFile() {
		return calFile;
	}

	public Preferences getDefaultPreferences() {
		return preferences;
	}

	public ResourceBroker getResourceBroker() {
		return preferences.getResourceBroker();
	}

	public Resource getResource(String name) throws Exception {
		return getResourceBroker().get(name);
	}

	public List getCategories() {
		return preferences.getCategories();
	}

	public List getCategoriesStartingWith(String prefix) {
		return preferences.getCategoriesStartingWith(prefix);
	}

	// Translation hook; returns the text unchanged.
	private static String tr(String txt) {
		return txt;
	}
}
