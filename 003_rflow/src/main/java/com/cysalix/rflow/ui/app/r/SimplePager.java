/*
 * Reads a text file line by line into a read-only text area inside a scrollable 600 by 400 window,
 * then shows the window. It optionally deletes the file and reports delete or read failures in
 * error dialogs, all from the constructor.
 */
package com.cysalix.rflow.ui.app.r;

import com.cysalix.rflow.resource.Messages;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class SimplePager extends JFrame {

	/**
	 * Never changed here, so every line read is filtered.
	 */
	private boolean removeHelpUnknown = true;

	/**
	 * Passed to replaceAll as a regex, so each underscore followed by a backspace character is
	 * stripped from a line.
	 */
	private static final String HELP_UNKNOWN = "_\b";

	public SimplePager(String filePath, String filename, String title,
			boolean delete) {
		super(title);

		File f = new File(filePath);

		JTextArea textArea = new JTextArea();
		textArea.setEditable(false);
		getContentPane().add(new JScrollPane(textArea));
		boolean readSuccess = true;
		// On IOException the lines read so far stay in the area and the failure is only flagged,
		// so the window still opens.
		try (BufferedReader r = new BufferedReader(new FileReader(f))) {
			while (r.ready()) {
				String readString = r.readLine();
				if (removeHelpUnknown) {
					readString = readString.replaceAll(HELP_UNKNOWN, "");
				}
				textArea.append(readString);
				textArea.append("\n");
			}
		} catch (IOException e) {
			readSuccess = false;
		}

		setSize(600, 400);
		setVisible(true);

		// Deletion runs after the window is shown, even if reading failed, and its error dialog
		// appears before the read error dialog.
		if (delete) {
			boolean deleteSuccess = f.delete();
			if (!deleteSuccess) {
				JOptionPane.showMessageDialog(this, Messages
						.getString("Error.file.delete")
						+ ":" + filePath, Messages.getString("Error.title.error"),
						JOptionPane.ERROR_MESSAGE);
			}
		}

		if (!readSuccess) {
			JOptionPane.showMessageDialog(this, Messages
					.getString("Error.on_reading"),
					Messages.getString("Error.title.error"),
					JOptionPane.ERROR_MESSAGE);
		}
	}
}
