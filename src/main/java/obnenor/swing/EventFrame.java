/*
 * Edits one iCalendar event in a frame with a General tab, built by createGeneralPane, and a
 * Recurence tab from RecurPanel. The constructor copies the summary, start, end, first alarm,
 * description and organizer from the VEvent into widgets, and hands the event to the attendee and
 * categories fields. Nothing is written back until ok(). It sets those properties, rebuilds the
 * alarm list, lets the recurrence, attendee and categories parts populate the event, stamps
 * LAST-MODIFIED and a DIRTY marker, then refreshes Main and disposes the frame. Cancel disposes
 * the frame without writing anything.
 */
package obnenor.swing;

import bizcal.swing.DateTimeEditor;
import bizcal.swing.util.ErrorHandler;
import bizcal.swing.util.ResourceIcon;
import bizcal.swing.util.TableLayoutPanel;
import bizcal.swing.util.TableLayoutPanel.Cell;
import bizcal.swing.util.TableLayoutPanel.Row;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import obnenor.model.Resource;
import obnenor.util.ButtonRow;
import obnenor.util.ItemWrapper;

import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.Duration;
import net.fortuna.ical4j.model.property.LastModified;
import net.fortuna.ical4j.model.property.Organizer;
import net.fortuna.ical4j.model.property.Summary;
import net.fortuna.ical4j.model.property.Trigger;
import net.fortuna.ical4j.model.property.XProperty;

public class EventFrame extends JFrame {

	private static final long serialVersionUID = 1L;
	private Main main;
	private JTextField summaryField;
	private DateTimeEditor startEditor;
	private DateTimeEditor endEditor;
	private JTextArea descArea;
	private VEvent vevent;
	private RecurPanel recurPanel;
	private AttendeeField attendeeField;
	private JPanel generalPanel;
	private CategoriesField categoriesField;
	/**
	 * Entries by index: 0 is the empty choice for no alarm, and 1 to 4 are the 5, 15, 30 and 60
	 * minute presets. Index 5 exists only when the event's first alarm matches none of the
	 * presets.
	 */
	private JComboBox alarmCombo;

	public EventFrame(VEvent vevent, Main main) throws Exception {
		this.main = main;
		this.vevent = vevent;

		setIconImage(new ResourceIcon("/obnenor/res/days.gif").getImage());

		getContentPane().setLayout(new BorderLayout());

		JTabbedPane tabPane = new JTabbedPane();
		getContentPane().add(tabPane, BorderLayout.CENTER);

		// createGeneralPane assigns summaryField and the other editors, so it must run before the
		// focus calls below and before ok() can work.
		generalPanel = createGeneralPane(vevent);
		tabPane.add(tr("General"), generalPanel);

		recurPanel = new RecurPanel(vevent);
		tabPane.add(tr("Recurence"), recurPanel);

		getContentPane().add(createButtonRow(), BorderLayout.SOUTH);

		// This is the size that ok() stored last; cancel() does not store one.
		setSize(main.getDefaultPreferences().getEventFrameSize());
		
		summaryField.requestFocusInWindow();
		// Selecting the whole summary lets typing replace it at once.
		summaryField.selectAll();
		
	}

	@SuppressWarnings("unchecked")
	private JPanel createGeneralPane(VEvent vevent) throws Exception {

		TableLayoutPanel panel = new TableLayoutPanel();

		PropertyList props = vevent.getProperties();

		Summary summary = (Summary) props.getProperty(Property.SUMMARY);

		// A missing SUMMARY becomes empty text, so the title reads "Event - " instead of failing.
		String summaryText = "";
		if (summary != null) {
			summaryText = summary.getValue();
		}
		setTitle(tr("Event") + " - " + summaryText);

		panel.createColumn(5);
		panel.createColumn();
		panel.createColumn(5);
		panel.createColumn(TableLayout.FILL);
		panel.createColumn(5);

		panel.createRow(5);

		Row row = panel.createRow();
		row.createCell();
		row.createCell(new JLabel(tr("Summary") + ": "), TableLayout.CENTER, TableLayout.RIGHT);
		row.createCell();
		summaryField = new JTextField(30);
		summaryField.setText(summaryText);
		row.createCell(summaryField, TableLayout.CENTER, TableLayout.FULL);

		panel.createRow(5);

		row = panel.createRow();
		row.createCell();
		row.createCell(new JLabel(tr("Start") + ": "), TableLayout.CENTER, TableLayout.RIGHT);
		DtStart dtstart = (DtStart) props.getProperty(Property.DTSTART);
		startEditor = new DateTimeEditor();
		// The event must carry DTSTART. The end comes from DTEND or else from DURATION.
		startEditor.setValue(dtstart.getDate());
		row.createCell();
		row.createCell(startEditor.getComponent());

		panel.createRow(5);

		row = panel.createRow();
		row.createCell();
		row.createCell(new JLabel(tr("End") + ": "), TableLayout.CENTER, TableLayout.RIGHT);
		DtEnd dtend = vevent.getEndDate();
		endEditor = new DateTimeEditor();
		endEditor.setValue(dtend.getDate());
		row.createCell();
		row.createCell(endEditor.getComponent());

		panel.createRow(5);

		row = panel.createRow();
		row.createCell();
		row.createCell(new JLabel(tr("Alarm") + ": "), TableLayout.CENTER, TableLayout.RIGHT);
		row.createCell();
		VAlarm alarm = null;
		Dur dur = null;
		// Only the first alarm is shown and edited. Its trigger duration is null when the trigger
		// holds an absolute time, and the combo then lists that time.
		if (vevent.getAlarms().size() > 0) {
			alarm = (VAlarm) vevent.getAlarms().get(0);
			Trigger trigger = (Trigger) alarm.getProperty(Property.TRIGGER);
			dur = trigger.getDuration();
		}

		alarmCombo = new JComboBox();
		ItemWrapper wrapper = new ItemWrapper(null, "");
		alarmCombo.addItem(wrapper);
		// The Dur arguments are days, hours, minutes and seconds, so this is 5 minutes and dur1h
		// below is 1 hour.
		Dur dur5m = new Dur(0, 0, 5, 0);
		wrapper = new ItemWrapper(dur5m, "5 " + tr("min"));
		alarmCombo.addItem(wrapper);
		Dur dur15m = new Dur(0, 0, 15, 0);
		wrapper = new ItemWrapper(dur15m, "15 " + tr("min"));
		alarmCombo.addItem(wrapper);
		Dur dur30m = new Dur(0, 0, 30, 0);
		wrapper = new ItemWrapper(dur30m, "30 " + tr("min"));
		alarmCombo.addItem(wrapper);
		Dur dur1h = new Dur(0, 1, 0, 0);
		wrapper = new ItemWrapper(dur1h, "1 " + tr("hour"));
		alarmCombo.addItem(wrapper);

		// Preselect the entry matching the existing alarm trigger
		if (alarm == null) {
			alarmCombo.setSelectedIndex(0);
		} else if (dur != null) {
			// Durations are compared by their text form. An existing 15-minute trigger selects
			// index 2, while a 10-minute trigger matches no preset and is appended as index 5
			// under its own text.
			if (dur.toString().equals(dur5m.toString())) {
				alarmCombo.setSelectedIndex(1);
			} else if (dur.toString().equals(dur15m.toString())) {
				alarmCombo.setSelectedIndex(2);
			} else if (dur.toString().equals(dur30m.toString())) {
				alarmCombo.setSelectedIndex(3);
			} else if (dur.toString().equals(dur1h.toString())) {
				alarmCombo.setSelectedIndex(4);
			} else {
				alarmCombo.addItem(new ItemWrapper(dur, dur.toString()));
				alarmCombo.setSelectedIndex(5);
			}
		} else {
			// No duration means an absolute trigger. Its DateTime becomes the entry's value and
			// the trigger's text becomes its label, and ok() turns this back into a VAlarm at that
			// time.
			Trigger trigger = (Trigger) alarm.getProperty(Property.TRIGGER);
			alarmCombo.addItem(new ItemWrapper(trigger.getDateTime(), trigger.getValue()));
			alarmCombo.setSelectedIndex(5);
		}
		row.createCell(alarmCombo);

		panel.createRow(5);

		// This is the only row set to fill, so extra frame height goes to the description area.
		row = panel.createRow(TableLayout.FILL);
		row.createCell();

		descArea = new JTextArea(5, 30);
		Description desc = (Description) props.getProperty(Property.DESCRIPTION);
		if (desc != null) {
			descArea.setText(desc.getValue());
		}
		Cell descCell = row.createCell();
		descCell.setColumnSpan(3);
		descCell.setHorizontalAlignment(TableLayout.FULL);
		descCell.setVerticalAlignment(TableLayout.FULL);
		descCell.put(new JScrollPane(descArea));

		panel.createRow(5);

		row = panel.createRow();
		row.createCell();
		row.createCell(new JLabel(tr("Organizer") + ": "), TableLayout.CENTER, TableLayout.RIGHT);

		Organizer org = (Organizer) props.getProperty(Property.ORGANIZER);
		row.createCell();
		JTextField organizerField = new JTextField(30);
		if (org != null) {
			// Value has the form "<scheme>:<address>"; skip the scheme
			StringTokenizer tokenizer = new StringTokenizer(org.getValue(), ":");
			tokenizer.nextToken();
			String orgValue = tokenizer.nextToken();
			// The address is looked up among Main's resources: a known resource shows its common
			// name, and an unknown one shows the bare address.
			Resource resource = main.getResource(orgValue);
			if (resource == null) {
				organizerField.setText(orgValue);
			} else {
				organizerField.setText(resource.getCn());
			}
		}
		// The organizer is display only; ok() never writes it back.
		organizerField.setEditable(false);
		row.createCell(organizerField, TableLayout.CENTER, TableLayout.FULL);

		panel.createRow(5);

		row = panel.createRow();
		row.createCell();
		JButton attendeeButton = new JButton(tr("Attendees..."));
		attendeeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					showAttendeeDialog();
				} catch (Exception ex) {
					ErrorHandler.handleError(ex);
				}
			}
		});
		row.createCell(attendeeButton);
		row.createCell();
		// The field receives the event and the panel. showAttendeeDialog replaces its text, and
		// ok() calls its populate().
		attendeeField = new AttendeeField(vevent, main, panel);
		row.createCell(attendeeField, TableLayout.CENTER, TableLayout.FULL);

		panel.createRow(5);

		row = panel.createRow();
		row.createCell();

		JButton categoriesButton = new JButton(tr("Categories..."));
		categoriesButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					showCategoriesDialog();
				} catch (Exception ex) {
					ErrorHandler.handleError(ex);
				}
			}
		});
		row.createCell(categoriesButton);
		row.createCell();
		// Wired like the attendee row: showCategoriesDialog fills the field, and ok() calls its
		// populate().
		categoriesField = new CategoriesField(vevent, main, panel);
		row.createCell(categoriesField, TableLayout.CENTER, TableLayout.FULL);

		panel.createRow(5);

		return panel;
	}

	private JPanel createButtonRow() throws Exception {
		ButtonRow row = new ButtonRow();

		JButton button = row.addButton("ok", tr("OK"));
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ok();
			}
		});

		button = row.addButton("cancel", tr("Cancel"));
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		});

		return row;
	}

	@SuppressWarnings("unchecked")
	private void ok() {
		try {

			PropertyList props = vevent.getProperties();

			Summary summary = (Summary) props.getProperty(Property.SUMMARY);
			// Created when absent, like DESCRIPTION below.
			if (summary == null) {
				summary = new Summary();
				props.add(summary);
			}
			summary.setValue(summaryField.getText());

			// DTSTART is taken as present, as when the pane was built, and receives the editor's
			// date as a DateTime.
			DtStart dtstart = (DtStart) props.getProperty(Property.DTSTART);
			dtstart.setDate(new DateTime(startEditor.getValue()));

			DtEnd dtend = (DtEnd) props.getProperty(Property.DTEND);
			if (dtend == null) {
				// An event given with DURATION keeps it, set to the new span.
				Duration duration = (Duration) props.getProperty(Property.DURATION);
				// Dur(start, end) measures the span between the two editor dates: a start of 10:00
				// and an end of 11:30 give a span of 1 hour 30 minutes.
				duration.setDuration(new Dur(startEditor.getValue(), endEditor.getValue()));
			} else {
				dtend.setDate(new DateTime(endEditor.getValue()));
			}

			// Every alarm is removed, including any after the first that the combo never showed,
			// and at most one is rebuilt from the selection.
			vevent.getAlarms().clear();

			Object dur;
			// Preset entries are ItemWrapper objects whose value is the Dur, or the DateTime of an
			// absolute trigger. The empty first entry wraps null and so adds no alarm.
			if (alarmCombo.getSelectedIndex() >= 0) {
				ItemWrapper wrapper = (ItemWrapper) alarmCombo.getSelectedItem();
				dur = wrapper.getValue();
			} else {
				// An index of -1 means the selected item is not one of the combo's entries, so the
				// item itself is used as the value.
				dur = alarmCombo.getSelectedItem();
			}
			// A Dur makes a relative alarm and a DateTime makes an alarm at a fixed time; null
			// adds no alarm.
			if (dur instanceof Dur) {
				vevent.getAlarms().add(new VAlarm((Dur) dur));
			} else if (dur != null) {
				vevent.getAlarms().add(new VAlarm((DateTime) dur));
			}

			Description desc = (Description) props.getProperty(Property.DESCRIPTION);
			if (desc == null) {
				desc = new Description();
				props.add(desc);
			}
			desc.setValue(descArea.getText());

			// Each part writes its own properties into the event before LAST-MODIFIED is stamped.
			recurPanel.populate();

			attendeeField.populate();

			categoriesField.populate();

			// All existing LAST-MODIFIED properties are removed, so only the new one with the
			// current time remains. The loop walks the list that getProperties(name) returns while
			// removing from the event's own list.
			Iterator iterator = vevent.getProperties().getProperties(Property.LAST_MODIFIED).iterator();
			while (iterator.hasNext()) {
				Property prop = (Property) iterator.next();
				vevent.getProperties().remove(prop);
			}
			vevent.getProperties().add(new LastModified(new DateTime(new Date())));
			// The DIRTY extension property marks this event as changed, once.
			if (vevent.getProperty("DIRTY") == null) {
				vevent.getProperties().add(new XProperty("DIRTY", "true"));
			}

			// Stored so that the next EventFrame opens at this size.
			main.getDefaultPreferences().setEventFrameSize(getSize());

			main.refresh();
			dispose();
			main.setDirty();

		} catch (Exception e) {
			ErrorHandler.handleError(e);
		}
	}

	private void cancel() {
		// Nothing is written back to the event here, and the frame size is not saved.
		dispose();
	}

	// Translation hook; returns the text unchanged.
	private static String tr(String txt) {
		return txt;
	}

	private void showAttendeeDialog() throws Exception {
		String attendeeText = AttendeePanel.show(vevent, main, this);
		// Only non-null text from AttendeePanel.show replaces the field.
		if (attendeeText != null) {
			attendeeField.setText(attendeeText);
		}
	}

	private void showCategoriesDialog() throws Exception {
		// The field takes whatever the dialog returns. Cancel returns null and keeps the field.
		String categoriesText = CategoriesPanel.show(vevent, main, this);
		if (categoriesText != null) {
			categoriesField.setText(categoriesText);
		}
	}
}
