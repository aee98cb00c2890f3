/*
 * Lets the user search the application's categories and add each picked name to a text field of
 * chosen categories. Each key release in the search field calls search(), which empties the result
 * table and refills it with the matching names. Selecting a row triggers ResultListener, which
 * appends that name to the chosen field. The static show() puts a new panel in a modal dialog with
 * OK and Cancel buttons and, once the dialog closes, returns the chosen field's text, or null
 * after Cancel.
 */
package obnenor.swing;

import bizcal.swing.util.ErrorHandler;
import bizcal.swing.util.TableLayoutPanel;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import obnenor.model.Category;
import obnenor.util.ButtonRow;

import net.fortuna.ical4j.model.component.VEvent;

public class CategoriesPanel extends TableLayoutPanel {

	private static final long serialVersionUID = 1L;
	private VEvent vevent;
	private Main main;
	private JTextField searchField;
	private DefaultTableModel resultModel;
	private JTable resultList;
	/**
	 * Holds the picks as text. show() sets it to null on Cancel, and that null is how show() tells
	 * its caller that nothing was chosen.
	 */
	private CategoriesField choosenField;

	public CategoriesPanel(final VEvent vevent, Main main) throws Exception {
		this.vevent = vevent;
		this.main = main;

		createColumn(5);
		createColumn();
		createColumn(5);
		createColumn(TableLayout.FILL);
		createColumn(5);

		createRow(5);

		Row row = createRow();
		row.createCell();
		row.createCell(new JLabel(tr("Category")+":"));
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
		setVisibleRowCount(resultList, 10);
		resultList.getSelectionModel().addListSelectionListener(new ResultListener());
		Cell resultCell = row.createCell();
		resultCell.setColumnSpan(3);
		resultCell.put(new JScrollPane(resultList));

		createRow(5);

		row = createRow();
		row.createCell();
		row.createCell(new JLabel(tr("Selected")+":"));
		row.createCell();
		choosenField = new CategoriesField(vevent, main);
		row.createCell(choosenField, TableLayout.TOP, TableLayout.FULL);

		createRow(5);

		// The search field is still empty here, so the pattern is ".*" and the table opens listing
		// every category.
		search();
	}

	private static class SearchListener extends KeyAdapter {
		final CategoriesPanel categoriesPanel;
		
		SearchListener(CategoriesPanel categoriesPanel) {
			this.categoriesPanel = categoriesPanel;
		}
		
		/**
		 * The search runs on every key release, after the field's text already holds the new
		 * character. Text that is not a valid regex makes Pattern.compile throw, and ErrorHandler
		 * receives that error.
		 */
		public void keyReleased(KeyEvent e) {
			try {
				categoriesPanel.search();
			} catch (Exception ex) {
				ErrorHandler.handleError(ex);
			}
		}
	}

	// Lists every category whose name starts with the search text (treated as a regex).
	private void search() throws Exception {

		resultList.clearSelection();
		while (resultModel.getRowCount() > 0) {
			resultModel.removeRow(0);
		}

		// matches() must cover the whole name, so the text "Wo" gives the pattern "Wo.*", which
		// accepts "Work" but not "Homework". Matching is case-sensitive.
		Pattern p = Pattern.compile(searchField.getText() + ".*");

		for (Iterator iterator = main.getCategories().iterator(); iterator.hasNext();) {

			Category cat = (Category) iterator.next();

			if (!p.matcher(cat.getName()).matches()) {
				continue;
			}

			Object[] row = new Object[] { cat.getName() };
			resultModel.addRow(row);
		}
	}

	private class ResultListener implements ListSelectionListener {
		public void valueChanged(ListSelectionEvent e) {
			if (e.getValueIsAdjusting()) {
				return;
			}

			int row = resultList.getSelectedRow();
			if (row < 0) {
				return;
			}

			// Ignores a selection index that lies beyond the current rows.
			if (row >= resultModel.getRowCount())
				return;

			String category = (String) resultModel.getValueAt(row, 0);

			// Each pick is appended with a "; " separator: a field holding "Work; " becomes "Work;
			// Home; " after Home is picked. Nothing here checks whether the name is already in the
			// field.
			String selected = choosenField.getText();
			selected += category + "; ";
			choosenField.setText(selected);
		}
	}

	// Translation hook; returns the text unchanged.
	private static String tr(String txt) {
		return txt;
	}

	private void setVisibleRowCount(JTable table, int rowCount) {
		Dimension dim = table.getPreferredScrollableViewportSize();
		// Only the height changes: with a row height of 16 pixels, ten rows give a 160-pixel
		// viewport, and the width stays as it was.
		dim.height = rowCount * table.getRowHeight();
		table.setPreferredScrollableViewportSize(dim);
	}

	public static String show(VEvent vevent, Main main, EventFrame eventFrame) throws Exception {
		final JDialog dialog = new JDialog(eventFrame);
		dialog.setTitle(tr("Search resource"));
		final CategoriesPanel categoriesPanel = new CategoriesPanel(vevent, main);
		JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new BorderLayout());
		contentPanel.add(categoriesPanel, BorderLayout.CENTER);
		ButtonRow buttonRow = new ButtonRow();
		buttonRow.addButton("ok", tr("OK"));
		buttonRow.addButton("cancel", tr("Cancel"));
		buttonRow.setActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if ("cancel".equals(e.getActionCommand())) {
					// On cancel the field is dropped, so the caller gets null back.
					categoriesPanel.choosenField = null;
				}
				dialog.dispose();
			}
		});
		contentPanel.add(buttonRow, BorderLayout.SOUTH);

		dialog.setContentPane(contentPanel);
		dialog.pack();
		// The dialog is made modal before setVisible(true), so that call blocks until an OK or
		// Cancel click disposes it. Only then is the chosen field read.
		dialog.setModal(true);
		dialog.setVisible(true);

		// Closing the dialog from its window frame bypasses the button listener, so the field
		// stays set and its text is returned, as with OK.
		return categoriesPanel.choosenField == null ? null : categoriesPanel.choosenField.getText();
	}
}
