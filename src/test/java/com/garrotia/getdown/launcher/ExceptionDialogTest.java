/*
 * Drives the error dialog from the test thread. It builds a meta directory with a log file and a
 * store in a subdirectory, shows the dialog on the event thread, and then checks the message
 * label, the hidden details holding the stack trace, the report zip and closing with OK. Windows
 * are found by polling Window.getWindows, and clicks go through the event thread.
 */
package com.garrotia.getdown.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.jalvirex.launcher.getdown.exceptionhandler.ui.ExceptionDialog;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExceptionDialogTest {

	@Rule
	public TemporaryFolder iTemp = new TemporaryFolder();

	@Test
	public void showsTheErrorItsDetailsAndExportsTheMetaDirectory() throws Exception
	{
		File tMetaDir = iTemp.newFolder("app");
		Files.writeString(new File(tMetaDir, "log.txt").toPath(), "log");
		new File(tMetaDir, "security").mkdir();
		Files.writeString(new File(tMetaDir, "security/usercacerts.jks").toPath(), "store");
		// invokeLater keeps the test thread from waiting on setVisible, which would block here if
		// the dialog were modal, so the test thread stays free to find the window.
		SwingUtilities.invokeLater(() -> {
			ExceptionDialog tDialog = new ExceptionDialog((Window) null, "Download failed",
					new IOException("connection reset"));
			tDialog.setMetaDir(tMetaDir);
			tDialog.setVisible(true);
		});
		Window tDialog = Fixtures.window(ExceptionDialog.class);
		assertEquals("<html>Download failed</html>",
				((JLabel) Fixtures.find(tDialog, JLabel.class::isInstance)).getText());

		JScrollPane tDetails = Fixtures.find(tDialog, JScrollPane.class::isInstance);
		// The details start hidden. The Details click shows the scroll pane, and the first line of
		// its text is the exception's toString.
		assertFalse(tDetails.isVisible());
		Fixtures.click(tDialog, "Details");
		assertTrue(tDetails.isVisible());
		String tTrace = ((JTextArea) Fixtures.find(tDialog, JTextArea.class::isInstance)).getText();
		assertTrue(tTrace, tTrace.startsWith("java.io.IOException: connection reset"));

		File tReport = new File(iTemp.getRoot(), "report.zip");
		// the chooser is modal, so the click must not wait for it
		SwingUtilities.invokeLater(Fixtures.button(tDialog, "Create report")::doClick);
		JFileChooser tChooser = Fixtures.find(Fixtures.window(JFileChooser.class), JFileChooser.class::isInstance);
		SwingUtilities.invokeAndWait(() -> {
			tChooser.setSelectedFile(tReport);
			tChooser.approveSelection();
		});
		// the report is written on the event thread once the chooser has closed
		SwingUtilities.invokeAndWait(() -> { });
		try (ZipFile tZip = new ZipFile(tReport)) {
			// Only the two files appear. The security directory gets no entry of its own, and the
			// nested store is named relative to the meta directory with a forward slash.
			assertEquals(Set.of("log.txt", "security/usercacerts.jks"),
					tZip.stream().map(ZipEntry::getName).collect(Collectors.toSet()));
		}

		Fixtures.click(tDialog, "OK");
		// OK disposes of the dialog rather than only hiding it, so the dialog is no longer
		// displayable.
		assertFalse(tDialog.isDisplayable());
	}
}
