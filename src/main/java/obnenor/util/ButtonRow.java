package obnenor.util;

import java.awt.FlowLayout;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A right-aligned row of buttons, each known by its action command.
 */
public class ButtonRow extends JPanel {

	private static final long serialVersionUID = 1L;

	public ButtonRow() {
		setLayout(new FlowLayout(FlowLayout.RIGHT));
	}

	public JButton addButton(String command, String text) {
		JButton button = new JButton(text);
		button.setActionCommand(command);
		add(button);
		return button;
	}

	/**
	 * Makes every button of the row report to the listener.
	 */
	public void setActionListener(ActionListener listener) {
		for (int i = 0; i < getComponentCount(); i++) {
			((JButton) getComponent(i)).addActionListener(listener);
		}
	}
}
