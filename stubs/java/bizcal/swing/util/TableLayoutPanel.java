/*
 * Rows and columns are appended to the end of the layout; a Row hands out cells left to right from
 * its own counter, and a cell fills its space unless given alignments.
 */
package bizcal.swing.util;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.Component;

import javax.swing.JPanel;

/**
 * Stand-in for the bizcal library's table panel, handing on to TableLayout. A size of -1 fills,
 * no size takes the preferred one; alignments are TableLayout's (0 left or top, 1 centre, 2 full,
 * 3 right or bottom).
 */
public class TableLayoutPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private TableLayout layout = new TableLayout(new double[0], new double[0]);

	public TableLayoutPanel() {
		setLayout(layout);
	}

	public void createColumn() {
		createColumn(TableLayout.PREFERRED);
	}

	public void createColumn(double size) {
		layout.insertColumn(layout.getNumColumn(), size);
	}

	public Row createRow() {
		return createRow(TableLayout.PREFERRED);
	}

	public Row createRow(double size) {
		layout.insertRow(layout.getNumRow(), size);
		return new Row(layout.getNumRow() - 1);
	}

	public class Row {

		private int row;
		private int column = 0;

		Row(int row) {
			this.row = row;
		}

		public Cell createCell() {
			return new Cell(row, column++);
		}

		public Cell createCell(Component comp) {
			Cell cell = createCell();
			cell.put(comp);
			return cell;
		}

		public Cell createCell(Component comp, int vAlign, int hAlign) {
			Cell cell = createCell();
			cell.setVerticalAlignment(vAlign);
			cell.setHorizontalAlignment(hAlign);
			cell.put(comp);
			return cell;
		}
	}

	public class Cell {

		private TableLayoutConstraints constraints = new TableLayoutConstraints();

		Cell(int row, int column) {
			constraints.row1 = constraints.row2 = row;
			constraints.col1 = constraints.col2 = column;
			constraints.hAlign = TableLayout.FULL;
			constraints.vAlign = TableLayout.FULL;
		}

		public void setColumnSpan(int span) {
			constraints.col2 = constraints.col1 + span - 1;
		}

		public void setHorizontalAlignment(int align) {
			constraints.hAlign = align;
		}

		public void setVerticalAlignment(int align) {
			constraints.vAlign = align;
		}

		public void put(Component comp) {
			add(comp, constraints);
		}
	}
}
