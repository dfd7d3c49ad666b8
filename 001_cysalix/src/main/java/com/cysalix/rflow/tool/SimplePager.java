/*
 * Opens a visible 600 by 400 frame whose read-only text area shows the given file line by line,
 * and deletes the file afterwards when asked; a read error is only printed, keeping whatever text
 * was already loaded.
 */
package com.cysalix.rflow.tool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class SimplePager extends JFrame {

	public SimplePager(String file, String header, String title, boolean deleteFile) {
		super(title);
		JTextArea ta = new JTextArea();
		ta.setEditable(false);
		getContentPane().add(new JScrollPane(ta));
		try {
			BufferedReader r = new BufferedReader(new FileReader(file));
			while (r.ready()) {
				ta.append(r.readLine());
				ta.append("\n");
			}
			r.close();
			r = null;
			if (deleteFile)
				new File(file).delete();
		} catch (IOException e) {
			e.printStackTrace();
		}
		setSize(600, 400);
		setVisible(true);
	}
}
