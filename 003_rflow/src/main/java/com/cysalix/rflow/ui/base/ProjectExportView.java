package com.cysalix.rflow.ui.base;

import com.cysalix.rflow.core.base.Project;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.FilenameUtils;

/**
 * Exports a project as a zip file holding its folder, the form the project import reads.
 */
public class ProjectExportView {

	public static void showExportDialog(Window owner, Project project) {
		File location = project.getLocation();
		// Starts in the folder that holds the project folder.
		JFileChooser chooser = new JFileChooser(location.getParentFile());
		chooser.setDialogTitle(Messages.getString("Action.export"));
		chooser.setFileFilter(new FileNameExtensionFilter("zip", "zip"));
		// Suggests "<project folder name>.zip" next to the project folder.
		chooser.setSelectedFile(new File(location.getParentFile(), location.getName() + ".zip"));
		File zip = UIUtility.chooseSaveFile(chooser, owner);
		if (zip == null) {
			return;
		}
		// A name without the extension gets ".zip" appended, e.g. "backup" becomes "backup.zip".
		if (!FilenameUtils.isExtension(zip.getName(), "zip")) {
			zip = new File(zip.getPath() + ".zip");
		}
		try {
			export(location, zip);
		} catch (IOException e) {
			UIUtility.showErrorDialog(owner, Messages.getString("Error.save") + ": " + zip, e);
		}
	}

	/**
	 * Writes every file under the project folder into the zip, under a top folder named like the
	 * project folder; the zip itself is left out when it lies inside.
	 */
	static void export(File location, File zip) throws IOException {
		// Names are made relative to the parent, so each entry starts with the folder name:
		// /home/u/proj/a.rflow becomes proj/a.rflow.
		Path base = location.toPath().getParent();
		List<Path> files;
		try (Stream<Path> walk = Files.walk(location.toPath())) {
			// The file list is collected before the zip is opened. The zip's own path is skipped
			// if it lies inside the folder.
			files = walk.filter(Files::isRegularFile).filter(p -> !p.equals(zip.toPath())).collect(Collectors.toList());
		}
		try (ZipArchiveOutputStream out = new ZipArchiveOutputStream(zip)) {
			for (Path file : files) {
				// Zip entry names use "/" on every platform.
				String name = FilenameUtils.separatorsToUnix(base.relativize(file).toString());
				// Built from the file, so the entry takes the file's modification time.
				out.putArchiveEntry(new ZipArchiveEntry(file.toFile(), name));
				Files.copy(file, out);
				// Each entry must be closed before the next is put.
				out.closeArchiveEntry();
			}
		}
	}
}
