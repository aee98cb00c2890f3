/*
 * Opens the installer window, points its folder field at a temporary folder, clicks Install, and
 * then checks four things: the copied files, the registry text, the script text, and a class run
 * from the installed jar. The records folder comes from the OBNENOR_STUB_RECORDS environment
 * variable, so the test fails without it. tearDown disposes every window so the next test starts
 * without the installer frame.
 */
package obnenor.swing;

import static obnenor.swing.MainTest.button;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Installer with its payload on the class path and the regedit.exe and cscript.exe stand-ins
 * on PATH (see pom.xml), whose records go to target/stub-records.
 */
public class InstallerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		MainTest.disposeAll();
	}

	@Test(timeout = 60000)
	public void installFillsTheFolderAndTheInstalledProgramRuns() throws Exception {
		File records = new File(System.getenv("OBNENOR_STUB_RECORDS"));
		// Old records are deleted first so the reads below see only what this run wrote; deleting
		// a missing file just returns false.
		new File(records, "regedit.reg").delete();
		new File(records, "cscript.js").delete();
		File home = new File(tmp.getRoot(), "ObneNor");

		Installer.main(new String[0]);
		JFrame frame = null;
		// The last visible JFrame found wins; if none is visible, frame stays null and the next
		// statement throws NullPointerException.
		for (Window window : Window.getWindows()) {
			if (window.isVisible() && window instanceof JFrame) {
				frame = (JFrame) window;
			}
		}
		((JTextField) MainTest.components(frame.getContentPane(), JTextField.class).get(0)).setText(home.getPath());
		button(frame.getContentPane(), "Install").doClick();
		assertEquals("Installation complete.", ((JLabel) MainTest.components(frame.getContentPane(), JLabel.class).get(0)).getText());

		for (String name : new String[] { "bin/ObneNor.jar", "bin/obnenor.ico", "lib/bizcal.jar", "lib/TableLayout.jar",
				"lib/ical4j.jar", "lib/dom4j.jar", "lib/log4j.jar", "lib/commons-logging.jar", "lib/j2ssh.jar" }) {
			assertTrue(name, new File(home, name).length() > 0);
		}
		String reg = Files.readString(new File(records, "regedit.reg").toPath());
		// split yields one more piece than there are headers as long as text follows the last one,
		// so four headers give five pieces and 5 - 1 = 4.
		assertEquals(4, reg.split("Windows Registry Editor Version 5.00").length - 1);
		// Each \\\" in the Java literal is a backslash-escaped quote in the .reg text, and the jar
		// path is joined to home with a forward slash.
		assertTrue(reg.contains("@=\"javaw.exe -jar \\\"" + home.getPath() + "/bin/ObneNor.jar\\\" \\\"%1\\\"\""));
		String script = Files.readString(new File(records, "cscript.js").toPath());
		// Each \\\\ here is two backslashes, so the script must hold every path separator doubled.
		assertTrue(script.contains(System.getProperty("java.home") + "\\\\bin\\\\javaw.exe"));
		assertTrue(script.contains(home.getPath() + "\\\\bin\\\\ObneNor.jar"));
		assertTrue(!script.contains("$"));

		// Starts whatever java is on PATH; readAllBytes blocks until the process closes its
		// output.
		Process process = new ProcessBuilder("java", "-cp", new File(home, "bin/ObneNor.jar").getPath(),
				"obnenor.ical4j.filter.PeriodFilter").start();
		assertEquals("true", new String(process.getInputStream().readAllBytes()).trim());
	}
}
