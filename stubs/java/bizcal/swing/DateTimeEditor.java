package bizcal.swing;

import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

/**
 * Stand-in for the bizcal library's date and time editor: a spinner over a date.
 */
public class DateTimeEditor {

	private JSpinner spinner = new JSpinner(new SpinnerDateModel());

	public DateTimeEditor() {
		spinner.setEditor(new JSpinner.DateEditor(spinner, "yyyy-MM-dd HH:mm"));
	}

	public void setValue(Date date) {
		spinner.setValue(new Date(date.getTime()));
	}

	public Date getValue() {
		return (Date) spinner.getValue();
	}

	public JComponent getComponent() {
		return spinner;
	}
}
