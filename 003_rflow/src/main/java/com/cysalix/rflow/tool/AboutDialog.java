/*
 * Builds a fixed-size about box that shows the splash image above an HTML text block, with one
 * centered OK button that closes it. Both constructors just pick the owner kind and then share the
 * same layout routine, so the dialog looks the same whether it belongs to a Frame or a Dialog.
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
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class AboutDialog extends JDialog {

	public AboutDialog(Dialog owner) throws HeadlessException {
		super(owner);
		init();
	}

	public AboutDialog(Frame owner) throws HeadlessException {
		super(owner);
		init();
	}

	private void init() {

		// Not resizable, so the pack() call at the end fixes the final size to the preferred size
		// of the content.
		setTitle(Messages.getString("Action.about")); //$NON-NLS-1$
		setResizable(false);
		
		JLabel label = new JLabel(FileResource.SPLASH);
		JLabel version = new JLabel("<html><b>R AnalyticFlow version 0.3.1 (Preview Edition)</b><br><br>" +
									"Copyright (c) 2007-2008, Sample Works, Inc. and other licensors. All rights reserved.<br>" +
									"R AnalyticFlow and the R AnalyticFlow logos are trademarks of Sample Works, Inc.<br>" +
									"See license.txt for detailed conditions about the programs and other trademarks.</html>", SwingConstants.LEFT);
		// The left inset of 15 indents the text a little relative to the image above it.
		version.setBorder(new EmptyBorder(10,15,0,0));

		JButton ok = new JButton(Messages.getString("Button.ok")); //$NON-NLS-1$
		ok.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		// Setting both maximum and preferred size stops the horizontal Box from stretching the
		// button to the full width.
		ok.setMaximumSize(new Dimension(100, 22));
		ok.setPreferredSize(new Dimension(100, 22));

		// Glue on both sides of the button splits the spare width evenly, which keeps the button
		// centered.
		Box buttonBox = Box.createHorizontalBox();
		buttonBox.setBorder(new EmptyBorder(10, 10, 10, 10));
		buttonBox.add(Box.createHorizontalGlue());
		buttonBox.add(ok);
		buttonBox.add(Box.createHorizontalGlue());

		Box box = Box.createVerticalBox();
		box.add(label);
		box.add(Box.createVerticalStrut(5));
		box.add(version);
		box.add(Box.createVerticalStrut(5));

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(box, BorderLayout.CENTER);
		getContentPane().add(buttonBox, BorderLayout.SOUTH);
		// Sizes the dialog to the splash image, the text and the button row; this must run after
		// every component has been added.
		pack();
	}

}
