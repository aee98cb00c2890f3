package bizcal.swing.util;

import bizcal.util.BizcalException;

import javax.swing.JOptionPane;

/**
 * Stand-in for the bizcal library's error handler: prints the error and shows it in a dialog.
 */
public class ErrorHandler {

	public static void handleError(Throwable t) {
		String text = BizcalException.getStackTraceString(t);
		System.err.print(text);
		JOptionPane.showMessageDialog(null, text, "Error", JOptionPane.ERROR_MESSAGE);
	}
}
