package com.garrotia.getdown.launcher.exceptionhandling;

import com.garrotia.getdown.Log;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JFileChooser;

/**
 * Exports an error report: a zip of the files under the application's meta directory.
 */
public class ErrorReportExporter {

	private final Path iMetaDir;

	/**
	 * Creates an exporter.
	 *
	 * @param aMetaDir the path of the meta directory
	 */
	public ErrorReportExporter(String aMetaDir)
	{
		this.iMetaDir = new File(aMetaDir).toPath();
	}

	/**
	 * Asks where to save the report and writes it there, with paths relative to the meta
	 * directory. Cancelling writes nothing.
	 *
	 * @param aParent the window that owns the file chooser
	 */
	public void exportErrorReport(Window aParent)
	{
		JFileChooser tChooser = new JFileChooser();
		tChooser.setSelectedFile(new File("error-report.zip"));
		if (tChooser.showSaveDialog(aParent) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		// The files are listed before the report is created, so the report never holds itself.
		try (Stream<Path> tWalk = Files.walk(iMetaDir)) {
			List<Path> tFiles = tWalk.filter(Files::isRegularFile).collect(Collectors.toList());
			try (ZipOutputStream tZip = new ZipOutputStream(new FileOutputStream(tChooser.getSelectedFile()))) {
				for (Path tFile : tFiles) {
					tZip.putNextEntry(new ZipEntry(iMetaDir.relativize(tFile).toString().replace('\\', '/')));
					Files.copy(tFile, tZip);
					tZip.closeEntry();
				}
			}
			Log.log.info("Error report saved to " + tChooser.getSelectedFile());
		}
		catch (IOException aException) {
			Log.log.error("Error while exporting the error report", aException);
		}
	}
}
