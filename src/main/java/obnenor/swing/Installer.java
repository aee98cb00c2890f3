/*
 * Installs the application on Windows from a small Swing window. main shows a frame with a folder
 * field, a folder chooser and Install/Cancel buttons, and every button feeds one listener that
 * branches on the action command. Install first imports four registry fragments through regedit,
 * one after another, so that .ics and .mcal files open with javaw. It then copies the bundled jars
 * and icon from the classpath into the chosen folder and runs a shortcut script through cscript.
 * On success the frame swaps its panels for a completion message and a Close button; any failure
 * appears as a stack-trace dialog.
 */
package obnenor.swing;

import bizcal.util.BizcalException;
import bizcal.util.StreamCopier;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

public class Installer {

	/**
	 * A failure while setting the look and feel or building the frame is reported in a dialog
	 * holding the stack trace rather than being lost.
	 */
	public static void main(String[] args) {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			InstallFrame iFrame = new InstallFrame();
			iFrame.setLocation(200, 200);
			iFrame.setVisible(true);
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(null, BizcalException.getStackTraceString(ex));
		}
	}

	private static class InstallFrame extends JFrame {

		private static final long serialVersionUID = 1L;

		/**
		 * Holds the install path; the Install action reads it when clicked, so edits and chooser
		 * results both count.
		 */
		private JTextField field;

		private JPanel centerPanel;

		private JPanel buttonPanel;

		private JPanel mainPanel;

		/**
		 * Set by whichever button panel was built last, so it names the button that should take
		 * keyboard focus on the current page.
		 */
		private JButton focusButton;

		public InstallFrame() {
			setTitle(tr("ObneNor installer"));
			setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			mainPanel = new JPanel();
			setContentPane(mainPanel);
			mainPanel.setLayout(new BorderLayout());
			centerPanel = createPanel();
			mainPanel.add(centerPanel, BorderLayout.CENTER);
			buttonPanel = createInstallButtons();
			mainPanel.add(buttonPanel, BorderLayout.SOUTH);
			pack();
			// focusButton is set inside createInstallButtons, so this must follow that call. Focus
			// requests take effect only once the frame is packed.
			focusButton.requestFocusInWindow();
		}

		private JPanel createPanel() {
			JPanel centerPanel = new JPanel();
			centerPanel.setLayout(new FlowLayout());
			
			JLabel lab = new JLabel(tr("Installation folder:"));
			centerPanel.add(lab);

			field = new JTextField(30);
			field.setText("c:\\Program Files\\ObneNor");
			centerPanel.add(field);
			
			JButton button = new JButton("...");
			button.setActionCommand("choose");
			button.addActionListener(new ButtonListener());
			centerPanel.add(button);

			getContentPane().validate();
			return centerPanel;
		}
		
		private JPanel createInstallButtons() {
			JPanel buttonPanel = new JPanel();
			buttonPanel.setLayout(new FlowLayout());
			buttonPanel.add(Box.createHorizontalGlue());
			
			JButton button;

			button = new JButton(tr("Install"));
			button.setActionCommand("install");
			focusButton = button;
			buttonPanel.add(button);
			button.addActionListener(new ButtonListener());

			button = new JButton(tr("Cancel"));
			button.setActionCommand("cancel");
			buttonPanel.add(button);
			button.addActionListener(new ButtonListener());
			
			return buttonPanel;
		}
		
		/**
		 * Close reuses the "cancel" command, so it exits the JVM through the same listener branch
		 * as Cancel.
		 */
		private JPanel createCloseButtons() {
			JPanel buttonPanel = new JPanel();
			buttonPanel.setLayout(new FlowLayout());
			buttonPanel.add(Box.createHorizontalGlue());
			
			JButton button;

			button = new JButton(tr("Close"));
			focusButton = button;

			button.setActionCommand("cancel");
			button.addActionListener(new ButtonListener());
			button.setSelected(true);
			buttonPanel.add(button);
			
			return buttonPanel;
		}
		

		/**
		 * Panels are swapped inside the frame that is already shown, so revalidate is needed for
		 * the new components to be laid out; the frame is not repacked and keeps its size.
		 */
		private void showFinishedPage() {
			mainPanel.remove(centerPanel);
			centerPanel = new JPanel();
			centerPanel.add(new JLabel(tr("Installation complete.")));
			mainPanel.add(centerPanel, BorderLayout.CENTER);
			mainPanel.remove(buttonPanel);
			// createCloseButtons reassigns focusButton, so the focus request below goes to the new
			// Close button.
			buttonPanel = createCloseButtons();
			mainPanel.add(buttonPanel, BorderLayout.SOUTH);
			mainPanel.revalidate();
			focusButton.requestFocusInWindow();
		}
		
		/**
		 * Unknown commands fall through and do nothing. If install throws, showFinishedPage is
		 * skipped, the dialog shows the trace and the install page stays up for another try.
		 */
		private class ButtonListener implements ActionListener {
			public void actionPerformed(ActionEvent ev) {
				try {
					if ("install".equals(ev.getActionCommand())) {
						// The finally block restores the normal cursor even when install fails.
						InstallFrame.this.setCursor(new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR));
						try {
							install(field.getText());
							showFinishedPage();
							
						} finally {
							InstallFrame.this.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
						}
					} else if ("choose".equals(ev.getActionCommand())) {
						choose();
					} else if ("cancel".equals(ev.getActionCommand())) {
						System.exit(0);
					}
				} catch (Exception e) {
					JOptionPane.showMessageDialog(null, BizcalException.getStackTraceString(e));
				}
			}
		}
		
		/**
		 * Cancelling or closing the chooser leaves the field as it was.
		 */
		private void choose() {
			JFileChooser fc = new JFileChooser();
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			int returnVal = fc.showOpenDialog(this);

			if (returnVal != JFileChooser.APPROVE_OPTION) {
				return;
			}
			field.setText(fc.getSelectedFile().getAbsolutePath());
		}
	}
	
	/**
	 * Registry entries are written before any file is copied. Each fragment is written to the same
	 * temp file and imported before the next one overwrites it.
	 */
	private static void install(String homePath)
		throws Exception
	{
		// deleteOnExit is a fallback in case an exception skips the explicit delete after the last
		// import.
		File tmpFile = File.createTempFile("obnenor-registry", ".reg");
		tmpFile.deleteOnExit();
	
		PrintStream os = createStream(tmpFile);
		os.println("[HKEY_CLASSES_ROOT\\.ics]");
		os.println("\"Content Type\"=\"text/calendar\"");
		// The default value names the file class whose shell\open\command key, written below,
		// gives the launch command.
		os.println("@=\"icsfile\"");
		os.println();
		os.println();
		os.close();
		callRegedit(tmpFile);

		os = createStream(tmpFile);
		os.println("[HKEY_CLASSES_ROOT\\.mcal]");
		os.println("\"Content Type\"=\"mcal_auto_file\"");
		os.println("@=\"icsfile\"");
		os.println();
		os.println();
		os.close();
		callRegedit(tmpFile);

		os = createStream(tmpFile);
		os.println("[HKEY_CLASSES_ROOT\\icsfile]");
		os.println();
		os.println("[HKEY_CLASSES_ROOT\\icsfile\\shell]");
		os.println();
		os.println("[HKEY_CLASSES_ROOT\\icsfile\\shell\\open]");
		os.println();
		os.println("[HKEY_CLASSES_ROOT\\icsfile\\shell\\open\\command]");
		String slash = System.getProperty("file.separator");
		String filename = homePath+slash+"bin"+slash+"ObneNor.jar";
		// In a .reg file a backslash inside a quoted value must be written twice, so c:\Program
		// Files\ObneNor is written as c:\\Program Files\\ObneNor. The regex "\\\\" matches one
		// backslash and the replacement "\\\\\\\\" inserts two.
		filename = filename.replaceAll("\\\\", "\\\\\\\\");
		// Writes @="javaw.exe -jar \"<jar path>\" \"%1\"", where the inner quotes are escaped for
		// the .reg string and %1 is the file being opened.
		os.println("@=\"javaw.exe -jar \\\""+filename+"\\\" \\\"%1\\\"\"");
		os.println();
		os.println();
		os.close();
		callRegedit(tmpFile);

		os = createStream(tmpFile);
		os.println("[HKEY_CLASSES_ROOT\\mcal_auto_file]");
		os.println();
		os.println("[HKEY_CLASSES_ROOT\\mcal_auto_file\\shell]");
		os.println();
		os.println("[HKEY_CLASSES_ROOT\\mcal_auto_file\\shell\\open]");
		os.println();
		os.println("[HKEY_CLASSES_ROOT\\mcal_auto_file\\shell\\open\\command]");
		os.println("@=\"javaw.exe -jar \\\""+filename+"\\\" \\\"%1\\\"\"");
		os.println();
		os.println();
		os.close();
		callRegedit(tmpFile);
		
		tmpFile.delete();
		
		File homeDir = new File(homePath);
		homeDir.mkdirs();
		// The resource path is reused under homeDir, so /lib/bizcal.jar read from the classpath
		// root lands in homeDir/lib/bizcal.jar.
		copy(homeDir, "/bin/ObneNor.jar");		
		copy(homeDir, "/lib/bizcal.jar");		
		copy(homeDir, "/lib/TableLayout.jar");		
		copy(homeDir, "/lib/ical4j.jar");		
		copy(homeDir, "/lib/dom4j.jar");		
		copy(homeDir, "/lib/log4j.jar");		
		copy(homeDir, "/lib/commons-logging.jar");		
		copy(homeDir, "/lib/j2ssh.jar");		
		copyIcon(homeDir);
		createShortcut(homePath);
		
		System.err.println("Installation complete.");
	}

	private static void copy(File homeDir, String jarfile) throws Exception {
		InputStream inStream = Installer.class.getResourceAsStream(jarfile);
		
		File destFile = new File(homeDir, jarfile);
		// Creates bin or lib under the home folder as needed before the file is opened for
		// writing.
		destFile.getParentFile().mkdirs();
		StreamCopier.copy(inStream, new FileOutputStream(destFile));
	}

	private static void copyIcon(File homeDir) throws Exception {
		InputStream inStream = Installer.class.getResourceAsStream("/obnenor/res/obnenor.ico");
		
		File destFile = new File(homeDir, "bin/obnenor.ico");
		destFile.getParentFile().mkdirs();
		StreamCopier.copy(inStream, new FileOutputStream(destFile));
	}
	
	/**
	 * FileOutputStream without append truncates the file, so each fragment replaces the last, and
	 * every fragment begins with the header regedit requires.
	 */
	private static PrintStream createStream(File file) throws Exception {
		PrintStream os = new PrintStream(new FileOutputStream(file));
		os.println("Windows Registry Editor Version 5.00");
		os.println();
		return os;
	}
	
	/**
	 * /S imports without prompting. waitFor makes sure the import has finished before install
	 * rewrites the same file; the exit code is not examined.
	 */
	private static void callRegedit(File file) throws Exception {
		// argument array keeps temp paths containing spaces intact
		String[] cmd = {"regedit.exe", "/S", file.getAbsolutePath()};
		Process process = Runtime.getRuntime().exec(cmd);
		process.waitFor();		
	}
	
	/**
	 * Returns the text unchanged; all visible strings pass through here.
	 */
	private static String tr(String text) {
		return text;
	}
	
	private static void createShortcut(String homePath) throws Exception {
		String javaHome = System.getProperty("java.home");
		
		InputStream inStream = Installer.class.getResourceAsStream("/obnenor/res/createShortcut.js");
		String script = StreamCopier.copy(inStream);
		// Backslashes are escaped twice because javaHome is later used as a regex replacement. The
		// Java literal is eight backslashes, which turns each backslash into four, so c:\jre
		// becomes c:\\\\jre. The later replaceAll halves that to c:\\jre in the script, and that
		// is a script string escape for one backslash.
		javaHome	= javaHome.replaceAll("\\\\", "\\\\\\\\\\\\\\\\");
		System.err.println(javaHome);
		// $ is in a character class because a bare $ is an end-of-input anchor in a regex.
		script = script.replaceAll("[$]JAVA_HOME", javaHome);
		homePath	= homePath.replaceAll("\\\\", "\\\\\\\\\\\\\\\\");
		System.err.println(homePath);
		script = script.replaceAll("[$]OBNENOR_HOME", homePath);
		
		File tmpFile = File.createTempFile("obnenor-createshortcut", ".js");
		PrintStream os = new PrintStream(new FileOutputStream(tmpFile));
		os.print(script);
		System.err.println(script);
		os.close();
		
		// cscript runs the filled-in script and waitFor blocks until it ends.
		String[] cmd = {"cscript.exe", tmpFile.getAbsolutePath()};
		Process process = Runtime.getRuntime().exec(cmd);
		process.waitFor();		
		String stderr = StreamCopier.copy(process.getErrorStream());
		// Any non-blank error output is treated as failure and reaches the listener's dialog.
		if (stderr.trim().length() > 0) {
			throw new Exception(stderr);
		}
	}
}
