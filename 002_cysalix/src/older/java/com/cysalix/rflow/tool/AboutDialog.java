/*
 * Builds a fixed-size about box with a splash image above a block of HTML text and a single
 * centered OK button that disposes the dialog. Both constructors only choose the owner type and
 * then run the same layout code in init, which ends in pack so the window is sized to its
 * contents.
 */
package com.cysalix.rflow.tool;

import com.cysalix.rflow.FileResource;
import com.cysalix.rflow.resource.Messages;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * About Dialog
 */
public class AboutDialog extends JDialog {

	/**
	 * Constructor
	 * @throws HeadlessException if headless
	 */
	public AboutDialog(Dialog owner) throws HeadlessException {
		super(owner);
		init();
	}

	/**
	 * Constructor
	 * @throws HeadlessException if headless
	 */
	public AboutDialog(Frame owner) throws HeadlessException {
		super(owner);
		init();
	}

	/** initialize all members and box */
	private void init() {

		setTitle(Messages.getString("Action.about")); //$NON-NLS-1$
		setResizable(false);

		JLabel label = new JLabel(FileResource.SPLASH, SwingConstants.CENTER);

		JPanel labelPanel = new JPanel(new BorderLayout());
		labelPanel.add(label);

		// HTML markup lets this single label carry bold text and several lines.
		JLabel version = new JLabel("<html><b>R AnalyticFlow version 1.0.7</b><br><br>Copyright (c) 2007-2012, Sample Software, Inc. and other licensors. All rights reserved.<br>R AnalyticFlow and the R AnalyticFlow logos are trademarks of Sample Software, Inc.<br>See license.txt for detailed conditions about the programs and other trademarks.</html>", //$NON-NLS-1$
				SwingConstants.LEFT);
		// Top inset 10 separates the text from the image and left inset 15 from the dialog edge.
		version.setBorder(new EmptyBorder(10, 15, 0, 0));

		JPanel versionPanel = new JPanel(new BorderLayout());
		versionPanel.add(version);

		JButton ok = new JButton(Messages.getString("Button.ok")); //$NON-NLS-1$

		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		// Maximum as well as preferred size is set because BoxLayout would otherwise stretch the
		// button across the row.
		ok.setMaximumSize(new Dimension(100, 22));
		ok.setPreferredSize(new Dimension(100, 22));

		Box buttonBox = Box.createHorizontalBox();
		buttonBox.setBorder(new EmptyBorder(10, 10, 10, 10));
		// Glue on both sides takes the spare width equally, which keeps the button centered.
		buttonBox.add(Box.createHorizontalGlue());
		buttonBox.add(ok);
		buttonBox.add(Box.createHorizontalGlue());

		Box box = Box.createVerticalBox();
		box.add(labelPanel);
		box.add(Box.createVerticalStrut(5));
		box.add(versionPanel);
		box.add(Box.createVerticalStrut(5));

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(box, BorderLayout.CENTER);
		getContentPane().add(buttonBox, BorderLayout.SOUTH);

		// pack must come after every component is added, or the dialog is sized before its
		// contents exist.
		pack();

	}

}
