/*
 * Shows a frequency combo and an occurrence-count field for one VEvent, filled from its existing
 * RRULE in the constructor. The event is changed only when populate is called. The combo holds
 * ItemWrappers whose values are ical4j frequency constants, with null standing for no recurrence.
 * The layout is a TableLayout grid of a label column and a field column set between 5-pixel gutter
 * columns and rows.
 */
package obnenor.swing;

import bizcal.swing.util.TableLayoutPanel;

import info.clearthought.layout.TableLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import obnenor.util.ItemWrapper;

import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.RRule;

/**
 * Edits the event's RRULE as a frequency and a count of occurrences; an empty count means no end.
 */
public class RecurPanel extends TableLayoutPanel {

	private static final long serialVersionUID = 1L;
	private VEvent vevent;
	private JComboBox freqCombo = new JComboBox();
	private JTextField countField = new JTextField(5);

	public RecurPanel(VEvent vevent) {
		this.vevent = vevent;

		// Added first, so the combo selects it when the event has no RRULE; populate reads its
		// null value as no recurrence.
		freqCombo.addItem(new ItemWrapper(null, tr("None")));
		freqCombo.addItem(new ItemWrapper(Recur.DAILY, tr("Daily")));
		freqCombo.addItem(new ItemWrapper(Recur.WEEKLY, tr("Weekly")));
		freqCombo.addItem(new ItemWrapper(Recur.MONTHLY, tr("Monthly")));
		freqCombo.addItem(new ItemWrapper(Recur.YEARLY, tr("Yearly")));

		RRule rrule = (RRule) vevent.getProperty(Property.RRULE);
		if (rrule != null) {
			Recur recur = rrule.getRecur();
			// The frequencies differ, so at most one item matches; a frequency not in the list,
			// such as HOURLY, leaves None selected.
			for (int i = 0; i < freqCombo.getItemCount(); i++) {
				if (recur.getFrequency().equals(((ItemWrapper) freqCombo.getItemAt(i)).getValue())) {
					freqCombo.setSelectedIndex(i);
				}
			}
			// A rule without a positive COUNT leaves the field empty, which populate reads as no
			// end.
			if (recur.getCount() > 0) {
				countField.setText("" + recur.getCount());
			}
		}

		createColumn(5);
		createColumn();
		createColumn(5);
		createColumn(TableLayout.FILL);
		createColumn(5);

		createRow(5);
		Row row = createRow();
		row.createCell();
		row.createCell(new JLabel(tr("Frequency") + ": "), TableLayout.CENTER, TableLayout.RIGHT);
		row.createCell();
		row.createCell(freqCombo, TableLayout.CENTER, TableLayout.LEFT);

		createRow(5);
		row = createRow();
		row.createCell();
		row.createCell(new JLabel(tr("Occurrences") + ": "), TableLayout.CENTER, TableLayout.RIGHT);
		row.createCell();
		row.createCell(countField, TableLayout.CENTER, TableLayout.LEFT);
		createRow(TableLayout.FILL);
	}

	/**
	 * Replaces the event's RRULE with the chosen one, or removes it for none.
	 */
	@SuppressWarnings("unchecked")
	public void populate() throws Exception {
		PropertyList props = vevent.getProperties();
		// The old rule is removed in every case, so None deletes recurrence and other parts of the
		// old rule, such as UNTIL or BYDAY, are not carried over.
		RRule rrule = (RRule) props.getProperty(Property.RRULE);
		if (rrule != null) {
			props.remove(rrule);
		}
		String freq = (String) ((ItemWrapper) freqCombo.getSelectedItem()).getValue();
		if (freq == null) {
			return;
		}
		// For example, Weekly with 4 in the field gives FREQ=WEEKLY;COUNT=4.
		String rule = "FREQ=" + freq;
		if (countField.getText().trim().length() > 0) {
			// Text that is not a whole number makes parseInt throw after the old RRULE has already
			// been removed.
			rule += ";COUNT=" + Integer.parseInt(countField.getText().trim());
		}
		props.add(new RRule(new Recur(rule)));
	}

	// Translation hook; returns the text unchanged.
	private static String tr(String txt) {
		return txt;
	}
}
