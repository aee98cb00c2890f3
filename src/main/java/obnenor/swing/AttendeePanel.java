/*
 * A search panel for picking event attendees. Pressing Enter in the name field queries the
 * resource broker, and the results are listed as ItemWrapper entries built from each resource and
 * its description. Selecting a row appends that resource's common name to an AttendeeField below,
 * which holds the chosen names. The static show method wraps the panel in a modal dialog and
 * returns the field's text once the dialog closes. The field here is built without a parent, so it
 * offers no typing suggestions of its own.
 */
package obnenor.swing;

import bizcal.swing.util.ErrorHandler;
import bizcal.swing.util.TableLayoutPanel;
import bizcal.swing.util.TableLayoutPanel.Cell;
import bizcal.swing.util.TableLayoutPanel.Row;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import obnenor.model.Resource;
import obnenor.util.ButtonRow;
import obnenor.util.ItemWrapper;

import net.fortuna.ical4j.model.component.VEvent;

@SuppressWarnings("rawtypes")
public class AttendeePanel extends TableLayoutPanel {

	private static final long serialVersionUID = 1L;
	private Main main;
	private JTextField searchField;
	private DefaultTableModel resultModel;
	private JTable resultList;
	private AttendeeField choosenField;

	public AttendeePanel(VEvent vevent, Main main) throws Exception {
		this.main = main;
		// There are five columns: width-5 margins around a label column, with the last content
		// column filling the remaining width for the inputs.
		createColumn(5);
		createColumn();
		createColumn(5);
		createColumn(TableLayout.FILL);
		createColumn(5);

		// Rows alternate width-5 spacers with content rows, and each content row starts with an
		// empty cell in the left margin column.
		createRow(5);
		Row row = createRow();
		row.createCell();
		row.createCell(new JLabel(tr("Name") + ":"));
		row.createCell();
		searchField = new JTextField(20);
		searchField.addKeyListener(new SearchListener(this));
		row.createCell(searchField, TableLayout.TOP, TableLayout.FULL);

		createRow(5);
		row = createRow();
		row.createCell();
		resultModel = new DefaultTableModel();
		resultModel.addColumn(tr("Search result"));
		resultList = new JTable(resultModel);
		// Makes the results table show about ten rows before scrolling.
		setVisibleRowCount(resultList, 10);
		resultList.getSelectionModel().addListSelectionListener(new ResultListener());
		Cell c = row.createCell();
		// Spanning three columns lets the results table cover the label, gap and fill columns
		// under the search row.
		c.setColumnSpan(3);
		c.put(new JScrollPane(resultList));

		createRow(5);
		row = createRow();
		row.createCell();
		row.createCell(new JLabel(tr("Selected") + ":"));
		row.createCell();
		choosenField = new AttendeeField(vevent, main);
		row.createCell(choosenField, TableLayout.TOP, TableLayout.FULL);

		createRow(5);
	}

	private static class SearchListener extends KeyAdapter {

		final AttendeePanel owner;

		SearchListener(AttendeePanel owner) {
			this.owner = owner;
		}

		public void keyPressed(KeyEvent evt) {
			// Only Enter runs a search, so ordinary typing does not query the broker on every key.
			if (evt.getKeyCode() != KeyEvent.VK_ENTER) return;
			try {
				owner.search();
			}
			catch (Exception ex) {
				ErrorHandler.handleError(ex);
			}
		}
	}

	private void search() throws Exception {
		// Clearing the selection first means the selection listener finds no selected row while
		// rows are removed, so it appends nothing during the reset.
		resultList.clearSelection();
		while (resultModel.getRowCount() > 0) {
			resultModel.removeRow(0);
		}
		// With no broker the list is simply left empty.
		if (main.getResourceBroker() == null) return;
		List v = main.getResourceBroker().search(searchField.getText(), false);
		Iterator it = v.iterator();
		Resource r;
		Object[] row;
		while (it.hasNext()) {
			r = (Resource) it.next();
			row = new Object[1];
			// The resource is wrapped together with its description, and ResultListener later
			// unwraps the resource from this cell.
			row[0] = new ItemWrapper(r, r.getDescription());
			resultModel.addRow(row);
		}
	}

	private class ResultListener implements ListSelectionListener {

		public void valueChanged(ListSelectionEvent e) {
			// Intermediate events during a mouse drag are skipped, so one selection appends one
			// name.
			if (e.getValueIsAdjusting()) return;
			int i = resultList.getSelectedRow();
			// A cleared selection gives -1, which is ignored here.
			if (i < 0 || i >= resultModel.getRowCount()) return;
			ItemWrapper w = (ItemWrapper) resultModel.getValueAt(i, 0);
			Resource r = (Resource) w.getValue();
			String s = choosenField.getText();
			// The name is appended after the existing text without any duplicate check, so
			// choosing a resource already listed adds it a second time.
			s = s + r.getCn() + "; ";
			choosenField.setText(s);
		}
	}

	/**
	 * Returns its argument unchanged, so labels appear exactly as written.
	 */
	private static String tr(String s) {
		return s;
	}

	private void setVisibleRowCount(JTable table, int rowCount) {
		Dimension d = table.getPreferredScrollableViewportSize();
		// For example, 10 rows of height 16 give a viewport 160 high, while the width keeps its
		// preferred value.
		d.height = rowCount * table.getRowHeight();
		table.setPreferredScrollableViewportSize(d);
	}

	/**
	 * Stores the selected names as the event's attendees, as the field itself does.
	 */
	public void populate() throws Exception {
		choosenField.populate();
	}

	/**
	 * Opens a modal dialog and returns the selected text once it closes. Cancel returns null.
	 * Closing by the window frame keeps the text, just as OK does. It does not change the event.
	 */
	public static String show(VEvent event, Main main, EventFrame frame) throws Exception {
		final JDialog dialog = new JDialog(frame);
		dialog.setTitle(tr("Search attendees"));
		final AttendeePanel panel = new AttendeePanel(event, main);
		final JPanel p = new JPanel();
		p.setLayout(new BorderLayout());
		p.add(panel, BorderLayout.CENTER);
		ButtonRow r = new ButtonRow();
		r.addButton("ok", tr("OK"));
		r.addButton("cancel", tr("Cancel"));
		r.setActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent evt) {
				if ("cancel".equals(evt.getActionCommand())) {
					// Cancel is recorded by dropping the field reference, which the return
					// statement checks after the dialog closes.
					panel.choosenField = null;
				}
				dialog.dispose();
			}
		});
		p.add(r, BorderLayout.SOUTH);
		dialog.setContentPane(p);
		dialog.pack();
		// Being modal makes setVisible block until dispose, so the return below reads the text
		// only after the dialog has closed.
		dialog.setModal(true);
		dialog.setVisible(true);
		return panel.choosenField == null ? null : panel.choosenField.getText();
	}
}
